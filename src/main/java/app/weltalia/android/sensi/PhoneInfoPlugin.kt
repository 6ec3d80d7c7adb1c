/*
 * Capacitor plugin whose detect call gathers hardware facts about the phone into one JSObject for
 * the web layer. detect delegates to readPhone, which reads display metrics, display modes, memory
 * info and Build fields. Any exception during reading rejects the call. Values outside plausible
 * ranges are left out rather than sent. decimal formats the fractional numbers.
 */
package app.weltalia.android.sensi

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt

@CapacitorPlugin(name = "PhoneInfo")
class PhoneInfoPlugin : Plugin() {

  @PluginMethod
  fun detect(call: PluginCall) {
    try {
      call.resolve(readPhone())
    } catch (error: Exception) {
      call.reject("Phone information is unavailable", error)
    }
  }

  private fun readPhone(): JSObject {
    val manager =
      context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = manager.defaultDisplay
    val metrics = DisplayMetrics()
    // Real metrics give the full panel size, including areas covered by system bars.
    display.getRealMetrics(metrics)
    val data = JSObject().put("readerVersion", 2)

    data.put("brand", Build.MANUFACTURER?.trim().orEmpty())
    data.put("model", Build.MODEL?.trim().orEmpty())
    data.put("os", "android")
    data.put("osVersion", Build.VERSION.RELEASE?.trim().orEmpty())

    // The long side always comes first whatever the orientation, so a portrait 1080×2400 panel
    // reports "2400×1080".
    val width = maxOf(metrics.widthPixels, metrics.heightPixels)
    val height = minOf(metrics.widthPixels, metrics.heightPixels)
    data.put("resolution", "$width×$height")

    // The fastest supported mode is taken, not the current one; an empty mode list gives null and
    // no hz field.
    val hz = display.supportedModes
      .map { it.refreshRate.toDouble() }
      .maxOrNull()

    if (hz != null && hz.isFinite() && hz in 30.0..360.0) {
      data.put("hz", hz.roundToInt().toString())
    }

    val activityManager =
      context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    val memory = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memory)

    if (memory.totalMem > 0L) {
      // Decimal gigabytes are used, so 7,800,000,000 bytes becomes 7.8, sent as "7.8".
      data.put("ram", decimal(memory.totalMem / 1_000_000_000.0))
    }

    if (
      metrics.xdpi.toDouble() in 50.0..2000.0 &&
      metrics.ydpi.toDouble() in 50.0..2000.0
    ) {
      // The geometric mean of the two axis densities gives a single dpi value.
      val dpi = sqrt(metrics.xdpi.toDouble() * metrics.ydpi)

      if (dpi.isFinite()) {
        data.put("dpi", dpi.roundToInt().toString())
      }

      // Diagonal in inches: 1080/400 = 2.7 and 2400/400 = 6 give about 6.58, reported as "6.6".
      val inches = hypot(
        metrics.widthPixels / metrics.xdpi.toDouble(),
        metrics.heightPixels / metrics.ydpi.toDouble(),
      )

      if (inches.isFinite() && inches in 3.0..20.0) {
        data.put("screen", decimal(inches))
      }
    }

    // SOC_MODEL exists only from API 31, so older devices send no cpu field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val chip = Build.SOC_MODEL?.trim().orEmpty()

      if (chip.isNotEmpty()) {
        data.put("cpu", chip)
      }
    }

    return data
  }

  /**
   * Values within 0.05 of a whole number print as an integer, so 7.97 gives "8". Other values get
   * one decimal with a dot separator, so 6.58 gives "6.6".
   */
  private fun decimal(value: Double): String {
    val rounded = value.roundToInt()

    return if (abs(value - rounded) < 0.05) {
      rounded.toString()
    } else {
      String.format(Locale.US, "%.1f", value)
    }
  }
}
