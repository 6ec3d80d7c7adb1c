/*
 * Stand-in for the Agora RTC SDK (see README). The SDK can't run here, so this engine does the
 * media server's part in process: channels are held in memory, and joining, leaving and the
 * camera's state are reported to the other members of the channel through their event handlers.
 * What the app sets on an engine is kept in public fields, where a run can read it. Each create
 * gives a new engine, so a second participant can join the same channel.
 */
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
  private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
  private static final List<RtcEngine> engines = new ArrayList<>();

  public final RtcEngineConfig config;
  public String channel;
  public String token;
  public int uid;
  public boolean audioEnabled;
  public boolean videoEnabled;
  public boolean localVideoEnabled = true;
  public boolean audioMuted;
  public boolean videoMuted;
  public boolean publishCamera;
  public boolean speakerphone;
  public boolean previewing;
  public boolean frontCamera = true;
  public boolean destroyed;
  public int audioProfile;
  public VideoCanvas localCanvas;
  public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();

  private RtcEngine(RtcEngineConfig config) {
    this.config = config;
  }

  public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
    if (config.mAppId == null || config.mAppId.isEmpty()) throw new Exception("Invalid app id");
    RtcEngine engine = new RtcEngine(config);
    engines.add(engine);
    return engine;
  }

  /**
   * Releases the app's engine, as the SDK keeps one per app: every engine made with a context goes,
   * leaving its channel first. Engines made without one stand for the other devices of a call.
   */
  public static synchronized void destroy() {
    for (RtcEngine engine : new ArrayList<>(engines)) {
      if (engine.config.mContext != null) {
        engine.leaveChannel();
        engine.destroyed = true;
        engines.remove(engine);
      }
    }
  }

  /** The members of a channel, in the order they joined. */
  public static synchronized List<RtcEngine> members(String channel) {
    return new ArrayList<>(channels.getOrDefault(channel, new ArrayList<>()));
  }

  public int enableAudio() { audioEnabled = true; return 0; }

  public int setAudioProfile(int profile, int scenario) { audioProfile = profile; return 0; }

  public int setEnableSpeakerphone(boolean enabled) { speakerphone = enabled; return 0; }

  public int setDefaultAudioRoutetoSpeakerphone(boolean enabled) { speakerphone = enabled; return 0; }

  public int muteLocalAudioStream(boolean muted) { audioMuted = muted; return 0; }

  public int switchCamera() { frontCamera = !frontCamera; return 0; }

  public int renewToken(String token) { this.token = token; return 0; }

  public int setupLocalVideo(VideoCanvas canvas) { localCanvas = canvas; return 0; }

  public int setupRemoteVideo(VideoCanvas canvas) { remoteCanvases.put(canvas.uid, canvas); return 0; }

  public int startPreview() { previewing = true; return 0; }

  public int stopPreview() { previewing = false; return 0; }

  public int enableVideo() {
    synchronized (RtcEngine.class) {
      videoEnabled = true;
      reportVideo();
      return 0;
    }
  }

  public int enableLocalVideo(boolean enabled) {
    synchronized (RtcEngine.class) {
      localVideoEnabled = enabled;
      reportVideo();
      return 0;
    }
  }

  public int muteLocalVideoStream(boolean muted) {
    synchronized (RtcEngine.class) {
      videoMuted = muted;
      reportVideo();
      return 0;
    }
  }

  public int joinChannel(String token, String channel, int uid, ChannelMediaOptions options) {
    synchronized (RtcEngine.class) {
      if (this.channel != null || channel == null || channel.isEmpty()) return -1;
      this.token = token;
      this.channel = channel;
      this.uid = uid;
      publishCamera = Boolean.TRUE.equals(options.publishCameraTrack);
      List<RtcEngine> others = members(channel);
      channels.computeIfAbsent(channel, c -> new ArrayList<>()).add(this);
      handler().onJoinChannelSuccess(channel, uid, 0);
      for (RtcEngine other : others) {
        other.handler().onUserJoined(uid, 0);
        handler().onUserJoined(other.uid, 0);
        if (other.sendsVideo()) {
          handler().onRemoteVideoStateChanged(other.uid, Constants.REMOTE_VIDEO_STATE_DECODING, 0, 0);
        }
      }
      reportVideo();
      return 0;
    }
  }

  public int leaveChannel() {
    synchronized (RtcEngine.class) {
      if (channel == null) return -1;
      List<RtcEngine> members = channels.get(channel);
      members.remove(this);
      if (members.isEmpty()) channels.remove(channel);
      for (RtcEngine other : members) other.handler().onUserOffline(uid, Constants.USER_OFFLINE_QUIT);
      channel = null;
      reportedVideo = false;
      return 0;
    }
  }

  private boolean sendsVideo() {
    return videoEnabled && localVideoEnabled && publishCamera && !videoMuted;
  }

  private boolean reportedVideo;

  /**
   * Tells the rest of the channel when this engine's camera starts or stops reaching them.
   * Callers hold the class lock, like every change to the channels.
   */
  private void reportVideo() {
    if (channel == null || sendsVideo() == reportedVideo) return;
    reportedVideo = sendsVideo();
    int state = reportedVideo ? Constants.REMOTE_VIDEO_STATE_DECODING : Constants.REMOTE_VIDEO_STATE_STOPPED;
    for (RtcEngine other : members(channel)) {
      if (other != this) other.handler().onRemoteVideoStateChanged(uid, state, 0, 0);
    }
  }

  private IRtcEngineEventHandler handler() {
    return config.mEventHandler;
  }
}
