/*
 * Tests the call screen and its foreground service against the Agora engine, with CallEngine
 * holding the state shared between them. Each test prepares a JoinRequest on CallEngine before it
 * builds CallActivity, so the activity finds a call to join; the bridge is cleared before each
 * test and the call is left after it. peer joins a second engine to the same channel to play the
 * other side, and idling the main looper lets its events reach the screen. Buttons are found by
 * their Romanian labels with labelled, and each click is checked through the engine's recorded
 * flags.
 */
package app.weltalia.android.calls

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Looper
import app.weltalia.android.labelled
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The other participant of a call, joined through the Agora stand-in. */
fun peer(channel: String, uid: Int, video: Boolean = false): RtcEngine {
  val engine = RtcEngine.create(RtcEngineConfig().apply {
    mAppId = "app"
    mEventHandler = object : IRtcEngineEventHandler() {}
  })
  if (video) engine.enableVideo()
  // publishCameraTrack follows video, so a video peer gives the screen a remote video, which its
  // later muteLocalVideoStream takes away.
  engine.joinChannel("t", channel, uid, ChannelMediaOptions().apply { publishCameraTrack = video })
  return engine
}

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val main = shadowOf(Looper.getMainLooper())

  @Before
  fun start() { CallEngine.bridge = null }

  @After
  fun end() = CallEngine.leave(false)

  private fun open(channel: String, video: Boolean): CallActivity {
    CallEngine.prepare(JoinRequest("app", channel, "t", 1, video, "Ana", "ro"))
    return Robolectric.buildActivity(CallActivity::class.java).setup().get()
  }

  @Test
  fun theCallScreenJoinsConnectsAndDrivesTheEngine() {
    // With all three permissions granted beforehand, the screen joins without asking for any of
    // them.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
    val activity = open("room9", video = true)
    val service = shadowOf(app).nextStartedService
    assertEquals(CallService::class.java.name, service.component!!.className)
    // The service gets the video flag and the nickname through extras on its start intent.
    assertTrue(service.getBooleanExtra("video", false))
    assertEquals("Ana", service.getStringExtra("nickname"))
    val engine = CallEngine.engine!!
    assertEquals("room9", engine.channel)
    assertTrue(engine.previewing)

    val other = peer("room9", 2, video = true)
    main.idle()
    // When the peer joins, the status label switches to connected; three more seconds of idling
    // advance the call timer to 00:03.
    assertNotNull(labelled(activity, "Conectat"))
    main.idleFor(Duration.ofSeconds(3))
    assertNotNull(labelled(activity, "00:03"))
    // remoteCanvases is keyed by the peer's uid, and a parent on its view means the remote video
    // is on screen.
    val remote = engine.remoteCanvases[2]!!.view
    assertNotNull(remote.parent)

    labelled(activity, "Mic").performClick()
    assertTrue(engine.audioMuted)
    // After the first click the mic button's label changes to its muted form, so the second lookup
    // must use the new text.
    labelled(activity, "Mic ✕").performClick()
    assertFalse(engine.audioMuted)
    labelled(activity, "Difuzor").performClick()
    // One click on the speaker button turns speakerphone off.
    assertFalse(engine.speakerphone)
    labelled(activity, "Cameră").performClick()
    assertTrue(engine.videoMuted)
    // Turning the camera off both mutes the video stream and disables local video.
    assertFalse(engine.localVideoEnabled)
    labelled(activity, "⟲").performClick()
    assertFalse(engine.frontCamera)

    other.muteLocalVideoStream(true)
    main.idle()
    // When the peer mutes its video, its view is detached from the screen.
    assertNull(remote.parent)

    other.leaveChannel()
    main.idle()
    // When the last peer leaves, the call ends: the screen finishes, the engine is cleared and the
    // service is stopped.
    assertTrue(activity.isFinishing)
    assertNull(CallEngine.engine)
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun theCallEndsWithoutMicrophoneOrAnswerAndOutlivesBack() {
    val refused = open("room9b", video = false)
    val asked = shadowOf(refused).lastRequestedPermission
    // Every asked permission is denied, the microphone among them, so the call ends before it
    // starts and the prepared request is cleared.
    refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    assertEquals("Permite microfonul în setări", ShadowToast.getTextOfLatestToast())
    assertTrue(refused.isFinishing)
    assertNull(CallEngine.request)

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    val alone = open("room9c", video = false)
    // With the microphone granted but not the camera, an audio call still starts its service.
    assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    // The camera asked for during the call does not start the call again.
    labelled(alone, "Cameră").performClick()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    alone.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertNull(shadowOf(app).nextStartedService)
    alone.onBackPressed()
    // Back moves the task to the background instead of finishing, so the call goes on.
    assertTrue(shadowOf(alone).isTaskMovedToBack)
    assertFalse(alone.isFinishing)
    main.idleFor(Duration.ofSeconds(45))
    // If no peer joins within 45 seconds, the call ends with a toast and the engine is cleared.
    assertEquals("Nu s-a putut conecta apelul", ShadowToast.getTextOfLatestToast())
    assertTrue(alone.isFinishing)
    assertNull(CallEngine.engine)
  }

  @Test
  fun theServiceKeepsTheCallInTheForegroundWithItsNotification() {
    val intent = Intent(app, CallService::class.java).putExtra("video", true).putExtra("nickname", "Ana")
    // The service is built and started directly, without the activity, so that only its foreground
    // notification is checked.
    val service = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
    assertEquals(7702, shadowOf(service).lastForegroundNotificationId)
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("weltalia_ongoing_call", notification.channelId)
    assertEquals("Ana", notification.extras.getString(Notification.EXTRA_TITLE))
    // Tapping the notification leads back to the call screen.
    assertEquals(CallActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    // A video call runs with both the microphone and camera foreground service types.
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
      service.foregroundServiceType,
    )
  }
}
