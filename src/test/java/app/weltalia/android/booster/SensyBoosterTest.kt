/*
 * Takes the SensyBooster plugin and SensyOverlayService through one life cycle: status before
 * anything is shown, refusal without overlay permission, show, update, a drag, and hide. The
 * plugin stores options and starts or stops the service, so the test takes each intent it started
 * from the shadow application and runs the service itself with buildService and startCommand. The
 * bubble is read back from the application's window manager as the only ImageView there, and its
 * layout params are compared with the stored options.
 */
package app.weltalia.android.booster

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import app.weltalia.android.Page
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SensyBoosterTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * The service adds the bubble through the application's window manager, so the views listed
   * there show whether the bubble is on screen.
   */
  private fun bubbles() =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ImageView>()

  private fun touch(view: android.view.View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    // The event is dispatched straight to the bubble, so its touch listener runs without going
    // through the window manager.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  @Test
  fun showUpdateDragAndHideDriveTheOverlayService() {
    val page = Page()
    val before = page.call("SensyBooster", "status").getJSONObject("data")
    assertFalse(before.getBoolean("running"))
    assertEquals(0.78, before.getDouble("x"), 0.001)
    assertEquals(0.72, before.getDouble("y"), 0.001)

    // Without overlay permission show fails, and requestPermission opens the system screen for
    // granting it.
    assertFalse(page.call("SensyBooster", "show").getBoolean("success"))
    page.call("SensyBooster", "requestPermission")
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

    ShadowSettings.setCanDrawOverlays(true)
    val options = JSONObject().put("size", 200).put("lang", "ru").put("x", 0.5).put("y", 0.5).put("opacity", 50)
    assertTrue(page.call("SensyBooster", "show", options).getBoolean("success"))
    val prefs = app.getSharedPreferences(SensyBoosterPlugin.PREFS, Context.MODE_PRIVATE)
    // The size 200 sent by show is stored as 120.
    assertEquals(120f, prefs.getFloat("size", 0f))
    val show = shadowOf(app).nextStartedService
    assertEquals("app.weltalia.android.booster.SHOW", show.action)

    // create then startCommand does what the system does with the SHOW intent: onCreate sets
    // running and onStartCommand lays the bubble out.
    val service = Robolectric.buildService(SensyOverlayService::class.java, show).create().startCommand(0, 1)
    assertTrue(SensyOverlayService.running)
    val bubble = bubbles().single()
    val params = bubble.layoutParams as WindowManager.LayoutParams
    val metrics = app.resources.displayMetrics
    val size = (120 * metrics.density).toInt()
    assertEquals(size, params.width)
    // x is a fraction of the width left beside the bubble; for example, a 1080-pixel-wide screen
    // and a 120-pixel bubble give 0.5 × 960 = 480.
    assertEquals(((metrics.widthPixels - size) * 0.5f).toInt(), params.x)
    assertEquals(0.5f, bubble.alpha)

    options.put("x", 0.0).put("size", 60)
    page.call("SensyBooster", "update", options)
    val refresh = shadowOf(app).nextStartedService
    assertEquals("app.weltalia.android.booster.REFRESH", refresh.action)
    // params was read only once, so these checks rely on the same service instance updating the
    // same layout params object on REFRESH.
    service.withIntent(refresh).startCommand(0, 2)
    assertEquals(0, params.x)
    assertEquals((60 * metrics.density).toInt(), params.width)

    touch(bubble, MotionEvent.ACTION_DOWN, 10f, 10f)
    // No MOVE comes between DOWN and UP; UP alone both moves the bubble and stores the new x and
    // y.
    touch(bubble, MotionEvent.ACTION_UP, 2000f, 10f)
    // One drag moves the bubble at most maxDrag (120 dp) from where it began.
    assertEquals((120 * metrics.density).toInt(), params.x)
    val moved = page.call("SensyBooster", "status").getJSONObject("data")
    // status reads back the stored x, which is no longer 0 after the drag.
    assertNotEquals(0.0, moved.getDouble("x"), 0.001)
    assertTrue(moved.getBoolean("running"))

    page.call("SensyBooster", "hide")
    // hide only asks for the service to stop; destroy is run by hand so onDestroy removes the
    // bubble and clears running.
    assertEquals(SensyOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    assertTrue(bubbles().isEmpty())
    assertFalse(page.call("SensyBooster", "status").getJSONObject("data").getBoolean("running"))
  }
}
