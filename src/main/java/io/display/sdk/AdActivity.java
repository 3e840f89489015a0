/*
 * Looks up the BaseAd registered for the Intent's placement and lets it build the screen through
 * show(this). It closes at once when no ad is registered or when showing throws. It offers setters
 * for the progress bar, the ad content and the orientation. The progress bar exists before the ad
 * shows, because the setContentView override adds it on top of whatever view the ad sets. The
 * AdContent handed in is kept only so that onPause can pause its video.
 */
package io.display.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import io.display.sdk.ad.BaseAd;
import io.display.sdk.ad.components.templates.AdContent;

/**
 * Shows the ad registered under the placement that the Intent's string extra "placement" names.
 */
public class AdActivity extends Activity {

    private ProgressBar progress;
    private AdContent adContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, which show(this) below may do, because
        // requestWindowFeature is refused after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before the ad shows so that the setContentView override always has a bar to add.
        progress = new ProgressBar(this);

        // An unknown placement, or one whose ad has been released, yields null, and the activity
        // closes without showing anything.
        BaseAd ad = BaseAd.getAd(getIntent().getStringExtra("placement"));
        if (ad == null) {
            finish();
            return;
        }

        try {
            ad.show(this);
        } catch (DioSdkException e) {
            Log.e("io.display.sdk.ads", "Could not show the ad", e);
            finish();
        }
    }

    /**
     * Keeps the progress indicator above the ad.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Added after the ad's view so it draws on top of it, centred in the content frame.
        addContentView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAdContent(AdContent adContent) {
        this.adContent = adContent;
    }

    public void setOrientation(String orientation) {
        // Any other value, null included, leaves the requested orientation as it was.
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null until setAdContent is called, so an ad that never hands in content pauses nothing
        // here.
        if (adContent != null) {
            adContent.pauseVideo();
        }
    }
}
