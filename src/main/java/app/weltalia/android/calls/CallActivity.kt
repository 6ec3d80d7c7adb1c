/*
 * Shows a full-screen call screen for the join request held in CallEngine. It builds its views in
 * code, asks for the microphone (plus camera and Bluetooth when needed), then starts CallService
 * in the foreground and the Agora engine. The activity registers itself as CallEngine.screen, so
 * the CallEvents callbacks update the status text, the call timer and the remote video surface.
 * One main-thread Handler runs both a 45-second connect timeout and a one-second clock, and
 * onDestroy clears both. Every hang-up path goes through CallEngine.leave(true).
 */
package app.weltalia.android.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.agora.rtc2.Constants
import io.agora.rtc2.video.VideoCanvas

class CallActivity : Activity(), CallEvents {

    private lateinit var remoteBox: FrameLayout
    private lateinit var localBox: FrameLayout
    private lateinit var status: TextView
    private lateinit var timer: TextView
    private lateinit var info: LinearLayout

    /**
     * Shared by the clock and the timeout, so onDestroy can cancel both with
     * removeCallbacksAndMessages(null).
     */
    private val tick = Handler(Looper.getMainLooper())
    private val clock = object : Runnable {
        override fun run() {
            // Elapsed whole seconds since CallEngine.connectedAt, for example 125000 ms gives 125
            // s and "02:05"; minutes never wrap into hours, so 3700 s shows "61:40".
            val s = ((System.currentTimeMillis() - CallEngine.connectedAt) / 1000).toInt()
            timer.text = "%02d:%02d".format(s / 60, s % 60)
            // The clock reschedules itself every second until its callbacks are removed.
            tick.postDelayed(this, 1000)
        }
    }
    /**
     * These flags mirror what has been applied to the engine; camera and speaker start from
     * req.video, and ru picks the Russian strings, otherwise the Romanian ones.
     */
    private var muted = false
    private var camera = false
    private var speaker = false
    private var ru = false

    /**
     * Posted by begin with a 45_000 ms delay and removed in onConnected; if it fires after the
     * call connected it does nothing.
     */
    private val timeout = Runnable {
        // 45 de secunde fara conexiune -> renuntam
        if (!CallEngine.connected) {
            Toast.makeText(this, if (ru) "Не удалось подключить звонок" else "Nu s-a putut conecta apelul", Toast.LENGTH_LONG).show()
            CallEngine.leave(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a pending request there is no call to show, so the activity closes at once.
        val req = CallEngine.request ?: run { finish(); return }
        ru = req.lang == "ru"
        // Video calls start with the camera and speakerphone on, audio-only calls with both off.
        camera = req.video; speaker = req.video
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Registered before begin so engine callbacks raised during start already reach this
        // activity.
        CallEngine.screen = this
        // The views are built before any permission prompt, so the lateinit fields exist before
        // any callback touches them.
        build(req)

        val need = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (req.video) need.add(Manifest.permission.CAMERA)
        // BLUETOOTH_CONNECT is a runtime permission only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) need.add(Manifest.permission.BLUETOOTH_CONNECT)
        val missing = need.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) begin() else requestPermissions(missing.toTypedArray(), 41)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        // The camera asked for during the call (code 42) leaves the running call alone.
        if (code == 42) return
        // Only the microphone decides whether the call goes ahead; a denied camera is handled in
        // begin by falling back to audio.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) begin()
        else {
            Toast.makeText(this, if (ru) "Разреши микрофон в настройках" else "Permite microfonul în setări", Toast.LENGTH_LONG).show()
            CallEngine.leave(true)
        }
    }

    private fun begin() {
        val req = CallEngine.request ?: run { finish(); return }
        // Without camera permission the call continues audio-only, and the service receives
        // video=false.
        if (camera && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) camera = false
        // service de prim-plan INAINTE de pornirea apelului
        startForegroundService(Intent(this, CallService::class.java).putExtra("video", camera).putExtra("nickname", req.nickname))
        // If start throws, the call is left and neither the timeout nor the preview is set up.
        try { CallEngine.start(this) } catch (e: Exception) { CallEngine.leave(true); return }
        if (camera) showLocal()
        tick.postDelayed(timeout, 45_000)
        // Brings the UI to the connected state at once when the engine already reports a
        // connection.
        if (CallEngine.connected) onConnected()
    }

    private fun showLocal() {
        val v = CallEngine.engine ?: return
        // Media-overlay Z order keeps the small local surface drawn above the full-screen remote
        // SurfaceView.
        val sv = SurfaceView(this).apply { setZOrderMediaOverlay(true) }
        localBox.removeAllViews(); localBox.addView(sv)
        // Uid 0 targets the local user; hidden mode crops the camera image to fill the 112x160 dp
        // box.
        v.setupLocalVideo(VideoCanvas(sv, Constants.RENDER_MODE_HIDDEN, 0))
        v.startPreview()
    }

    /**
     * The children are stacked in add order: remote video at the back, then the info column, the
     * local preview at the top end, and the control bar at the bottom.
     */
    private fun build(req: JoinRequest) {
        val root = FrameLayout(this).apply { setBackgroundColor(Ui.BG) }

        remoteBox = FrameLayout(this)
        root.addView(remoteBox, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, Ui.dp(context, 96), 0, 0) }
        info.addView(Ui.text(this, "EX GAMING", 14f, Ui.BLUE, true))
        info.addView(Ui.avatar(this, req.nickname), LinearLayout.LayoutParams(Ui.dp(this, 132), Ui.dp(this, 132)).apply { topMargin = Ui.dp(this@CallActivity, 40) })
        info.addView(Ui.text(this, req.nickname, 26f, bold = true).apply { setPadding(0, Ui.dp(context, 20), 0, Ui.dp(context, 6)) })
        status = Ui.text(this, if (ru) "Подключение…" else "Se conectează…", 16f, Ui.BLUE)
        timer = Ui.text(this, "", 22f, bold = true)
        info.addView(status); info.addView(timer)
        root.addView(info, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // preview local (camera ta)
        localBox = FrameLayout(this)
        root.addView(localBox, FrameLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 160), Gravity.TOP or Gravity.END).apply {
            topMargin = Ui.dp(this@CallActivity, 48); marginEnd = Ui.dp(this@CallActivity, 16) })

        val bar = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, 0, 0, Ui.dp(context, 48)) }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }

        // Each small round button is 64 dp square with 8 dp on both sides.
        fun lp() = LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)).apply { marginStart = Ui.dp(this@CallActivity, 8); marginEnd = Ui.dp(this@CallActivity, 8) }

        val micBtn = Ui.round(this, "Mic", Ui.MUTED)
        micBtn.setOnClickListener {
            muted = !muted; CallEngine.engine?.muteLocalAudioStream(muted)
            micBtn.text = if (muted) "Mic ✕" else "Mic"
            micBtn.background.setTint(if (muted) Ui.VIOLET else Ui.MUTED)
        }
        val spkBtn = Ui.round(this, if (ru) "Динамик" else "Difuzor", if (speaker) Ui.VIOLET else Ui.MUTED)
        spkBtn.setOnClickListener {
            speaker = !speaker; CallEngine.engine?.setEnableSpeakerphone(speaker)
            spkBtn.background.setTint(if (speaker) Ui.VIOLET else Ui.MUTED)
        }
        val camBtn = Ui.round(this, if (ru) "Камера" else "Cameră", if (camera) Ui.VIOLET else Ui.MUTED)
        camBtn.setOnClickListener {
            toggleCamera(); camBtn.background.setTint(if (camera) Ui.VIOLET else Ui.MUTED)
        }
        val flipBtn = Ui.round(this, "⟲", Ui.MUTED)
        flipBtn.setOnClickListener { CallEngine.engine?.switchCamera() }

        row.addView(micBtn, lp()); row.addView(spkBtn, lp()); row.addView(camBtn, lp()); row.addView(flipBtn, lp())
        bar.addView(row)
        val end = Ui.round(this, if (ru) "Завершить" else "Închide", Ui.RED, 76)
        // Hanging up is left to CallEngine; the screen closes when onEnded arrives.
        end.setOnClickListener { CallEngine.leave(true) }
        bar.addView(end, LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)).apply { topMargin = Ui.dp(this@CallActivity, 24) })
        root.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        setContentView(root)
    }

    private fun toggleCamera() {
        val v = CallEngine.engine ?: return
        // Turning the camera on without permission only asks for it (code 42) and leaves camera
        // false, so the button tint stays off.
        if (!camera && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 42); return
        }
        camera = !camera
        // Turning on re-enables video and capture, because an audio-only call may never have
        // enabled them; turning off mutes the stream, stops capture and drops the preview surface.
        if (camera) { v.enableVideo(); v.enableLocalVideo(true); v.muteLocalVideoStream(false); showLocal() }
        else { v.muteLocalVideoStream(true); v.enableLocalVideo(false); localBox.removeAllViews() }
    }

    override fun onConnected() {
        tick.removeCallbacks(timeout)
        status.text = if (ru) "Подключено" else "Conectat"
        // Removing before posting keeps a single clock chain even if onConnected runs twice.
        tick.removeCallbacks(clock); tick.post(clock)
    }

    override fun onStatus(reconnecting: Boolean) {
        // When not reconnecting and not yet connected, the status text stays as it is.
        if (reconnecting) status.text = if (ru) "Переподключение…" else "Se reconectează…"
        else if (CallEngine.connected) status.text = if (ru) "Подключено" else "Conectat"
    }

    override fun onRemoteVideo(uid: Int, on: Boolean) {
        // Each event replaces any earlier remote surface; the info column fades to 25% while
        // remote video is showing.
        remoteBox.removeAllViews()
        info.alpha = if (on) 0.25f else 1f
        if (!on) return
        val sv = SurfaceView(this); remoteBox.addView(sv)
        // Fit mode shows the whole remote frame inside the full-screen box.
        CallEngine.engine?.setupRemoteVideo(VideoCanvas(sv, Constants.RENDER_MODE_FIT, uid))
    }

    override fun onEnded() {
        stopService(Intent(this, CallService::class.java))
        finish()
    }

    // Apelul NU se inchide la back - sta in background (service activ)
    override fun onBackPressed() { moveTaskToBack(true) }

    override fun onDestroy() {
        tick.removeCallbacksAndMessages(null)
        // Cleared only if this instance is still registered, so a newer CallActivity keeps its
        // registration.
        if (CallEngine.screen === this) CallEngine.screen = null
        // The service is stopped only when the activity is finishing and no engine remains;
        // otherwise the call keeps running in the background.
        if (isFinishing && CallEngine.engine == null) stopService(Intent(this, CallService::class.java))
        super.onDestroy()
    }
}
