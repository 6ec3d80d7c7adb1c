/*
 * Declines an incoming call from a broadcast. It matches the intent's call id against the stored
 * incoming call, marks a pending decline, and POSTs the call, user and signature on a background
 * thread.
 */
package app.weltalia.android.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callId = intent.getStringExtra(CallNotifier.EXTRA_CALL) ?: return
    val call = CallStore.incoming(context)
    // The notification is dismissed even when the ids don't match.
    CallNotifier.dismiss(context)
    if (call == null || call.callId != callId) return
    CallStore.setPending(context, "decline", callId)
    // goAsync keeps the broadcast alive while the thread runs, and finish in finally releases it
    // whether the request succeeds or throws.
    val result = goAsync()
    thread {
      try {
        val conn = (URL("https://calls.example/api/public/calls/decline").openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          doOutput = true
          connectTimeout = 8000
          readTimeout = 8000
          setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(JSONObject().put("call", call.callId).put("user", call.userId).put("sig", call.sig).toString().toByteArray()) }
        conn.responseCode
        conn.disconnect()
      } catch (_: Exception) {
      } finally {
        result.finish()
      }
    }
  }
}
