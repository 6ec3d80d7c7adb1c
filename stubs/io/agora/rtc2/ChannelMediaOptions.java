/* Stand-in for the Agora RTC SDK (see README): how an engine joins a channel. */
package io.agora.rtc2;

public class ChannelMediaOptions {
  public Integer clientRoleType;
  public Integer channelProfile;
  public Boolean publishMicrophoneTrack;
  public Boolean publishCameraTrack;
  public Boolean autoSubscribeAudio;
  public Boolean autoSubscribeVideo;
}
