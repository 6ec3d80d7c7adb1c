package app.weltalia.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Starts MainActivity as the launcher does and plays the web page's part: it posts the JSON that
 * the page's Capacitor bridge posts, and reads the answers that Capacitor evaluates in the WebView.
 */
class Page(intent: Intent = Intent(Intent.ACTION_MAIN)) {
  val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
  val activity: MainActivity
  private var next = 0

  init {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.google.android.webview"
      versionName = "130.0"
    })
    activity = controller.setup().get()
  }

  val web get() = shadowOf(activity.getBridge().webView)

  fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
    val id = "cb${next++}"
    val handler = web.getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage(
      JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", options).toString()
    )
    return id
  }

  /** Waits for what the native side sends to callback id: Capacitor's fromNative argument. */
  fun answer(id: String): JSONObject {
    val js = until { web.lastEvaluatedJavascript?.takeIf { it.contains("\"callbackId\":\"$id\"") } }
    activity.getBridge().webView.evaluateJavascript("", null)
    return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
  }

  /** Runs the main looper until what answers non-null, while plugins work on their own thread. */
  fun <T> until(what: () -> T?): T {
    repeat(1000) {
      idle()
      what()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("nothing came")
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun call(plugin: String, method: String, options: JSONObject = JSONObject()) =
    answer(post(plugin, method, options))

  /** Subscribes to a plugin event as the page does; answer(id) then waits for the next event. */
  fun listen(plugin: String, event: String): String {
    val id = post(plugin, "addListener", JSONObject().put("eventName", event))
    // Plugin calls run in order on one thread: once this one is answered, the listener is there.
    call(plugin, "checkPermissions")
    return id
  }
}

private fun views(v: View): List<View> =
  listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The view on an activity's screen that shows this text. */
fun labelled(activity: Activity, text: String) =
  views(activity.window.decorView).first { it is TextView && it.text.toString() == text }
