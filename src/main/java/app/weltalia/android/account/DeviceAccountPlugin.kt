/*
 * Gives the web layer a per-device key: the Android ID, prefixed with a fixed label, is hashed
 * with SHA-256 and returned as hex.
 */
package app.weltalia.android.account

import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.MessageDigest

@CapacitorPlugin(name = "DeviceAccount")
class DeviceAccountPlugin : Plugin() {
  @PluginMethod
  fun getKey(call: PluginCall) {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // A missing or blank ID is rejected rather than hashed, since all such devices would share one
    // key.
    if (androidId.isNullOrBlank()) {
      call.reject("Device login hint is unavailable")
      return
    }
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("app.weltalia.android.login-hint.v1:$androidId".toByteArray(Charsets.UTF_8))
    // Masking with 0xff maps signed bytes to 0..255, so each byte gives exactly two hex digits, 64
    // in all.
    val key = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    call.resolve(JSObject().put("key", key))
  }
}
