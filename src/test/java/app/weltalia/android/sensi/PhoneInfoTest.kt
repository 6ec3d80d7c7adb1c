/*
 * Checks that `PhoneInfo.detect` reports brand, model, resolution, refresh rate, memory, density
 * and diagonal size. The values come from Robolectric shadows of the build, the display modes and
 * the activity manager. An out-of-range refresh rate is left out of the reply.
 */
package app.weltalia.android.sensi

import android.app.ActivityManager
import android.view.Display
import app.weltalia.android.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager

/**
 * 360×800 dp at xxhdpi (3 px per dp) gives a 1080×2400 px display, matching the modes set below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
class PhoneInfoTest {
  /**
   * Registers one 1080×2400 display mode for each refresh rate given.
   */
  private fun refreshRates(vararg hz: Float) =
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *hz.map { Display.Mode(1080, 2400, it) }.toTypedArray())

  @Test
  fun detectReportsTheHardwareAndLeavesOutValuesOutOfRange() {
    ShadowBuild.setManufacturer("Acme")
    ShadowBuild.setModel("Rocket 5")
    refreshRates(60f, 120f)
    val app = RuntimeEnvironment.getApplication()
    val memory = ActivityManager.MemoryInfo().apply { totalMem = 7_800_000_000L }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
    val page = Page()

    val phone = page.call("PhoneInfo", "detect").getJSONObject("data")
    assertEquals(2, phone.getInt("readerVersion"))
    assertEquals("Acme", phone.getString("brand"))
    assertEquals("Rocket 5", phone.getString("model"))
    assertEquals("android", phone.getString("os"))
    // The longer side comes first, joined by "×".
    assertEquals("2400×1080", phone.getString("resolution"))
    // With modes of 60 and 120 Hz, the reported rate is 120.
    assertEquals("120", phone.getString("hz"))
    // 7,800,000,000 bytes of total memory is reported as "7.8".
    assertEquals("7.8", phone.getString("ram"))
    // xxhdpi: 480 dpi on both axes, so the panel is 2.25 × 5 inches.
    assertEquals("480", phone.getString("dpi"))
    // Diagonal √(2.25² + 5²) = √30.0625 ≈ 5.48 inches, shown as "5.5".
    assertEquals("5.5", phone.getString("screen"))

    // A 500 Hz mode is out of range, so the rate is left out of the reply altogether.
    refreshRates(60f, 500f)
    assertFalse(page.call("PhoneInfo", "detect").getJSONObject("data").has("hz"))
  }
}
