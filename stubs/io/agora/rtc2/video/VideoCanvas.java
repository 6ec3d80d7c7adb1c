/* Stand-in for the Agora RTC SDK (see README): a view that shows one user's video. */
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
  public View view;
  public int renderMode;
  public int uid;

  public VideoCanvas(View view, int renderMode, int uid) {
    this.view = view;
    this.renderMode = renderMode;
    this.uid = uid;
  }
}
