/* Stand-in for the Agora RTC SDK (see README): the events an engine reports; each does nothing. */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
  public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

  public void onUserJoined(int uid, int elapsed) {}

  public void onUserOffline(int uid, int reason) {}

  public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}

  public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}

  public void onConnectionStateChanged(int state, int reason) {}

  public void onTokenPrivilegeWillExpire(String token) {}

  public void onRequestToken() {}
}
