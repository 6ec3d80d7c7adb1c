/*
 * Hosts the Capacitor WebView app and adds native pieces around it. On Android O and later it
 * creates two high-importance notification channels, one for messages and one for calls, each with
 * its own sound from a raw resource. It registers four plugins before the bridge starts, then
 * fixes the WebView zoom. File-chooser requests that accept both images and videos go to the
 * system media picker, whose result galleryLauncher hands to the one pending galleryCallback.
 * Intents at creation and through onNewIntent may load an allowed https link into the WebView.
 */
package app.weltalia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.weltalia.android.account.DeviceAccountPlugin;
import app.weltalia.android.booster.SensyBoosterPlugin;
import app.weltalia.android.calls.NativeCallsPlugin;
import app.weltalia.android.sensi.PhoneInfoPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
  /** True while the activity is between onResume and onPause. */
  public static volatile boolean inForeground = false;

  private ActivityResultLauncher<Intent> galleryLauncher;
  /**
   * WebView callback for the open media pick; at most one is held, and it is answered with null
   * whenever it is replaced or the activity is destroyed.
   */
  private ValueCallback<Uri[]> galleryCallback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String packageName = getPackageName();

      // Messages and interaction requests.
      NotificationChannel messageChannel = new NotificationChannel(
          "weltalia_alerts_v3",
          "EX GAMING",
          NotificationManager.IMPORTANCE_HIGH
      );
      messageChannel.enableVibration(true);
      // Off/on durations in milliseconds: no delay, 250 ms buzz, 150 ms pause, 250 ms buzz.
      messageChannel.setVibrationPattern(new long[] { 0, 250, 150, 250 });
      messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      AudioAttributes messageSound = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();
      // Resolves to the raw resource weltalia_notification packaged in this app.
      Uri messageUri = Uri.parse("android.resource://" + packageName + "/raw/weltalia_notification");
      messageChannel.setSound(messageUri, messageSound);
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) manager.createNotificationChannel(messageChannel);

      // Incoming calls use a dedicated ringer channel.
      NotificationChannel callChannel = new NotificationChannel(
          "weltalia_calls_v1",
          "EX GAMING Calls",
          NotificationManager.IMPORTANCE_HIGH
      );
      callChannel.enableVibration(true);
      callChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      AudioAttributes callSound = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .build();
      Uri callUri = Uri.parse("android.resource://" + packageName + "/raw/weltalia_call");
      callChannel.setSound(callUri, callSound);
      if (manager != null) {
        manager.createNotificationChannel(callChannel);
      }
    }

    // Result launchers must be registered before the activity reaches STARTED, so this runs in
    // onCreate ahead of everything else.
    galleryLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          if (galleryCallback == null) return;
          Intent data = result.getData();
          // Only a successful pick carrying a data URI gives a one-element array; a cancel or an
          // empty result passes null, which tells the WebView nothing was chosen.
          Uri[] selected = result.getResultCode() == RESULT_OK && data != null && data.getData() != null
              ? new Uri[]{ data.getData() }
              : null;
          galleryCallback.onReceiveValue(selected);
          // Cleared so each callback gets exactly one answer.
          galleryCallback = null;
        }
    );

    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(NativeCallsPlugin.class);
    registerPlugin(PhoneInfoPlugin.class);
    registerPlugin(SensyBoosterPlugin.class);
    registerPlugin(DeviceAccountPlugin.class);
    super.onCreate(savedInstanceState);

    // bridge and its WebView exist only after super.onCreate.
    WebSettings settings = this.bridge.getWebView().getSettings();
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    // Pins text zoom at 100 so system font scaling does not resize page text.
    settings.setTextZoom(100);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);

    this.bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(this.bridge) {
      @Override
      public boolean onShowFileChooser(
          WebView webView,
          ValueCallback<Uri[]> filePathCallback,
          FileChooserParams fileChooserParams
      ) {
        String accepted = String.join(",", fileChooserParams.getAcceptTypes());
        if (!accepted.contains("image/") || !accepted.contains("video/")) {
          return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        // An earlier pending pick gets null first so its page is not left waiting.
        if (galleryCallback != null) galleryCallback.onReceiveValue(null);
        galleryCallback = filePathCallback;

        Intent intent;
        // API 33 and later use the system photo picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
          intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("*/*");
          intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        }
        try {
          galleryLauncher.launch(intent);
          return true;
        } catch (ActivityNotFoundException error) {
          // No app handled the intent, so the callback is dropped here and the default chooser
          // answers it instead.
          galleryCallback = null;
          return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
      }
    });

    // Handles a link that started the activity.
    openMusicLink(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent returning the newest intent.
    setIntent(intent);
    openMusicLink(intent);
  }

  private void openMusicLink(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    // Only https links on host weltalia.app with no user info pass.
    if (uri == null || !"https".equals(uri.getScheme()) || !"weltalia.app".equals(uri.getHost()) || uri.getUserInfo() != null) return;
    String path = uri.getPath();
    // Accepts "/muzica" or "/piesa/" plus exactly 11 letters, digits, "_" or "-"; "/piesa/abc" is
    // rejected.
    if (path == null || !(path.equals("/muzica") || path.matches("/piesa/[A-Za-z0-9_-]{11}"))) return;
    // post queues the load on the WebView's thread; nothing loads if the bridge is not yet built.
    if (bridge != null) bridge.getWebView().post(() -> bridge.getWebView().loadUrl(uri.toString()));
  }

  @Override public void onResume() { super.onResume(); inForeground = true; }
  @Override public void onPause() { inForeground = false; super.onPause(); }

  @Override
  public void onDestroy() {
    // Answers any pick still open with null before the activity goes away.
    if (galleryCallback != null) {
      galleryCallback.onReceiveValue(null);
      galleryCallback = null;
    }
    super.onDestroy();
  }
}
