/*
 * Holds the one active voice or video call. prepare stores the join parameters, start builds the
 * RTC engine from them and joins the channel, and leave tears it down and resets every field.
 * Engine callbacks are posted to the main looper, so the joined, remote and connected flags change
 * only on the main thread. The call counts as connected only when the local join has succeeded and
 * a remote user is seen; bridge and screen then each get onConnected once.
 */
package app.weltalia.android.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig

// EX GAMING - singleton-ul apelului Agora.
object CallEngine
{
  // Parametrii primiti prin "prepare".
  var request: JoinRequest? = null
    private set

  // Non-null from start until leave, so start returns the existing engine instead of creating and
  // joining a second one.
  var engine: RtcEngine? = null
    private set

  // Bridge-ul plugin-ului: primeste evenimentele cat timp app-ul e deschis.
  var bridge: CallEvents? = null

  // Bridge-ul activitatii de apel: cand ruleaza, el face UI-ul.
  var screen: CallEvents? = null

  // Set to true once per call by check and reset only by leave.
  var connected = false
    private set

  // Wall-clock milliseconds at the moment connected became true, and 0 while not connected.
  var connectedAt = 0L
    private set

  // The two conditions check waits for, written only inside main-looper posts.
  private var joined = false
  private var remote = false
  private val main = Handler(Looper.getMainLooper())

  fun prepare(r: JoinRequest)
  {
    request = r
  }

  @Throws(Exception::class)
  fun start(context: Context): RtcEngine
  {
    engine?.let { return it }
    // Throws if prepare was never called or if leave has already cleared the request;
    // RtcEngine.create can also throw, hence the declared Exception.
    val r = request ?: throw IllegalStateException("No call")
    val config = RtcEngineConfig()
    // The application context keeps the engine from holding a reference to an activity.
    config.mContext = context.applicationContext
    config.mAppId = r.appId
    config.mChannelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
    config.mEventHandler = handler
    val e = RtcEngine.create(config)
    engine = e
    e.enableAudio()
    e.setAudioProfile(
      Constants.AUDIO_PROFILE_SPEECH_STANDARD,
      Constants.AUDIO_SCENARIO_CHATROOM
    )
    // Video calls start on the loudspeaker and audio-only calls on the earpiece.
    if (r.video)
    {
      e.enableVideo()
      // Apelul video porneste pe difuzor.
      e.setEnableSpeakerphone(true)
    } else
    {
      // Apelul audio porneste in casca.
      e.setDefaultAudioRoutetoSpeakerphone(false)
    }
    val options = ChannelMediaOptions()
    options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
    options.channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
    options.publishMicrophoneTrack = true
    // The camera is published only for video calls, but remote video is still subscribed in every
    // call.
    options.publishCameraTrack = r.video
    options.autoSubscribeAudio = true
    options.autoSubscribeVideo = true
    // Joining is asynchronous, and success arrives later through onJoinChannelSuccess.
    e.joinChannel(r.token, r.channel, r.uid, options)
    return e
  }

  fun renew(token: String)
  {
    // Does nothing when no engine is running.
    engine?.renewToken(token)
  }

  fun leave(notify: Boolean)
  {
    val e = engine
    // State is cleared before the engine calls, so a leave triggered again from a callback finds
    // engine null and skips the teardown.
    engine = null
    request = null
    joined = false
    remote = false
    connected = false
    connectedAt = 0L
    if (e != null)
    {
      try {
        e.stopPreview()
        e.leaveChannel()
      } catch (_: Exception) {
      }
      // Destroy is queued on the main looper, and it still runs when stopPreview or leaveChannel
      // throw because their exceptions are swallowed; a call started before then keeps the engine.
      main.post { if (engine == null) RtcEngine.destroy() }
    }
    // notify only controls the bridge; screen always gets onEnded.
    if (notify) bridge?.onEnded()
    screen?.onEnded()
  }

  private fun check()
  {
    // For example, join success followed by a remote user joining makes the second call flip
    // connected; later calls do nothing because connected is already true.
    if (joined && remote && !connected)
    {
      connected = true
      connectedAt = System.currentTimeMillis()
      bridge?.onConnected()
      screen?.onConnected()
    }
  }

  private val handler = object : IRtcEngineEventHandler()
  {
    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int)
    {
      main.post { joined = true; check() }
    }

    override fun onUserJoined(uid: Int, elapsed: Int)
    {
      main.post { remote = true; check() }
    }

    override fun onRemoteAudioStateChanged(
      uid: Int, state: Int, reason: Int, elapsed: Int
    )
    {
      // Decoded remote audio counts as remote presence, the same as onUserJoined.
      if (state == Constants.REMOTE_AUDIO_STATE_DECODING)
        main.post { remote = true; check() }
    }

    override fun onRemoteVideoStateChanged(
      uid: Int, state: Int, reason: Int, elapsed: Int
    )
    {
      // Only decoding and stopped change the remote view, and the screen is the only listener
      // told.
      main.post {
        if (state == Constants.REMOTE_VIDEO_STATE_DECODING)
          screen?.onRemoteVideo(uid, true)
        if (state == Constants.REMOTE_VIDEO_STATE_STOPPED)
          screen?.onRemoteVideo(uid, false)
      }
    }

    override fun onUserOffline(uid: Int, reason: Int)
    {
      main.post {
        // A remote user who quits ends the call; any other reason marks the remote user absent and
        // shows reconnecting.
        if (reason == Constants.USER_OFFLINE_QUIT) leave(true)
        else { remote = false; screen?.onStatus(true) }
      }
    }

    override fun onConnectionStateChanged(state: Int, reason: Int)
    {
      main.post {
        when (state)
        {
          Constants.CONNECTION_STATE_CONNECTED ->
            screen?.onStatus(false)
          Constants.CONNECTION_STATE_RECONNECTING ->
            screen?.onStatus(true)
          // A failed connection ends the call; other states are ignored.
          Constants.CONNECTION_STATE_FAILED ->
            leave(true)
        }
      }
    }

    override fun onTokenPrivilegeWillExpire(token: String?)
    {
      main.post { bridge?.onTokenWillExpire() }
    }

    override fun onRequestToken()
    {
      // A token that is about to expire and a token that is already needed both reach the bridge
      // as the same event.
      main.post { bridge?.onTokenWillExpire() }
    }
  }
}
