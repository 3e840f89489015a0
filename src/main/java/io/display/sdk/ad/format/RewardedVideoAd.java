/*
 * Plays a rewarded video ad in landscape inside the hosting AdActivity and grants the reward when
 * the video completes or is skipped. Creatives are parsed in load(), and only for adType "in_app"
 * or "in_app_horizontal", which also choose the vertical or horizontal RewardedContent template.
 * load() then fetches carousel images, icons and the video, each counted against expectAssets.
 * show() needs readiness and a video: it builds an AdLayout whose close button stays hidden until
 * the reward is granted, and hands the template the local asset URIs. A video error falls back to
 * the end card when carousel images exist, otherwise to the fallback ad or to finishing the
 * activity.
 */
package io.display.sdk.ad.format;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import io.display.sdk.Analytics;
import io.display.sdk.AdActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ad.BaseAd;
import io.display.sdk.ad.components.AdLayout;
import io.display.sdk.ad.components.ImageAsset;
import io.display.sdk.ad.components.VideoPlayer;
import io.display.sdk.ad.components.templates.AdContent;
import io.display.sdk.ad.components.templates.RewardedContent;
import io.display.sdk.ad.media.VideoAsset;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoAd extends BaseAd implements FullscreenAd {

    protected VideoAsset videoAsset;
    protected ArrayList<ImageAsset> carouselItems = new ArrayList<>();
    /**
     * The icons are created up front so prepareContent can read their URIs whether or not the icon
     * keys exist.
     */
    protected ImageAsset smallIcon = new ImageAsset();
    protected ImageAsset largeIcon = new ImageAsset();
    protected VideoPlayer videoPlayer;
    protected RewardedContent rewardedContent;
    protected AdLayout layout;

    /**
     * Set only when rewardJson is non-null in setupTemplate; otherwise the completion event is
     * logged with null.
     */
    private RewardInfo reward;
    private double videoDuration;
    private boolean hasVideo;
    /**
     * Comes from the first carousel image and is passed to the template, while the activity itself
     * is forced to landscape by getOrientation.
     */
    private String orientation;

    public RewardedVideoAd(String identifier, JSONObject data, JSONObject settings) {
        super(identifier, data, settings);
    }

    /**
     * Same event as the interstitial error report, but tagged "rewardedVideo"; a url starting with
     * "/" adds the local file's readability, size and modification time.
     */
    private void reportVideoError(int errorCode, int sdkCode, String url) {
        JSONObject event = new JSONObject();
        try {
            event.put("placement", placementId);
            event.put("demand", "house");
            event.put("rewardedVideo", true);

            // local file: attach file details
            if(url.startsWith("/")) {
                File file = new File(url);
                event.put("readable", file.canRead());
                event.put("size", file.length());
                event.put("ctime", file.lastModified());
            }


        } catch (JSONException e) {

        }
        Analytics.getInstance().logEvent("video error no." + errorCode + "-" + sdkCode + " when loading url " + url, "", event);
    }

    /**
     * Must be called after parsing, since it depends on carouselItems and hasVideo. Example: 2
     * carousel images, both icons and a video give 5.
     */
    private int countAssets() {
        int count = carouselItems.size();

        if (data.has("icon100")) {
            count++;
        }

        if (data.has("icon200")) {
            count++;
        }

        if (hasVideo) {
            count++;
        }

        return count;
    }

    /**
     * Only locally cached images are accepted; a null or http-scheme URI finishes the activity,
     * and show() stops when it sees isFinishing.
     */
    private void prepareContent() {
        ArrayList<Uri> imageUris = new ArrayList<Uri>(carouselItems.size());
        for (ImageAsset image : carouselItems) {
            Uri source = image.getUri();

            if (source == null) {
                activity.finish();
                return;
            }

            if (source.getScheme() != null && source.getScheme().contains("http")) {
                Log.d("io.display.sdk.ads", "RewardedVideo is not yet ready in placement " + placementId);

                activity.finish();

                return;
            }

            imageUris.add(source);
        }
        rewardedContent.setImages(imageUris);

        if (data.has("icon200")) {
            rewardedContent.setIcon(largeIcon.getUri());
        } else {
            rewardedContent.setIcon(smallIcon.getUri());
        }

        rewardedContent.setAppName(data.optString("appName"));
        rewardedContent.setRating((float) data.optDouble("rating"));
        rewardedContent.setCallToAction(data.optString("callToAction"));

        // videoAsset is non-null here because show() returns early unless hasVideo is true.
        rewardedContent.setVideoUri(videoAsset.getUri());
    }

    @Override
    public String getOrientation() {
        return "landscape";
    }

    private void setupSkipControls() {
        videoPlayer = rewardedContent.getVideoPlayer();
        if (videoPlayer != null) {
            int skippableIn = data.optInt("skippableIn", 0);
            // Skipping needs skippableIn above 0 and below the duration: 5 against 30 allows a
            // skip after 5, while 0 or 30 against 30 does not.
            if (skippableIn > 0 && skippableIn < videoDuration) {
                videoPlayer.setOption("skippable", true);
                videoPlayer.setOption("skipAfter", skippableIn);
            }
            videoPlayer.setOption("showTimer", true);
            videoPlayer.setOption("soundControl", true);
            videoPlayer.setOption("continuous", true);
            videoPlayer.setAutoPlay(false);

            // Both completion and skip call grantReward, so skipping still earns the reward.
            videoPlayer.setCompletionListener(new VideoPlayer.CompletionListener() {
                @Override
                public void onComplete() {
                    grantReward();
                }
            });

            videoPlayer.setSkipListener(new VideoPlayer.SkipListener() {
                @Override
                public void onSkip() {
                    grantReward();
                    sendSkipBeacon();
                }
            });

            videoPlayer.setVideoErrorListener(new VideoPlayer.VideoErrorListener() {
                @Override
                public void onError(int errorCode, int sdkCode, String url) {
                    reportVideoError(errorCode, sdkCode, url);
                    // With carousel images the end card replaces the failed video; without them
                    // the fallback ad is shown, or the activity finishes when there is none.
                    if(hasCarouselItems()) {
                        if (activity != null) {
                            activity.setProgressVisible(true);
                        }
                        rewardedContent.showEndCard();
                    }
                    else {
                        if (fallback != null) {
                            fallback.show();
                            // Returning here keeps the activity open for the fallback ad.
                            return;
                        }
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Shows the progress indicator, reveals the close button hidden in show(), and logs completion
     * with the reward; layout is set in show() before any player listener can fire.
     */
    private void grantReward() {
        if (activity != null) {
            activity.setProgressVisible(true);
        }
        if(layout.getCloseButton() != null) {
            layout.getCloseButton().setVisibility(View.VISIBLE);
        }
        Analytics.getInstance().logEvent("onRewardedVideoCompleted", placementId, reward);
    }

    /**
     * Decides whether a video error can fall back to the end card.
     */
    private boolean hasCarouselItems() {
        return carouselItems.size() > 0;
    }

    private void sendSkipBeacon() {
        Log.d("io.display.sdk.ads", "Calling skip beacon for ad in placement " + placementId);

        // No beacon is sent when "skipBeacon" is missing or empty.
        String skipBeacon = data.optString("skipBeacon");
        if (!skipBeacon.isEmpty()) {
            sendBeacon(skipBeacon);
        }
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void load() throws DioSdkException {
        // Parsing happens only for adType "in_app" and "in_app_horizontal". Any other type leaves
        // hasVideo false, and show() then finishes at once.
        if((adType.equals("in_app") || adType.equals("in_app_horizontal")) && data.has("creatives")) {
            // Handle video
            JSONObject creatives = data.optJSONObject("creatives");
            if (creatives.has("video")) {
                // hasVideo is set only inside this branch, so any other adType leaves it false and
                // show() finishes at once.
                hasVideo = true;
                JSONArray videos = creatives.optJSONArray("video");
                JSONObject videoData = videos.optJSONObject(0);
                // Only the first element of the "video" array is used.
                videoAsset = new VideoAsset(videoData.optString("creativeUrl"));
                videoDuration = videoData.optDouble("duration", 0);
            }

            // Handle carousel items
            if (creatives.has("carousel")) {
                JSONArray carousel = creatives.optJSONArray("carousel");

                for (int i = 0; i < carousel.length(); i++) {
                    JSONObject imageData = carousel.optJSONObject(i);
                    ImageAsset imageAsset = new ImageAsset();
                    imageAsset.setUrl(imageData.optString("creativeUrl"));

                    if (orientation == null) {
                        int width = imageData.optInt("width");
                        int height = imageData.optInt("height");
                        // Wider than tall gives landscape; equal sides or missing sizes (read as
                        // 0) give portrait.
                        orientation = width > height ? "landscape" : "portrait";
                    }

                    carouselItems.add(imageAsset);
                }
            }
        }

        // The total is declared before any asset starts loading, so every callback counts against
        // the full number.
        expectAssets(countAssets());

        for (ImageAsset image : carouselItems) {
            image.setLoadedListener(new ImageAsset.LoadedListener() {
                @Override
                public void onLoaded() {
                    assetLoaded();
                }
            });

            image.setFailedListener(new ImageAsset.FailedListener() {
                @Override
                public void onFailed() {
                    assetFailed();
                }
            });

            image.load();
        }

        // small icon
        if (data.has("icon100")) {
            String icon = data.optString("icon100");
            if (!icon.isEmpty() && !icon.contains("http:") && !icon.contains("https:")) {
                icon = "http:" + icon;
            }
            smallIcon.setUrl(icon);

            smallIcon.setLoadedListener(new ImageAsset.LoadedListener() {
                @Override
                public void onLoaded() {
                    assetLoaded();
                }
            });

            smallIcon.setFailedListener(new ImageAsset.FailedListener() {
                @Override
                public void onFailed() {
                    assetFailed();
                }
            });

            smallIcon.load();
        }


        // large icon
        if (data.has("icon200")) {
            String icon = data.optString("icon200");
            // Same URL rule as for the small icon.
            if (!icon.isEmpty() && !icon.contains("http:") && !icon.contains("https:")) {
                icon = "http:" + icon;
            }
            largeIcon.setUrl(icon);

            largeIcon.setLoadedListener(new ImageAsset.LoadedListener() {
                @Override
                public void onLoaded() {
                    assetLoaded();
                }
            });

            largeIcon.setFailedListener(new ImageAsset.FailedListener() {
                @Override
                public void onFailed() {
                    assetFailed();
                }
            });

            largeIcon.load();
        }


        // video
        if (hasVideo) {
            // The video's outcomes feed the same counters as the images.
            videoAsset.setPlaybackListener(new VideoAsset.PlaybackListener() {
                @Override
                public void onFailed() {
                    assetFailed();
                }

                @Override
                public void onLoaded() {
                    assetLoaded();
                }
            });

            videoAsset.load();
        }
    }

    @Override
    public void show(Context context) throws DioSdkException {
        // The context must be an AdActivity; any other context makes this cast throw.
        activity = (AdActivity) context;
        contextRef = new WeakReference<>(context);

        // Without a parsed video there is nothing to reward, so the activity finishes even when
        // loading succeeded.
        if (!isReady() || !hasVideo) {
            Log.d("io.display.sdk.ads", "RewardedVideo is not yet ready in placement " + placementId);

            activity.finish();

            return;
        }

        activity.setOrientation(getOrientation());

        layout = new AdLayout(context);

        // Setup layout options
        layout.set("closeButton", true);
        // No close button delay is set; the close button is hidden after layout.show() instead and
        // revealed by grantReward.
        layout.set("rotate", false);
        layout.set("margins", 0);

        // Track impressions
        layout.setImpressionListener(new AdLayout.ImpressionListener() {
            @Override
            public void onImpression() {
                impressionTime = System.currentTimeMillis();

                trackImpression();
            }
        });

        // Handle click on close button
        layout.setCloseListener(new AdLayout.CloseListener() {
            @Override
            public void onClose() {
                activity.finish();
            }
        });

        // setupTemplate can finish the activity through prepareContent, so the check below stops
        // show() before any view is attached.
        setupTemplate();

        if (activity.isFinishing()) {
            return;
        }

        // Always called here, because hasVideo was checked at the top of show().
        setupSkipControls();

        layout.setContent(rewardedContent.getContentView());
        layout.getRootView().setBackgroundColor(rewardedContent.getBackgroundColor());
        layout.show();

        if(layout.getCloseButton() != null) {
            // Hidden after show() so the user cannot close the ad before the reward is granted.
            layout.getCloseButton().setVisibility(View.INVISIBLE);
        }

        // Shown again by grantReward and by the video error path when it switches to the end card.
        activity.setProgressVisible(false);

        activity.setAdContent(rewardedContent);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        activity.setContentView(layout.getRootView());
        rewardedContent.setVideoDuration(videoDuration);
    }

    @Override
    public void release() {
        videoPlayer = null;
        rewardedContent = null;

        super.release();
    }

    @Override
    protected void trackImpression() {
        Log.d("io.display.sdk.ads", "Calling impression beacon for ad in placement " + placementId);

        String beacon = data.optString("impressionBeacon");
        if (!beacon.isEmpty()) {
            sendBeacon(beacon);
        }

        Analytics.getInstance().logEvent("onAdShown", getAnalyticsData());
    }

    protected void setupTemplate() {
        // There is no default case: show() only reaches here with hasVideo true, which load() sets
        // only for these two adTypes.
        switch (adType) {
            case "in_app":
                rewardedContent = new RewardedContent(activity, "vertical", orientation);

                break;
            case "in_app_horizontal":
                rewardedContent = new RewardedContent(activity, "horizontal", orientation);

                break;
        }

        // Missing fields fall back to "" and 0 through optString and optInt.
        if(rewardJson != null) {
            String rewardName = rewardJson.optString("rewardName");
            int rewardAmount = rewardJson.optInt("rewardAmount");

            rewardedContent.setRewardName(rewardName);
            rewardedContent.setRewardAmount(rewardAmount);

            reward = new RewardInfo(rewardName, rewardAmount);
        }

        prepareContent();

        // Clicks open the click URL without pausing the video.
        rewardedContent.setClickListener(new AdContent.ClickListener() {
            @Override
            public void onClick() {
                handleClick();
            }
        });
    }

    @Override
    protected void handleClick() {
        try {
            // getString throws when "clickUrl" is missing; the catch prints it and nothing opens,
            // and it also catches anything thrown by openUrl.
            String url = data.getString("clickUrl");

            openUrl(url);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Name and amount pair logged with the completion event; toString puts the amount first, e.g.
     * 50 and "coins" give "50 coins".
     */
    public class RewardInfo {
        private String rewardName;
        private int rewardAmount;

        public RewardInfo(String rewardName, int rewardAmount) {
            this.rewardName = rewardName;
            this.rewardAmount = rewardAmount;
        }

        @Override
        public String toString() {
            return rewardAmount + " " + rewardName;
        }
    }
}
