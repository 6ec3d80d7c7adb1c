/*
 * Tests the path of an incoming call: a push handled by CallMessagingService, the ringing
 * notification from CallNotifier, the IncomingCallActivity screen, and declining through
 * CallActionReceiver. CallStore holds the shared state: a push saves the incoming call, the screen
 * reads it, and a decline records a pending action. Declining needs a calls server, so the
 * companion starts a local HTTP server and installs a URL stream handler that sends every https
 * connection to it over http. The server queues each request for the test to poll. Push data is
 * built as string pairs put into a Bundle, the form a RemoteMessage carries.
 */
package app.weltalia.android.calls

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.weltalia.android.MainActivity
import app.weltalia.android.Page
import app.weltalia.android.labelled
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val main = shadowOf(Looper.getMainLooper())
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val call = arrayOf(
    "type" to "call", "call_id" to "c11", "user_id" to "u1", "nickname" to "Ana", "kind" to "video", "sig" to "s1", "lang" to "ro",
  )

  /**
   * A new service instance is created for each push.
   */
  private fun push(vararg data: Pair<String, String>) {
    val service = Robolectric.buildService(CallMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
  }

  private fun target(intent: PendingIntent?) = shadowOf(intent).savedIntent

  private fun incomingScreen() = Robolectric.buildActivity(IncomingCallActivity::class.java).setup().get()

  @Test
  fun aCallPushRingsInTheBackgroundAndOtherPushesReachThePage() {
    val page = Page()
    val received = page.listen("PushNotifications", "pushNotificationReceived")
    // Pausing the page's activity puts the app in the background, where a call push rings instead
    // of going to the page.
    page.controller.pause()

    push(*call)
    assertEquals("c11", CallStore.incoming(app)!!.callId)
    val ringing = notifications.getNotification(7701)
    assertEquals("weltalia_calls_v2", ringing.channelId)
    // The ringing notification uses the platform call style, which carries answer and decline
    // intents in its extras.
    assertEquals(Notification.CallStyle::class.java.name, ringing.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals(IncomingCallActivity::class.java.name, target(ringing.fullScreenIntent).component!!.className)
    val accept = target(ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java))
    assertEquals(MainActivity::class.java.name, accept.component!!.className)
    // Accepting opens MainActivity with the accept action in an extra; no receiver handles it.
    assertEquals("accept", accept.getStringExtra("exg_call_action"))
    val decline = target(ringing.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))
    assertEquals(CallActionReceiver::class.java.name, decline.component!!.className)
    assertEquals("c11", decline.getStringExtra("exg_call_id"))
    // After 45 seconds without an answer, the ringing notification goes away and the stored call
    // is dropped.
    main.idleFor(Duration.ofSeconds(45))
    assertNull(notifications.getNotification(7701))
    assertNull(CallStore.incoming(app))

    // A call push without call_id does not ring, and once the page is back in the foreground a
    // complete call push does not ring either.
    push(*call.filter { it.first != "call_id" }.toTypedArray())
    page.controller.resume()
    push(*call)
    assertNull(notifications.getNotification(7701))

    push("type" to "chat", "text" to "salut")
    // A push of another type reaches the page's listener, with its fields under data.data in the
    // answer.
    assertEquals("salut", page.answer(received).getJSONObject("data").getJSONObject("data").getString("text"))
  }

  @Test
  fun theIncomingScreenShowsTheStoredCallAndAnswersIt() {
    // With no call stored, the screen finishes at once.
    assertTrue(incomingScreen().isFinishing)

    // With ru as the last field the labels are in Russian, and true makes the call a video call.
    CallStore.saveIncoming(app, IncomingCall("c12", "u1", "Ana", true, "s", "ru"))
    val accepting = incomingScreen()
    labelled(accepting, "Ana")
    labelled(accepting, "Входящий видеозвонок")
    // The phone is locked, as when a call rings: accept asks to unlock it.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    labelled(accepting, "Ответить").performClick()
    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertEquals("accept", started.getStringExtra("exg_call_action"))
    // The accept intent carries the id of the stored call.
    assertEquals("c12", started.getStringExtra("exg_call_id"))
    assertTrue(accepting.isFinishing)

    val closed = incomingScreen()
    // closeAll finishes an open incoming screen from outside it.
    IncomingCallActivity.closeAll()
    assertTrue(closed.isFinishing)

    val declining = incomingScreen()
    labelled(declining, "Отклонить").performClick()
    // Declining sends a broadcast to CallActionReceiver instead of starting an activity.
    val sent = shadowOf(app).broadcastIntents.last()
    assertEquals(CallActionReceiver::class.java.name, sent.component!!.className)
    assertEquals("c12", sent.getStringExtra("exg_call_id"))
    assertTrue(declining.isFinishing)
  }

  @Test
  fun declineTellsTheCallsServerAboutTheStoredCallOnly() {
    // Reading server.address starts the lazy server and installs the https routing before any
    // request is made.
    server.address
    val stored = IncomingCall("c13", "u13", "Ana", false, "sig13", "ro")
    CallNotifier.show(app, stored)
    // A decline for a different call id clears the ringing notification, but records nothing and
    // sends no request.
    app.sendBroadcast(Intent(app, CallActionReceiver::class.java).putExtra("exg_call_id", "c99"))
    main.idle()
    assertNull(notifications.getNotification(7701))
    assertNull(CallStore.takePending(app))
    // 300 ms with nothing queued is taken to mean that no request was sent; the real request below
    // is given 5 seconds.
    assertNull(requests.poll(300, TimeUnit.MILLISECONDS))

    CallNotifier.show(app, stored)
    app.sendBroadcast(Intent(app, CallActionReceiver::class.java).putExtra("exg_call_id", "c13"))
    main.idle()
    val request = requests.poll(5, TimeUnit.SECONDS)!!
    // The first part joins the method, path and content type, as the server handler records them.
    assertEquals("POST /api/public/calls/decline application/json", request.first)
    val body = JSONObject(request.second)
    assertEquals("c13", body.getString("call"))
    assertEquals("u13", body.getString("user"))
    assertEquals("sig13", body.getString("sig"))
    assertNull(notifications.getNotification(7701))
    // Only a decline that matches the stored call is recorded as pending, paired with its call id.
    assertEquals("decline" to "c13", CallStore.takePending(app))
  }

  companion object {
    /** What the calls server received: method, path and content type, then the body. */
    val requests = LinkedBlockingQueue<Pair<String, String>>()

    /** Plays the calls server on this machine: https://calls.example is routed here. */
    val server: HttpServer by lazy {
      // Port 0 lets the system pick a free port on the loopback address; the port actually used is
      // read back from server.address.
      val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
      server.createContext("/") { exchange ->
        val body = exchange.requestBody.readBytes().decodeToString()
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Content-Type")}" to body)
        // Status 204 with length -1 sends no response body.
        exchange.sendResponseHeaders(204, -1)
        exchange.close()
      }
      server.start()
      val local = server.address
      // The JVM lets this factory be set only once and throws on a second call, so it sits in a
      // lazy companion value that runs once for the whole test run.
      URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") null
        else object : URLStreamHandler() {
          /**
           * url.file keeps the path and query, while the protocol, host and port are swapped, so
           * an https URL reaches the local server over plain http.
           */
          override fun openConnection(url: URL) =
            URL("http", local.hostString, local.port, url.file).openConnection()
        }
      }
      server
    }
  }
}
