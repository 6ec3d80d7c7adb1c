/*
 * Starts MainActivity once through Page and checks what start-up leaves behind: two notification
 * channels with their names and packaged raw sounds, the WebView's zoom settings and first URL,
 * the registered Capacitor plugins, and one bridge call that gets answered.
 */
package app.weltalia.android

import android.app.NotificationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityStartsTheAppWithChannelsPluginsAndWebView() {
    val page = Page()
    val activity = page.activity
    val notifications = activity.getSystemService(NotificationManager::class.java)!!
    val alerts = notifications.getNotificationChannel("weltalia_alerts_v3")
    assertEquals("EX GAMING", alerts.name)
    // Channel sounds are android.resource URIs that name the raw resources, so the raw resources
    // are opened below to check that the files exist.
    assertEquals(Uri.parse("android.resource://app.weltalia.android/raw/weltalia_notification"), alerts.sound)
    val calls = notifications.getNotificationChannel("weltalia_calls_v1")
    assertEquals("EX GAMING Calls", calls.name)
    assertEquals(Uri.parse("android.resource://app.weltalia.android/raw/weltalia_call"), calls.sound)
    // Both sounds are packaged.
    activity.resources.openRawResource(R.raw.weltalia_call).close()
    activity.resources.openRawResource(R.raw.weltalia_notification).close()

    val settings = activity.getBridge().webView.settings
    // Text zoom is held at 100 percent and zoom support is off.
    assertEquals(100, settings.textZoom)
    assertFalse(settings.supportZoom())
    assertTrue(page.web.lastLoadedUrl.startsWith("https://weltalia.app"))

    // The plugin name is the assertion message, so a failure names the missing plugin.
    for (name in listOf("NativeCalls", "PhoneInfo", "SensyBooster", "DeviceAccount", "PushNotifications")) {
      assertNotNull(name, activity.getBridge().getPlugin(name))
    }
    // page.call posts through the bridge and waits for the answer; success with data.value true
    // means NativeCalls reports itself available.
    val answer = page.call("NativeCalls", "available")
    assertTrue(answer.getBoolean("success"))
    assertTrue(answer.getJSONObject("data").getBoolean("value"))
  }
}
