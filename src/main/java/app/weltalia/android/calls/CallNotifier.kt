/*
 * Shows and removes the incoming-call notification. show saves the call in CallStore, ensures the
 * ringtone channel exists, and posts one fixed-id CallStyle notification whose full-screen, accept
 * and decline intents lead to IncomingCallActivity, MainActivity and CallActionReceiver. A
 * main-looper watchdog dismisses the call 45 seconds later if it is still pending. dismiss cancels
 * the notification, clears the stored call and closes any IncomingCallActivity.
 */
package app.weltalia.android.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import app.weltalia.android.MainActivity
import app.weltalia.android.R

// EX GAMING - notificarea proprie de apel (CallStyle) + ringtone joc.
// Folosita din FCM in background (CallMessagingService).
object CallNotifier
{
  // Android fixes a channel's sound and vibration once it is created, so changing them needs a new
  // channel id.
  const val CHANNEL = "weltalia_calls_v2"
  // A single fixed id means a new call replaces the previous notification and dismiss always
  // cancels the current one.
  const val NOTIFICATION_ID = 7701
  const val EXTRA_CALL = "exg_call_id"
  const val EXTRA_ACTION = "exg_call_action"

  fun ensureChannel(context: Context)
  {
    // Channels do not exist before Android O.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java) ?: return

    val channel = NotificationChannel(
      CHANNEL, "EX GAMING Apeluri", NotificationManager.IMPORTANCE_HIGH
    )
    channel.enableVibration(true)
    // The pattern is in milliseconds: start at once, vibrate 800, pause 600, vibrate 800.
    channel.vibrationPattern = longArrayOf(0, 800, 600, 800)
    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

    // Points to the raw resource weltalia_call in this app's package.
    val sound = Uri.parse(
      "android.resource://" + context.packageName + "/raw/weltalia_call"
    )
    channel.setSound(
      sound,
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )

    nm.createNotificationChannel(channel)
  }

  fun show(context: Context, call: IncomingCall)
  {
    ensureChannel(context)
    // The call is saved before posting so the watchdog can compare it later.
    CallStore.saveIncoming(context, call)

    // The request codes 1, 2 and 3 are fixed, so a later call reuses the same PendingIntents, and
    // UPDATE_CURRENT swaps in the new callId extras.
    val immutable = PendingIntent.FLAG_IMMUTABLE or
      PendingIntent.FLAG_UPDATE_CURRENT

    // Full-screen: deschide ecranul nativ de apel.
    val fullScreen = PendingIntent.getActivity(
      context, 1,
      Intent(context, IncomingCallActivity::class.java)
        .addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_NO_USER_ACTION
        ),
      immutable
    )

    // Accept: deschide app-ul.
    val accept = PendingIntent.getActivity(
      context, 2, acceptIntent(context, call.callId), immutable
    )

    // Decline: fara deschidere de app.
    val decline = PendingIntent.getBroadcast(
      context, 3,
      Intent(context, CallActionReceiver::class.java)
        .putExtra(EXTRA_CALL, call.callId),
      immutable
    )

    // Only "ru" gets Russian text; every other language gets the Romanian strings.
    val ru = call.lang == "ru"
    val caller = Person.Builder()
      .setName(call.nickname)
      .setImportant(true)
      .build()

    val builder = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(call.nickname)
      .setContentText(
        if (call.video)
          (if (ru) "Видеозвонок" else "Apel video EX GAMING")
        else
          (if (ru) "Аудиозвонок" else "Apel audio EX GAMING")
      )
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(45000)
      .setFullScreenIntent(fullScreen, true)
      .setContentIntent(fullScreen)
      .setStyle(
        NotificationCompat.CallStyle.forIncomingCall(caller, decline, accept)
      )

    val notification = builder.build()
    // INSISTENT repeats the ringtone until the notification is acted on or cancelled.
    notification.flags = notification.flags or
      NotificationCompat.FLAG_INSISTENT

    context.getSystemService(NotificationManager::class.java)
      ?.notify(NOTIFICATION_ID, notification)

    // Watchdog: apelurile nepreluate dispar singure.
    Handler(Looper.getMainLooper()).postDelayed({
      val pending = CallStore.incoming(context)
      // The callId check stops this timer from dismissing a newer call that replaced this one; if
      // the call was already cleared, incoming returns null and nothing happens.
      if (pending?.callId == call.callId) dismiss(context)
    }, 45_000)
  }

  // With SINGLE_TOP, a MainActivity already on top receives this intent instead of a new instance
  // being created.
  fun acceptIntent(context: Context, callId: String): Intent =
    Intent(context, MainActivity::class.java)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      )
      .putExtra(EXTRA_ACTION, "accept")
      .putExtra(EXTRA_CALL, callId)

  fun dismiss(context: Context)
  {
    context.getSystemService(NotificationManager::class.java)
      ?.cancel(NOTIFICATION_ID)
    CallStore.clearIncoming(context)
    IncomingCallActivity.closeAll()
  }
}
