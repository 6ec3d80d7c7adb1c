/*
 * Capacitor plugin that links the JavaScript layer to the native call flow. JS checks and requests
 * microphone and camera permissions, and starts, renews or leaves a call. Call requests go to
 * CallEngine, and join also opens CallActivity. load registers the plugin as CallEngine's bridge,
 * so the CallEvents callbacks come back to JS as events. Call actions from notifications arrive in
 * launch or new intents and are stored as pending in CallStore. A new intent delivers them at once
 * as a "callAction" event. An action from the launch intent stays pending until getPending
 * consumes it.
 */
package app.weltalia.android.calls

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Puntea între WebView (JS) și ecranul de apel nativ: WebView-ul îi predă parametrii,
 * iar apelul trăiește în CallEngine/CallActivity.
 */
@CapacitorPlugin(
    name = "NativeCalls",
    permissions = [
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
    ],
)
class NativeCallsPlugin : Plugin(), CallEvents {

    /**
     * Each alias maps to one of three strings. Any state that is neither GRANTED nor DENIED is
     * reported as "prompt".
     */
    private fun capturePermissions(): JSObject = JSObject()
        .put(
            "microphone",
            when {
                getPermissionState("microphone") == PermissionState.GRANTED -> "granted"
                getPermissionState("microphone") == PermissionState.DENIED -> "denied"
                else -> "prompt"
            },
        )
        .put(
            "camera",
            when {
                getPermissionState("camera") == PermissionState.GRANTED -> "granted"
                getPermissionState("camera") == PermissionState.DENIED -> "denied"
                else -> "prompt"
            },
        )

    @PluginMethod
    fun checkCapturePermissions(call: PluginCall) {
        call.resolve(capturePermissions())
    }

    @PluginMethod
    fun requestCapturePermissions(call: PluginCall) {
        // Only the two declared aliases are accepted. A missing kind is null and is rejected as
        // well.
        val kind = call.getString("kind")
        if (kind != "microphone" && kind != "camera") {
            call.reject("Invalid permission")
            return
        }

        // An existing grant skips the system dialog and resolves with both states at once.
        if (getPermissionState(kind) == PermissionState.GRANTED) {
            call.resolve(capturePermissions())
            return
        }

        // Capacitor calls back the method with this name after the user answers, so the string
        // must match capturePermissionResult.
        requestPermissionForAlias(kind, call, "capturePermissionResult")
    }

    @PermissionCallback
    private fun capturePermissionResult(call: PluginCall) {
        // Resolves with both states whether or not the user granted the permission. JS reads the
        // outcome from the values.
        call.resolve(capturePermissions())
    }

    @PluginMethod
    fun openPermissionSettings(call: PluginCall) {
        // Opens this app's own system details page. The call resolves straight away without
        // waiting for the user to come back.
        activity.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ),
        )
        call.resolve()
    }

    override fun load() {
        // The bridge is set first so that engine events reach this instance, and the channel must
        // exist before any call notification is posted.
        CallEngine.bridge = this
        CallNotifier.ensureChannel(context)
        // dacă pornirea a venit din notificare, o reținem
        activity?.intent?.let { capture(it) }
    }

    /** Activitatea deja pornită primește o intenție nouă de la notificare. */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        // For example, tapping a notification action while the app runs emits callAction {action,
        // callId} and keeps it for late listeners (the last argument is true). takePending then
        // removes the stored copy so that getPending cannot return it a second time.
        capture(intent)?.let { (action, callId) ->
            notifyListeners("callAction", JSObject().put("action", action).put("callId", callId), true)
            // s-a tratat pe loc — n-o mai servim la pornirea ulterioară
            CallStore.takePending(context)
        }
    }

    /** Extrage acțiunea transmisă de notificare și o reține ca pending. */
    private fun capture(intent: Intent): Pair<String, String>? {
        // Both extras are required. If either is missing, nothing is stored or dismissed.
        val action = intent.getStringExtra(CallNotifier.EXTRA_ACTION) ?: return null
        val callId = intent.getStringExtra(CallNotifier.EXTRA_CALL) ?: return null
        // Removing the action extra stops a later read of the same intent from capturing it again,
        // because capture returns null without it.
        intent.removeExtra(CallNotifier.EXTRA_ACTION)
        CallNotifier.dismiss(context)
        CallStore.setPending(context, action, callId)
        return action to callId
    }

    @PluginMethod
    fun available(call: PluginCall) {
        call.resolve(JSObject().put("value", true))
    }

    @PluginMethod
    fun getPending(call: PluginCall) {
        // takePending consumes the action, so a second call resolves with an empty object.
        val p = CallStore.takePending(context)
        call.resolve(
            if (p == null) JSObject()
            else JSObject().put("action", p.first).put("callId", p.second),
        )
    }

    @PluginMethod
    fun join(call: PluginCall) {
        val appId = call.getString("appId")
        val channel = call.getString("channel")
        val token = call.getString("token")
        // appId, channel and token are all required, and a missing one rejects the call.
        if (appId == null || channel == null || token == null) {
            call.reject("Missing access")
            return
        }
        // un singur apel la un moment dat — renunțăm la orice vechi
        CallEngine.leave(false)
        // The request is prepared before CallActivity starts so the activity can find it. Defaults
        // are uid 0, video false, nickname "EX" and lang "ro".
        CallEngine.prepare(
            JoinRequest(
                appId = appId,
                channel = channel,
                token = token,
                uid = call.getInt("uid") ?: 0,
                video = call.getBoolean("video") ?: false,
                nickname = call.getString("nickname") ?: "EX",
                lang = call.getString("lang") ?: "ro",
            ),
        )
        activity.startActivity(Intent(context, CallActivity::class.java))
        // Resolves without waiting for the connection, which JS learns about from the "connected"
        // event.
        call.resolve()
    }

    @PluginMethod
    fun renewToken(call: PluginCall) {
        val t = call.getString("token")
        // A missing token does nothing, but the call still resolves.
        if (t != null) CallEngine.renew(t)
        call.resolve()
    }

    @PluginMethod
    fun leave(call: PluginCall) {
        // The engine leaves on the UI thread, and the call resolves without waiting for it.
        activity.runOnUiThread { CallEngine.leave(false) }
        call.resolve()
    }

    @PluginMethod
    fun dismiss(call: PluginCall) {
        // ignorăm cererea dacă privește alt apel decât cel afișat
        call.getString("callId")?.let { id ->
            if (CallStore.incoming(context)?.callId != id) {
                call.resolve()
                return
            }
        }
        CallNotifier.dismiss(context)
        call.resolve()
    }

    /**
     * CallEvents callbacks forward to JS as events with empty payloads.
     */
    override fun onConnected() { notifyListeners("connected", JSObject()) }
    override fun onEnded() { notifyListeners("ended", JSObject()) }
    override fun onTokenWillExpire() { notifyListeners("tokenWillExpire", JSObject()) }
}
