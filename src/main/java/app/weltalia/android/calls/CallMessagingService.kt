/*
 * Catches push data messages whose type is call and turns them into the native incoming-call
 * notification while the app is in the background; every other message goes to the push plugin's
 * normal handling.
 */
package app.weltalia.android.calls

import app.weltalia.android.MainActivity
import com.capacitorjs.plugins.pushnotifications.MessagingService
import com.google.firebase.messaging.RemoteMessage

// EX GAMING - mesajele FCM "data" de apel sunt tratate nativ.
class CallMessagingService : MessagingService()
{
  override fun onMessageReceived(message: RemoteMessage)
  {
    val data = message.data

    if (data["type"] == "call")
    {
      val callId = data["call_id"] ?: return
      // A call message without call_id, or one that arrives while the app is in the foreground, is
      // dropped here and never reaches the base handler.
      if (MainActivity.inForeground) return

      CallNotifier.show(
        applicationContext,
        IncomingCall(
          callId = callId,
          userId = data["user_id"] ?: "",
          nickname = data["nickname"] ?: "EX",
          video = data["kind"] == "video",
          sig = data["sig"] ?: "",
          lang = data["lang"] ?: "ro"
        )
      )
      // Keeps call messages out of super.onMessageReceived.
      return
    }

    super.onMessageReceived(message)
  }
}
