/*
 * Fetches an ad's icons, creative image and video ahead of time without ever displaying them,
 * since show() does nothing. The constructor creates an asset object only for each URL field that
 * is non-empty. loadAssets gives each one a normalized URL and routes its callbacks to one shared
 * LoadCounter, and load() then starts them and counts how many are pending. The counter treats
 * success and failure alike and, once every started asset has reported, marks the ad loaded and
 * calls notifyLoaded.
 */
package io.display.sdk.ad.format;

import android.content.Context;

import io.display.sdk.Analytics;
import io.display.sdk.DioSdkException;
import io.display.sdk.ad.BaseAd;
import io.display.sdk.ad.components.ImageAsset;
import io.display.sdk.ad.media.VideoAsset;

import org.json.JSONObject;

public class PreloadAd extends BaseAd {

    private ImageAsset smallIcon;
    private ImageAsset largeIcon;
    private ImageAsset creative;
    private VideoAsset video;

    /**
     * Shared between load(), which resets them, and LoadCounter, which advances them as assets
     * report.
     */
    private boolean loaded;
    private int completedCount;
    private int expectedCount;


    public PreloadAd(String identifier, JSONObject data, JSONObject settings) {
        super(identifier, data, settings);

        // Fields whose URL is empty or missing stay null and are skipped in every later step.
        if (!data.optString("icon100").isEmpty()) {
            this.smallIcon = new ImageAsset();
        }

        if (!data.optString("icon200").isEmpty()) {
            this.largeIcon = new ImageAsset();
        }

        if (!data.optString("creativeUrl").isEmpty()) {
            this.creative = new ImageAsset();
        }

        if (!data.optString("videoUrl").isEmpty()) {
            this.video = new VideoAsset();
        }
    }

    /**
     * The size selects the key, e.g. 100 reads "icon100". A value lacking "http:" and "https:" is
     * prefixed with "http:".
     */
    public String buildIconUrl(int size) {
        String iconUrl = data.optString("icon" + size);
        if (!iconUrl.isEmpty() && !iconUrl.contains("http:") && !iconUrl.contains("https:")) {
            iconUrl = "http:" + iconUrl;
        }

        return iconUrl;
    }

    public String buildCreativeUrl() {
        String creativeUrl = data.optString("creativeUrl");
        if (!creativeUrl.isEmpty() && !creativeUrl.contains("http:") && !creativeUrl.contains("https:")) {
            creativeUrl = "http:" + creativeUrl;
        }

        return creativeUrl;
    }

    private String buildVideoUrl() {
        String videoUrl = data.optString("videoUrl");
        if (!videoUrl.isEmpty() && !videoUrl.contains("http:") && !videoUrl.contains("https:")) {
            videoUrl = "http:" + videoUrl;
        }

        return videoUrl;
    }

    /**
     * Only configures URLs and listeners; nothing is fetched until load() calls each asset's
     * load().
     */
    private void loadAssets() {
        LoadCounter counter = new LoadCounter();

        if (smallIcon != null) {
            smallIcon.setUrl(buildIconUrl(100));
            smallIcon.setFailedListener(counter);
            smallIcon.setLoadedListener(counter);
        }

        if (largeIcon != null) {
            largeIcon.setUrl(buildIconUrl(200));
            largeIcon.setFailedListener(counter);
            largeIcon.setLoadedListener(counter);
        }

        if (creative != null) {
            creative.setUrl(buildCreativeUrl());
            creative.setFailedListener(counter);
            creative.setLoadedListener(counter);
        }

        if (video != null) {
            video.setUrl(buildVideoUrl());
            // The video's listener type differs from the image listeners, so this adapter forwards
            // both outcomes to the same counter.
            video.setPlaybackListener(new VideoAsset.PlaybackListener() {
                @Override
                public void onFailed() {
                    counter.onFailed();
                }

                @Override
                public void onLoaded() {
                    counter.onLoaded();
                }
            });
        }
    }

    @Override
    public void load() throws DioSdkException {
        loadAssets();

        // When Analytics reports the placement ready, the counters reset, each started asset
        // raises expectedCount, and with none started the ad is loaded at once. When it does not,
        // the ad is reported loaded at once, without fetching anything.
        if(Analytics.getInstance().isReady(placementId)) {
            loaded = false;

            completedCount = 0;
            expectedCount = 0;

            if (smallIcon != null) {
                smallIcon.load();
                expectedCount++;
            }

            if (largeIcon != null) {
                largeIcon.load();
                expectedCount++;
            }

            if (creative != null) {
                creative.load();
                expectedCount++;
            }

            if (video != null) {
                video.load();
                expectedCount++;
            }

            // When all four URL fields are empty nothing was started, so the ad counts as loaded
            // at once.
            if (expectedCount == 0) {
                loaded = true;
                notifyLoaded();
            }
        }
        else {
            notifyLoaded();
        }
    }

    @Override
    public void show(Context context) throws DioSdkException {

    }

    /**
     * One instance is shared by all assets from a single loadAssets call, so completions from all
     * of them add to the same completedCount.
     */
    private class LoadCounter implements ImageAsset.LoadedListener, ImageAsset.FailedListener {

        private void onAssetLoaded() {
            completedCount++;

            // Example: with icon100 and videoUrl set, expectedCount is 2; the icon failing and
            // then the video loading bring completedCount to 2, which triggers the notification.
            if (completedCount == expectedCount) {
                loaded = true;
                notifyLoaded();
            }
        }

        @Override
        public void onLoaded() {
            onAssetLoaded();
        }

        @Override
        public void onFailed() {
            // A failure counts as completion, so one broken asset cannot hold back the loaded
            // notification.
            onAssetLoaded();
        }
    }
}
