/*
 * Checks two behaviours of MainActivity under Robolectric, driving it through Page: how the
 * WebView's chrome client answers a page's file input, and which view links it loads. The
 * file-input test calls onShowFileChooser directly, reads the activity that was started for a
 * result, and feeds a result back with receiveResult. Answers records what each pick's callback
 * received. The link test starts the activity with a view intent, then sends more through
 * newIntent, and idles the main looper each time before it reads the WebView's last loaded URL.
 */
package app.weltalia.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /** What a page's file input hands the WebView's chrome client. */
  private class Chooser(private vararg val types: String) : FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(*types)
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    /**
     * createIntent reads types[0], so a Chooser built with no types throws here.
     */
    override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType(types[0])
  }

  /** Records every answer that the page gets for one pick. */
  private class Answers : ValueCallback<Array<Uri>?> {
    /**
     * A null entry means the page was told that nothing was picked; single() on values also checks
     * that exactly one answer came.
     */
    val values = mutableListOf<Array<Uri>?>()
    override fun onReceiveValue(value: Array<Uri>?) { values.add(value) }
  }

  @Test
  fun mediaPickOpensTheSystemPickerAndAnswersThePageOnce() {
    val page = Page()
    val chrome = page.web.webChromeClient!!
    val webView = page.activity.getBridge().webView
    val activity = shadowOf(page.activity)

    val picked = Answers()
    // Image and video types together lead to the system photo picker action, not a get-content
    // intent; true means the chrome client took the request.
    assertTrue(chrome.onShowFileChooser(webView, picked, Chooser("image/*", "video/*")))
    val picker = activity.nextStartedActivityForResult.intent
    assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
    val uri = Uri.parse("content://media/picker/0/1")
    // The picked URI comes back as the result intent's data and must reach the page as a
    // one-element array.
    activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    assertArrayEquals(arrayOf(uri), picked.values.single())

    val cancelled = Answers()
    chrome.onShowFileChooser(webView, cancelled, Chooser("image/*", "video/*"))
    // A cancelled pick still answers the page, with null.
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.values.single())

    // Other types go to Capacitor's own chooser.
    chrome.onShowFileChooser(webView, Answers(), Chooser("application/pdf"))
    assertEquals(Intent.ACTION_GET_CONTENT, activity.nextStartedActivityForResult.intent.action)

    val replaced = Answers()
    val open = Answers()
    // Both types in one comma-joined string also take the photo picker path, and opening a second
    // pick while the first is pending answers the first with null.
    chrome.onShowFileChooser(webView, replaced, Chooser("image/*,video/*"))
    chrome.onShowFileChooser(webView, open, Chooser("image/*,video/*"))
    assertNull(replaced.values.single())
    // Destroying the activity answers the pick that is still open with null.
    page.controller.pause().stop().destroy()
    assertNull(open.values.single())
  }

  @Test
  fun musicLinksLoadInTheWebViewAndOtherLinksDoNot() {
    val song = "https://weltalia.app/piesa/AbC_12-xyZ9"
    val page = Page(Intent(Intent.ACTION_VIEW, Uri.parse(song)))
    page.idle()
    assertEquals(song, page.web.lastLoadedUrl)

    page.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://weltalia.app/muzica")))
    page.idle()
    assertEquals("https://weltalia.app/muzica", page.web.lastLoadedUrl)

    // The song id here is too short and lowercase, the next link uses plain http, then another
    // host, then user info before the host; after each one the last loaded URL must still be the
    // previously accepted link.
    for (link in listOf(
      "https://weltalia.app/piesa/abc",
      "http://weltalia.app/muzica",
      "https://other.example/muzica",
      "https://user@weltalia.app/muzica",
    )) {
      page.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
      page.idle()
      // The link itself is the assertion message, so a failure names the link that got through.
      assertEquals(link, "https://weltalia.app/muzica", page.web.lastLoadedUrl)
    }
  }
}
