/* Stand-in for the Agora RTC SDK (see README): what an engine is created with. */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
  public Context mContext;
  public String mAppId;
  public int mChannelProfile;
  public IRtcEngineEventHandler mEventHandler;
}
