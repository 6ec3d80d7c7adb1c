/*
 * Shows the floating bubble that SensyBoosterPlugin controls, as an overlay window above other
 * apps, from the options the plugin stored in its preferences. It runs in the foreground with a
 * low-importance notification. SHOW and REFRESH both lay the bubble out again from the stored
 * options. An unlocked bubble can be dragged, and where it is let go is stored back as x and y.
 * Stopping the service takes the bubble away and marks it hidden.
 */
package app.weltalia.android.booster

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.weltalia.android.R
import kotlin.math.hypot

class SensyOverlayService : Service() {
  private var bubble: ImageView? = null
  private var params: WindowManager.LayoutParams? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val ru = prefs().getString("lang", "ro") == "ru"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel("sensy_booster", "Sensy Booster", NotificationManager.IMPORTANCE_LOW)
      )
    }
    val notification = NotificationCompat.Builder(this, "sensy_booster")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Sensy Booster")
      .setContentText(if (ru) "Кнопка на экране" else "Butonul este pe ecran")
      .setOngoing(true)
      .build()
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
    ServiceCompat.startForeground(this, 7703, notification, type)
    layout()
    return START_NOT_STICKY
  }

  private fun windows() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

  private fun prefs() = getSharedPreferences(SensyBoosterPlugin.PREFS, Context.MODE_PRIVATE)

  /** Adds the bubble, or moves the one on screen, as the stored options say. */
  private fun layout() {
    val prefs = prefs()
    if (prefs.getBoolean("hidden", false)) return
    val screen = resources.displayMetrics
    val size = (prefs.getFloat("size", 64f) * screen.density).toInt()
    val view = bubble ?: ImageView(this).apply { setImageResource(R.drawable.sensy_bubble) }
    view.alpha = prefs.getFloat("opacity", 60f) / 100f
    view.rotation = prefs.getFloat("angle", 0f)
    @Suppress("DEPRECATION")
    val p = params ?: WindowManager.LayoutParams(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      else WindowManager.LayoutParams.TYPE_PHONE,
      0,
      PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }
    p.width = size
    p.height = size
    // x and y are fractions of the room left beside the bubble, so 1 puts it at the far edge.
    p.x = (prefs.getFloat("x", 0.78f) * (screen.widthPixels - size)).toInt()
    p.y = (prefs.getFloat("y", 0.72f) * (screen.heightPixels - size)).toInt()
    // A locked bubble lets touches through to the app below.
    val locked = prefs.getBoolean("locked", false)
    p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      (if (locked) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0)
    view.setOnTouchListener(if (locked) null else drag(p, prefs.getFloat("maxDrag", 120f) * screen.density))
    if (bubble == null) windows().addView(view, p) else windows().updateViewLayout(view, p)
    bubble = view
    params = p
  }

  /** Moves the bubble with the finger, at most maxDrag pixels from where the drag began. */
  @SuppressLint("ClickableViewAccessibility")
  private fun drag(p: WindowManager.LayoutParams, maxDrag: Float) = object : View.OnTouchListener {
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0

    override fun onTouch(v: View, e: MotionEvent): Boolean {
      val screen = resources.displayMetrics
      when (e.action) {
        MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = p.x; startY = p.y }
        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
          var dx = e.rawX - downX
          var dy = e.rawY - downY
          val distance = hypot(dx, dy)
          if (distance > maxDrag) { dx *= maxDrag / distance; dy *= maxDrag / distance }
          p.x = (startX + dx).toInt().coerceIn(0, maxOf(0, screen.widthPixels - p.width))
          p.y = (startY + dy).toInt().coerceIn(0, maxOf(0, screen.heightPixels - p.height))
          windows().updateViewLayout(v, p)
          if (e.action == MotionEvent.ACTION_UP) {
            prefs().edit()
              .putFloat("x", p.x / maxOf(1, screen.widthPixels - p.width).toFloat())
              .putFloat("y", p.y / maxOf(1, screen.heightPixels - p.height).toFloat())
              .apply()
          }
        }
      }
      return true
    }
  }

  override fun onDestroy() {
    bubble?.let { windows().removeView(it) }
    bubble = null
    prefs().edit().putBoolean("hidden", true).apply()
    running = false
    super.onDestroy()
  }

  companion object {
    /** True while the service runs. */
    @Volatile var running = false
  }
}
