/*
 * Checks that DeviceAccount.getKey answers with the lowercase hex SHA-256 of a fixed prefix joined
 * to the ANDROID_ID, and that a blank ANDROID_ID makes the call fail with an error message.
 */
package app.weltalia.android.account

import android.provider.Settings
import app.weltalia.android.Page
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceAccountTest {
  @Test
  fun getKeyHashesTheAndroidIdAndRejectsABlankOne() {
    val page = Page()
    val resolver = page.activity.contentResolver
    Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "4f2a9c01d3b7e865")
    val expected = MessageDigest.getInstance("SHA-256")
      .digest("app.weltalia.android.login-hint.v1:4f2a9c01d3b7e865".toByteArray())
      .joinToString("") { "%02x".format(it) }
    assertEquals(expected, page.call("DeviceAccount", "getKey").getJSONObject("data").getString("key"))

    // A single space counts as blank, not only an empty string.
    Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, " ")
    val rejected = page.call("DeviceAccount", "getKey")
    assertFalse(rejected.getBoolean("success"))
    assertEquals("Device login hint is unavailable", rejected.getJSONObject("error").getString("message"))
  }
}
