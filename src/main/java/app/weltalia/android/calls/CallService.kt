/*
 * Runs as a foreground service for the length of a call, so the microphone, and the camera for
 * video calls, stay usable in the background. It shows a low-importance ongoing-call notification
 * that reopens CallActivity, and it stops itself if Android refuses the foreground start.
 */
package app.weltalia.android.calls

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.weltalia.android.R

// EX GAMING - serviciu foreground cu microfon/camera cat dureaza apelul.
// Notificarea "apel in curs".
class CallService : Service()
{
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
  {
    // If the extras are missing, the call is treated as audio-only with the nickname EX.
    val video = intent?.getBooleanExtra("video", false) ?: false
    val nickname = intent?.getStringExtra("nickname") ?: "EX"

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      val nm = getSystemService(NotificationManager::class.java)
      // Creating a channel that already exists does not reset it, so doing this on every start
      // command is harmless.
      nm?.createNotificationChannel(
        NotificationChannel(
          "weltalia_ongoing_call", "Apel în curs",
          NotificationManager.IMPORTANCE_LOW
        )
      )
    }

    // Atingerea notificarii readuce app-ul pe ecranul de apel.
    val open = PendingIntent.getActivity(
      this, 9,
      Intent(this, CallActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE
    )

    val notification = NotificationCompat.Builder(this, "weltalia_ongoing_call")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(nickname)
      .setContentText("EX GAMING · apel în curs")
      .setOngoing(true)
      .setContentIntent(open)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .build()

    // Stays 0 below Android R. From R onward the microphone type is always set, and for video it
    // becomes MICROPHONE or CAMERA combined.
    var type = 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      if (video)
        type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }

    try
    {
      // The id 7702 differs from the incoming-call id 7701, so the two notifications never replace
      // each other.
      ServiceCompat.startForeground(this, 7702, notification, type)
    } catch (e: Exception)
    {
      // Fara permisiune: serviciul se opreste.
      stopSelf()
    }
    // If the system kills the service, it is not recreated.
    return START_NOT_STICKY
  }
}
