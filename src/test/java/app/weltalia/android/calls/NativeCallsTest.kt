/*
 * Tests the NativeCalls bridge through a Page, which drives an activity: capture permission checks
 * and prompts, joining a call and the events it raises, leaving and teardown, dismissing a stored
 * incoming call, and notification actions. `call` returns a reply at once. `post` returns an id
 * whose reply `answer` waits for. `listen` registers for an event that `answer` later waits on.
 * `CallEngine` and `CallStore` are shared statics, so each test leaves the call when it ends.
 */
package app.weltalia.android.calls

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import app.weltalia.android.Page
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCallsTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Runs after every test so that a call left open by one test cannot leak its engine or request
   * into the next.
   */
  @After
  fun end() = CallEngine.leave(false)

  /**
   * Builds the `{"kind": ...}` argument that the permission requests take.
   */
  private fun kind(kind: String) = JSONObject().put("kind", kind)

  @Test
  fun capturePermissionsAreCheckedRequestedAndOpened() {
    val page = Page()
    var state = page.call("NativeCalls", "checkCapturePermissions").getJSONObject("data")
    assertEquals("prompt", state.getString("microphone"))
    assertEquals("prompt", state.getString("camera"))
    // "speaker" is neither microphone nor camera, so the request is refused rather than prompted.
    assertFalse(page.call("NativeCalls", "requestCapturePermissions", kind("speaker")).getBoolean("success"))

    // Granted through the shadow beforehand, so the request returns "granted" without showing a
    // prompt.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    state = page.call("NativeCalls", "requestCapturePermissions", kind("camera")).getJSONObject("data")
    assertEquals("granted", state.getString("camera"))

    // Posted rather than called, because the reply only comes after the activity has asked for
    // RECORD_AUDIO and received the result.
    val id = page.post("NativeCalls", "requestCapturePermissions", kind("microphone"))
    val asked = page.until { shadowOf(page.activity).lastRequestedPermission }
    assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The permission is granted before the result is delivered, so that a fresh check afterwards
    // sees it; camera stays granted from earlier.
    page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    state = page.answer(id).getJSONObject("data")
    assertEquals("granted", state.getString("microphone"))
    assertEquals("granted", state.getString("camera"))

    page.call("NativeCalls", "openPermissionSettings")
    val settings = shadowOf(page.activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
    assertEquals("package:app.weltalia.android", settings.dataString)
  }

  @Test
  fun joinRenewLeaveDismissAndTheEventsOfACall() {
    val page = Page()
    val access = JSONObject().put("appId", "app").put("channel", "room8")
    // Without a token and uid the join is rejected.
    assertFalse(page.call("NativeCalls", "join", access).getBoolean("success"))
    // Copies the access fields through a JSON string round trip, so the failed request above is
    // left unchanged.
    val join = JSONObject(access.toString()).put("token", "t1").put("uid", 7).put("video", true).put("nickname", "Ana")
    assertTrue(page.call("NativeCalls", "join", join).getBoolean("success"))
    assertEquals(JoinRequest("app", "room8", "t1", 7, true, "Ana", "ro"), CallEngine.request)
    assertEquals(CallActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)

    // Listeners are registered before the engine starts so none of its events is missed.
    val connected = page.listen("NativeCalls", "connected")
    val expiring = page.listen("NativeCalls", "tokenWillExpire")
    val ended = page.listen("NativeCalls", "ended")
    // What the call screen does once it has the microphone.
    val engine = CallEngine.start(app)
    val other = peer("room8", 9)
    page.answer(connected)
    // Fires the SDK's token-expiry callback straight on the engine's handler.
    engine.config.mEventHandler.onTokenPrivilegeWillExpire("t1")
    page.answer(expiring)
    page.call("NativeCalls", "renewToken", JSONObject().put("token", "t2"))
    assertEquals("t2", engine.token)
    // After the only other member leaves, the page hears "ended" and `CallEngine` drops its
    // engine.
    other.leaveChannel()
    page.answer(ended)
    assertNull(CallEngine.engine)

    page.call("NativeCalls", "join", join)
    val second = CallEngine.start(app)
    // Leave tears the engine down later, so the test waits until `destroyed` is set.
    // `RtcEngine.destroy` leaves the channel first, which also clears `channel`.
    page.call("NativeCalls", "leave")
    page.until { second.destroyed.takeIf { it } }
    assertNull(CallEngine.engine)
    assertNull(second.channel)

    // A new call started before the last one's queued teardown runs keeps its engine.
    CallEngine.prepare(JoinRequest("app", "room8b", "t", 7, false, "Ana", "ro"))
    CallEngine.start(app)
    CallEngine.leave(false)
    CallEngine.prepare(JoinRequest("app", "room8c", "t", 7, false, "Ana", "ro"))
    val third = CallEngine.start(app)
    // Runs the teardown queued by the leave above; it must not destroy `third`.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(third.destroyed)
    assertEquals("room8c", third.channel)

    CallStore.saveIncoming(app, IncomingCall("c1", "u1", "Ana", false, "s", "ro"))
    // A dismiss whose callId does not match the stored incoming call leaves that call in place.
    page.call("NativeCalls", "dismiss", JSONObject().put("callId", "c2"))
    assertEquals("c1", CallStore.incoming(app)!!.callId)
    page.call("NativeCalls", "dismiss", JSONObject().put("callId", "c1"))
    assertNull(CallStore.incoming(app))
  }

  @Test
  fun callActionsFromTheNotificationReachThePage() {
    // Opens the page from the notification's accept intent. `getPending` hands that action out
    // once and is empty after that.
    val page = Page(CallNotifier.acceptIntent(app, "c14"))
    val pending = page.call("NativeCalls", "getPending").getJSONObject("data")
    assertEquals("accept", pending.getString("action"))
    assertEquals("c14", pending.getString("callId"))
    assertEquals(0, page.call("NativeCalls", "getPending").getJSONObject("data").length())

    CallStore.setPending(app, "accept", "c15")
    // Ninety-one seconds on the main looper go by, after which the pending action stored above is
    // no longer returned.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
    assertEquals(0, page.call("NativeCalls", "getPending").getJSONObject("data").length())

    val actions = page.listen("NativeCalls", "callAction")
    // An intent that reaches the running activity is pushed to the page as a "callAction" event,
    // not stored as pending.
    page.controller.newIntent(CallNotifier.acceptIntent(app, "c16"))
    val action = page.answer(actions).getJSONObject("data")
    assertEquals("accept", action.getString("action"))
    assertEquals("c16", action.getString("callId"))
  }
}
