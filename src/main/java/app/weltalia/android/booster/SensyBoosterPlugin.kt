/*
 * Lets the web layer control a floating overlay run by SensyOverlayService. Options are clamped
 * and written to the PREFS shared preferences, then the service is started or refreshed through an
 * intent action. show needs overlay permission, and requestPermission sends the user to the system
 * screen that grants it. status reports the permission, whether the service is running and the
 * saved position.
 */
package app.weltalia.android.booster

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "SensyBooster")
class SensyBoosterPlugin : Plugin() {
  @PluginMethod
  fun status(call: PluginCall) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The defaults 0.78 and 0.72 match the fallbacks in save, so before any save, status reports
    // the position that save would store.
    call.resolve(
      JSObject()
        .put("permission", Settings.canDrawOverlays(context))
        .put("running", SensyOverlayService.running)
        .put("x", prefs.getFloat("x", 0.78f))
        .put("y", prefs.getFloat("y", 0.72f))
        .put("locked", prefs.getBoolean("locked", false))
    )
  }

  @PluginMethod
  fun requestPermission(call: PluginCall) {
    val intent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${context.packageName}")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // This only opens the settings screen and the call resolves at once, so callers must check
    // status later to learn whether permission was granted.
    context.startActivity(intent)
    call.resolve()
  }

  @PluginMethod
  fun show(call: PluginCall) {
    if (!Settings.canDrawOverlays(context)) {
      call.reject("Overlay permission is missing")
      return
    }
    // Saving first means the preferences already hold this call's values when the service is
    // started.
    save(call)
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("hidden", false).apply()
    ContextCompat.startForegroundService(
      context,
      Intent(context, SensyOverlayService::class.java).setAction("app.weltalia.android.booster.SHOW")
    )
    call.resolve()
  }

  @PluginMethod
  fun update(call: PluginCall) {
    save(call)
    // REFRESH goes only to a running service, so update while hidden just stores values for the
    // next show.
    if (SensyOverlayService.running) {
      context.startService(Intent(context, SensyOverlayService::class.java).setAction("app.weltalia.android.booster.REFRESH"))
    }
    call.resolve()
  }

  @PluginMethod
  fun hide(call: PluginCall) {
    context.stopService(Intent(context, SensyOverlayService::class.java))
    call.resolve()
  }

  private fun save(call: PluginCall) {
    // Reads a numeric option, falling back when absent and clamping to the allowed range.
    fun number(key: String, min: Double, max: Double, fallback: Double): Float =
      (call.getDouble(key) ?: fallback).coerceIn(min, max).toFloat()

    // Every save rewrites all keys, so an option left out of a call resets to its fallback: no
    // size gives 64, and size 200 is clamped to 120. Any lang other than "ru" is stored as "ro".
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putFloat("x", number("x", 0.0, 1.0, 0.78))
      .putFloat("y", number("y", 0.0, 1.0, 0.72))
      .putFloat("size", number("size", 36.0, 120.0, 64.0))
      .putFloat("opacity", number("opacity", 10.0, 100.0, 60.0))
      .putFloat("maxDrag", number("maxDrag", 0.0, 300.0, 120.0))
      .putFloat("angle", number("angle", -45.0, 45.0, 0.0))
      .putBoolean("locked", call.getBoolean("locked") ?: false)
      .putString("lang", if (call.getString("lang") == "ru") "ru" else "ro")
      .apply()
  }

  companion object { const val PREFS = "sensy_booster" }
}
