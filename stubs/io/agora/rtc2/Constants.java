/*
 * Stand-in for the Agora RTC SDK (see README): the constants that the app uses. The SDK itself
 * can't run here (Android-only native libraries, cloud media servers).
 */
package io.agora.rtc2;

public class Constants {
  public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
  public static final int CLIENT_ROLE_BROADCASTER = 1;
  public static final int AUDIO_PROFILE_SPEECH_STANDARD = 1;
  public static final int AUDIO_SCENARIO_CHATROOM = 5;

  public static final int REMOTE_AUDIO_STATE_DECODING = 2;
  public static final int REMOTE_VIDEO_STATE_STOPPED = 0;
  public static final int REMOTE_VIDEO_STATE_DECODING = 2;

  public static final int USER_OFFLINE_QUIT = 0;

  public static final int CONNECTION_STATE_CONNECTED = 3;
  public static final int CONNECTION_STATE_RECONNECTING = 4;
  public static final int CONNECTION_STATE_FAILED = 5;

  public static final int RENDER_MODE_HIDDEN = 1;
  public static final int RENDER_MODE_FIT = 2;
}
