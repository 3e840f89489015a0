/*
 * Turns an ad's "creatives" JSON into an optional video and a list of carousel images when the
 * object is built. load() then fetches those images, up to two icons and the video, each counted
 * against the total passed to expectAssets. show() should follow loading: it takes the hosting
 * AdActivity, builds an AdLayout, picks a carousel or video template from the "template" field,
 * feeds it the local URIs of the fetched assets and makes the layout the activity's content.
 * Clicks, skips, video errors and impressions go to the beacon, URL-opening and analytics helpers,
 * and release() drops the player and content.
 */
package io.display.sdk.ad.format;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;

import io.display.sdk.Analytics;
import io.display.sdk.AdActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ad.BaseAd;
import io.display.sdk.ad.components.AdLayout;
import io.display.sdk.ad.components.ImageAsset;
import io.display.sdk.ad.components.VideoPlayer;
import io.display.sdk.ad.components.templates.AdContent;
import io.display.sdk.ad.components.templates.CarouselContent;
import io.display.sdk.ad.components.templates.VideoContent;
import io.display.sdk.ad.media.VideoAsset;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveAd extends BaseAd implements FullscreenAd {

    /**
     * Created only when the creatives hold a "video" entry, so every use of it is guarded by
     * hasVideo.
     */
    protected VideoAsset videoAsset;
    protected ArrayList<ImageAsset> carouselItems = new ArrayList<>();
    /**
     * Both icons are created in the constructor even when no icon key exists, so prepareContent
     * can read their URIs without null checks; a URL is set only in load(), and only when icon100
     * or icon200 is present.
     */
    protected ImageAsset smallIcon, largeIcon;
    protected VideoPlayer videoPlayer;

    protected AdContent adContent;
    protected AdLayout layout;

    /**
     * Read from the first video entry and 0 when absent; setupSkipControls compares it with
     * skippableIn to decide whether skipping is offered.
     */
    private double videoDuration;
    private boolean hasVideo;
    /**
     * Taken from the first carousel image only and stays null when there are no carousel items;
     * the templates receive it as it is.
     */
    private String orientation;

    public InteractiveAd(String identifier, JSONObject data, JSONObject settings) {
        super(identifier, data, settings);

        if (data.has("creatives")) {

            // Handle video
            JSONObject creatives = data.optJSONObject("creatives");
            // Only the first element of the "video" array is used; any further entries are
            // ignored.
            if (creatives.has("video")) {
                hasVideo = true;
                JSONArray videos = creatives.optJSONArray("video");
                JSONObject videoData = videos.optJSONObject(0);
                videoAsset = new VideoAsset(videoData.optString("creativeUrl"));
                videoDuration = videoData.optDouble("duration", 0);
            }

            // Handle carousel items
            if (creatives.has("carousel")) {
                JSONArray carousel = creatives.optJSONArray("carousel");

                // Each carousel entry becomes one ImageAsset in array order; its URL is set now,
                // but fetching waits for load().
                for (int i = 0; i < carousel.length(); i++) {
                    JSONObject imageData = carousel.optJSONObject(i);
                    ImageAsset imageAsset = new ImageAsset();
                    imageAsset.setUrl(imageData.optString("creativeUrl"));

                    if (orientation == null) {
                        int width = imageData.optInt("width");
                        int height = imageData.optInt("height");
                        // Wider than tall gives landscape, e.g. 1200x628; 628x1200 gives portrait,
                        // and so do equal sides or missing sizes, which optInt reads as 0.
                        orientation = width > height ? "landscape" : "portrait";
                    }

                    carouselItems.add(imageAsset);
                }
            }
        }

        smallIcon = new ImageAsset();
        largeIcon = new ImageAsset();
    }

    /**
     * Builds the analytics event for a playback failure; a url starting with "/" is treated as a
     * local file, and its readability, size and modification time are added. A JSONException stops
     * filling the event, but the event is still logged with what was put so far.
     */
    private void reportVideoError(int errorCode, int sdkCode, String url) {
        JSONObject event = new JSONObject();
        try {
            event.put("placement", placementId);
            event.put("demand", "house");
            event.put("interstitial", true);

            // local file: attach file details
            if(url.startsWith("/")) {
                File file = new File(url);
                event.put("readable", file.canRead());
                event.put("size", file.length());
                event.put("ctime", file.lastModified());
            }


        } catch (JSONException e) {

        }
        // The codes go into the event name itself: codes 1 and -4 with url /a.mp4 give "video
        // error no.1--4 when loading url /a.mp4".
        Analytics.getInstance().logEvent("video error no." + errorCode + "-" + sdkCode + " when loading url " + url, "", event);
    }


    /**
     * The count must match the asset loads load() starts: one per carousel item, one per icon key
     * present and one for the video. Example: 3 carousel images, icon100 only, and a video give 5.
     */
    private int countAssets() {
        // carousel items
        int count = carouselItems.size();

        // small icon
        if (data.has("icon100")) {
            count++;
        }

        // large icon
        if (data.has("icon200")) {
            count++;
        }

        // video
        if (hasVideo) {
            count++;
        }

        return count;
    }

    /**
     * Only locally cached images may be shown. A null URI, or a scheme containing "http", finishes
     * the activity and returns before any content is set, which show() detects through
     * isFinishing.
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
                Log.d("io.display.sdk.ads", "Interactive Ad is not yet ready in placement " + placementId);

                activity.finish();

                return;
            }

            imageUris.add(source);
        }
        adContent.setImages(imageUris);

        // The large icon is preferred whenever the icon200 key exists; otherwise the small icon's
        // URI is used.
        if (data.has("icon200")) {
            adContent.setIcon(largeIcon.getUri());
        } else {
            adContent.setIcon(smallIcon.getUri());
        }

        adContent.setAppName(data.optString("appName"));
        // optDouble without a default gives NaN when "rating" is missing, so the template then
        // receives NaN.
        adContent.setRating((float) data.optDouble("rating"));
        adContent.setCallToAction(data.optString("callToAction"));

        if (hasVideo) {
            adContent.setVideoUri(videoAsset.getUri());
        }
    }

    /**
     * Does nothing when the chosen template has no video player.
     */
    private void setupSkipControls() {
        videoPlayer = adContent.getVideoPlayer();
        if (videoPlayer != null) {
            int skippableIn = data.optInt("skippableIn", 0);
            // Skipping is offered only when skippableIn is positive and strictly below the
            // duration: 5 against 30 allows a skip after 5, while 30 against 30, or any value when
            // the duration is 0, does not.
            if (skippableIn > 0 && skippableIn < videoDuration) {
                videoPlayer.setOption("skippable", true);
                videoPlayer.setOption("skipAfter", skippableIn);
            }
            videoPlayer.setOption("showTimer", true);
            videoPlayer.setOption("soundControl", true);
            videoPlayer.setOption("continuous", true);
            videoPlayer.setAutoPlay(false);

            // On a playback error the video is paused and the error logged; the ad stays on
            // screen.
            videoPlayer.setVideoErrorListener(new VideoPlayer.VideoErrorListener() {
                @Override
                public void onError(int errorCode, int sdkCode, String url) {
                    adContent.pauseVideo();
                    reportVideoError(errorCode, sdkCode, url);

                }
            });

            videoPlayer.setSkipListener(new VideoPlayer.SkipListener() {
                @Override
                public void onSkip() {
                    sendSkipBeacon();
                }
            });
        }
    }

    /**
     * optString gives "" for a missing key, so no beacon is sent when "skipBeacon" is absent or
     * empty.
     */
    private void sendSkipBeacon() {
        Log.d("io.display.sdk.ads", "Calling skip beacon for ad in placement " + placementId);

        String skipBeacon = data.optString("skipBeacon");
        if (!skipBeacon.isEmpty()) {
            sendBeacon(skipBeacon);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Every asset reports back the same way: success goes to assetLoaded and failure to
     * assetFailed.
     */
    @Override
    public void load() throws DioSdkException {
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
            // The video reports both outcomes through one listener, feeding the same counters as
            // the images.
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
        // The context must be an AdActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (AdActivity) context;
        contextRef = new WeakReference<>(context);

        // An ad that is not ready closes the activity at once and shows nothing.
        if (!isReady()) {
            Log.d("io.display.sdk.ads", "Interactive Ad is not yet ready in placement " + placementId);

            activity.finish();

            return;
        }

        layout = new AdLayout(context);

        // Setup layout options
        layout.set("closeButton", true);
        layout.set("closeButtonDelay", 5000);
        layout.set("rotate", false);
        layout.set("margins", 0);

        // Track impressions
        layout.setImpressionListener(new AdLayout.ImpressionListener() {
            @Override
            public void onImpression() {
                // The impression time is stamped before the beacon and analytics call.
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

        layout.setContentListener(new AdLayout.ContentListener() {
            @Override
            public void onContentReady() {
                if (activity != null) {
                    activity.setProgressVisible(false);
                }
            }
        });

        // setupTemplate can finish the activity, on an unknown template or through prepareContent,
        // so the check below stops show() before any view is attached.
        setupTemplate();

        if (activity.isFinishing()) {
            return;
        }

        // Skip controls and the video error listener exist only for video ads; carousel-only ads
        // get none.
        if (hasVideo) {
            setupSkipControls();
        }


        // The template's view becomes the layout content, and the layout's root view then replaces
        // the activity's content below.
        layout.setContent(adContent.getContentView());
        layout.getRootView().setBackgroundColor(adContent.getBackgroundColor());
        layout.show();

        // Hidden again by the content listener once the content reports ready.
        activity.setProgressVisible(false);

        activity.setAdContent(adContent);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        activity.setContentView(layout.getRootView());

        // The duration is passed after the view is attached; it is 0 for ads without video.
        adContent.setVideoDuration(videoDuration);
    }

    @Override
    public void release() {
        // Drops this ad's player and content references before the base class releases its own
        // state.
        videoPlayer = null;
        adContent = null;

        super.release();
    }

    @Override
    protected void trackImpression() {
        Log.d("io.display.sdk.ads", "Calling impression beacon for ad in placement " + placementId);

        // The beacon is sent only when "impressionBeacon" is non-empty, but the analytics event is
        // logged either way.
        String beacon = data.optString("impressionBeacon");
        if (!beacon.isEmpty()) {
            sendBeacon(beacon);
        }

        Analytics.getInstance().logEvent("onAdShown", getAnalyticsData());
    }

    protected void setupTemplate() {
        String template = data.optString("template");

        // "carousel" and "video" give vertical templates and their "_horizontal" variants give
        // horizontal ones. Any other value, including a missing field (read as ""), finishes the
        // activity and returns with adContent unset.
        switch (template) {
            case "carousel":
                adContent = new CarouselContent(activity, "vertical", orientation);

                break;
            case "carousel_horizontal":
                adContent = new CarouselContent(activity, "horizontal", orientation);

                break;
            case "video":
                adContent = new VideoContent(activity, "vertical", orientation);

                break;
            case "video_horizontal":
                adContent = new VideoContent(activity, "horizontal", orientation);

                break;
            default:
                activity.finish();

                return;
        }

        prepareContent();

        // On click the video is paused first so it does not keep playing while the click URL
        // opens.
        adContent.setClickListener(new AdContent.ClickListener() {
            @Override
            public void onClick() {
                if (hasVideo) {
                    adContent.pauseVideo();
                }

                handleClick();
            }
        });
    }

    @Override
    protected void handleClick() {
        try {
            // getString throws when "clickUrl" is missing; the catch prints it and nothing is
            // opened, and it also catches anything thrown by openUrl.
            String url = data.getString("clickUrl");

            openUrl(url);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
