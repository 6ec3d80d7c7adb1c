/*
 * Shows a full-screen incoming-call screen over the lock screen, built in code from the call
 * record that CallStore.incoming returns, with a pulsing avatar and only decline and accept
 * buttons. Decline sends the call id to CallActionReceiver by broadcast, and accept asks for
 * keyguard dismissal and starts CallNotifier's accept intent. Both buttons then finish the
 * activity. The companion keeps a weak reference to the live instance so that closeAll can finish
 * it from outside. onDestroy clears that reference only if it still points to the instance being
 * destroyed.
 */
package app.weltalia.android.calls

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import java.lang.ref.WeakReference

/**
 * Ecran complet de apel primit, afișat peste lockscreen: avatar pulsând,
 * doar „Refuză” + „Răspunde”.
 */
class IncomingCallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 27 the activity methods replace the deprecated window flags. Both branches let
        // the window appear above the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display on while the screen is open, on every API level.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // With no stored incoming call the activity finishes and returns before it registers in
        // current, so closeAll never tracks an empty screen.
        val call = CallStore.incoming(this) ?: run { finish(); return }
        // A weak reference keeps the companion from holding a destroyed activity. A newer instance
        // overwrites the reference to an older one.
        current = WeakReference(this)
        // Any lang other than "ru", for example "ro" or "en", falls through to the Romanian
        // strings below.
        val ru = call.lang == "ru"

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Ui.BG)
            setPadding(Ui.dp(context, 24), Ui.dp(context, 72), Ui.dp(context, 24), Ui.dp(context, 56))
        }

        root.addView(Ui.text(this, "EX GAMING", 14f, Ui.BLUE, true))

        val avatar = Ui.avatar(this, call.nickname)
        root.addView(avatar, LinearLayout.LayoutParams(Ui.dp(this, 140), Ui.dp(this, 140)).apply {
            topMargin = Ui.dp(this@IncomingCallActivity, 64)
        })
        // Both pivots at 0.5 relative to the view make the avatar grow from its centre, from 1.0
        // to 1.08. At 700 ms per direction with REVERSE, one full pulse takes 1400 ms and repeats
        // until the view goes away.
        avatar.startAnimation(ScaleAnimation(
            1f, 1.08f, 1f, 1.08f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
        ).apply {
            duration = 700
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        })

        root.addView(Ui.text(this, call.nickname, 28f, bold = true).apply {
            setPadding(0, Ui.dp(context, 24), 0, Ui.dp(context, 8))
        })
        root.addView(Ui.text(
            this,
            if (call.video) (if (ru) "Входящий видеозвонок" else "Apel video primit")
            else (if (ru) "Входящий звонок" else "Apel audio primit"),
            16f, Ui.BLUE,
        ))

        // An empty view with height 0 and weight 1 takes up all leftover vertical space and pushes
        // the action row to the bottom.
        root.addView(LinearLayout(this), LinearLayout.LayoutParams(1, 0, 1f))

        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val decline = Ui.round(this, if (ru) "Отклонить" else "Refuză", Ui.RED, 76)
        val accept = Ui.round(this, if (ru) "Ответить" else "Răspunde", Ui.GREEN, 76)
        // Both buttons are 76 dp squares, and the 80 dp end margin on decline sets the gap between
        // them.
        actions.addView(decline, LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)).apply {
            marginEnd = Ui.dp(this@IncomingCallActivity, 80)
        })
        actions.addView(accept, LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)))
        root.addView(actions)

        setContentView(root)

        // refuz — anunțăm receiver-ul și închidem ecranul
        decline.setOnClickListener {
            // The explicit intent carries only the call id under CallNotifier.EXTRA_CALL.
            sendBroadcast(Intent(this, CallActionReceiver::class.java).putExtra(CallNotifier.EXTRA_CALL, call.callId))
            finish()
        }

        // Acceptul cere deblocarea ecranului și deschide aplicația.
        accept.setOnClickListener {
            // requestDismissKeyguard exists only from API 26. Below that, the accept intent starts
            // without asking for an unlock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
            }
            startActivity(CallNotifier.acceptIntent(this, call.callId))
            finish()
        }
    }

    override fun onDestroy() {
        // The identity check matters when a newer instance has already replaced current.
        // Destroying the older one must not clear the newer reference.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        private var current: WeakReference<IncomingCallActivity>? = null

        /** Închide ecranul de apel primit, dacă e deschis. */
        fun closeAll() {
            // Finishes the instance if it is still alive, and clears the reference in either case.
            current?.get()?.finish()
            current = null
        }
    }
}
