/*
 * Robolectric tests of the interactive ad screen. Each test builds an InteractiveAd from AdNetwork
 * JSON with a chosen template, loads it, and opens the "interactive" placement in an AdActivity.
 * It then checks the window's views, advances the main looper's clock, and inspects started
 * intents and the analytics log. A fresh network is built for each test instance and stopped after
 * each test.
 */
package io.display.sdk;

import static io.display.sdk.AdNetwork.analytics;
import static io.display.sdk.AdNetwork.await;
import static io.display.sdk.AdNetwork.describe;
import static io.display.sdk.AdNetwork.find;
import static io.display.sdk.AdNetwork.open;
import static io.display.sdk.AdNetwork.video;
import static io.display.sdk.AdNetwork.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.VideoView;

import io.display.sdk.ad.format.InteractiveAd;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveAdTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own network, which
     * stop() shuts down after the test.
     */
    private final AdNetwork network;

    public InteractiveAdTest() throws Exception {
        network = new AdNetwork();
    }

    @After
    public void stop() {
        network.stop();
    }

    /**
     * put changes the caller's JSONObject and returns that same object. Callers that need the
     * original data later fetch it again from network.json.
     */
    private AdActivity show(String template, JSONObject data) throws Exception {
        InteractiveAd ad = new InteractiveAd("interactive", data.put("template", template), new JSONObject());
        AdNetwork.load(ad);
        return open("interactive");
    }

    /**
     * The decor view holds the whole window, so searches also reach views outside the content
     * area.
     */
    private static View screen(AdActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void eachTemplateShowsItsMediaAndTheAppsDetails() throws Exception {
        // Templates starting with "video" expect one drawn image and one VideoView. The others
        // expect three images and no VideoView. For example, "carousel" gives 3 and 0, and
        // "video_horizontal" gives 1 and 1.
        for (String template : new String[] {"carousel", "carousel_horizontal", "video", "video_horizontal"}) {
            AdActivity activity = show(template, network.json(AdNetwork.AD));
            View screen = screen(activity);

            boolean video = template.startsWith("video");
            int images = 0;
            // Only ImageViews with a drawable count, so empty image slots do not change the total.
            for (ImageView image : find(screen, ImageView.class)) {
                images += image.getDrawable() != null ? 1 : 0;
            }
            assertEquals(template, video ? 1 : 3, images);
            assertEquals(template, video ? 1 : 0, find(screen, VideoView.class).size());
            if (video) {
                assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
                // The video plays from a file: URI, meaning a downloaded local copy rather than
                // the remote URL.
                assertTrue(video(activity).getVideoURIString().startsWith("file:"));
            }
            assertNotNull(withText(screen, "Puzzle Quest"));
            assertEquals(4.5f, find(screen, RatingBar.class).get(0).getRating(), 0);
            assertNotNull(withText(screen, "Install"));
            // describe prints one line per view; no " ProgressBar" line may remain once the ad is
            // shown.
            assertFalse(describe(screen).contains(" ProgressBar\n"));
            assertFalse(activity.isFinishing());
        }
        // Checked once after the loop, since any of the four shown ads can produce the impression
        // request.
        await(() -> network.requests.contains("/impression"));
        assertTrue(analytics().contains("onAdShown placement=interactive"));
    }

    @Test
    public void closeButtonShowsAfterFiveSecondsAndFinishes() throws Exception {
        AdActivity activity = show("carousel", network.json(AdNetwork.AD));
        View close = withText(screen(activity), "Close");

        // idleFor advances the main looper's clock. Close is still INVISIBLE at 4 s and VISIBLE at
        // 5 s, so it appears between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPlacementTemplateOrUnreadyAdFinishes() throws Exception {
        // Three ways to finish at once: no ad for the placement, an unknown template ("banner"),
        // and an ad that was created but never loaded.
        assertTrue(open("nothing").isFinishing());
        assertTrue(show("banner", network.json(AdNetwork.AD)).isFinishing());

        new InteractiveAd("unready", network.json(AdNetwork.AD), new JSONObject());
        assertTrue(open("unready").isFinishing());
    }

    @Test
    public void clickPausesTheVideoAndOpensClickUrl() throws Exception {
        AdActivity activity = show("video", network.json(AdNetwork.AD));

        // Install is tapped while the video plays; the tap must pause it and start a view intent.
        withText(screen(activity), "Install").performClick();

        assertEquals(ShadowVideoView.PAUSE, video(activity).getCurrentVideoState());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The expected URL comes from fresh JSON, since show changed only the template of its
        // copy.
        assertEquals(network.json(AdNetwork.AD).getString("clickUrl"), opened.getDataString());
    }

    @Test
    public void withoutClickUrlAClickOpensNothing() throws Exception {
        JSONObject data = network.json(AdNetwork.AD);
        data.remove("clickUrl");
        AdActivity activity = show("carousel", data);

        withText(screen(activity), "Install").performClick();

        // A null next intent proves that nothing was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void skipButtonShowsAfterSkippableInAndSendsTheSkipBeacon() throws Exception {
        AdActivity activity = show("video", network.json(AdNetwork.AD));
        View skip = withText(screen(activity), "Skip");
        // The countdown starts at "30" and shows "26" after 4 s, so it drops by one each second.
        // Skip goes from GONE at 4 s to VISIBLE at 5 s.
        assertNotNull(withText(screen(activity), "30"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, skip.getVisibility());
        assertNotNull(withText(screen(activity), "26"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();
        // Skip stops the video (STOP), unlike a click, which only pauses it.
        assertEquals(ShadowVideoView.STOP, video(activity).getCurrentVideoState());
        await(() -> network.requests.contains("/skip"));
    }

    @Test
    public void skipNeedsSkippableInBelowTheDuration() throws Exception {
        // The countdown starts at 30, so a skippableIn of 30 is not below the duration. Skip stays
        // GONE even after 31 s.
        AdActivity activity = show("video", network.json(AdNetwork.AD).put("skippableIn", 30));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertEquals(View.GONE, withText(screen(activity), "Skip").getVisibility());
    }

    @Test
    public void playerErrorPausesAndIsLoggedWithTheFile() throws Exception {
        AdActivity activity = show("video", network.json(AdNetwork.AD));
        ShadowVideoView video = video(activity);
        // The file path is taken from the URI so it can be matched in the log text.
        String path = android.net.Uri.parse(video.getVideoURIString()).getPath();

        // The error listener is called with what=1 and extra=-1004. The log joins them with '-',
        // so a negative extra reads "1--1004".
        video.getOnErrorListener().onError(null, 1, -1004);

        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        String logged = analytics();
        assertTrue(logged, logged.contains("video error no.1--1004 when loading url " + path));
        // The log also records file details: readable true and size 10.
        assertTrue(logged, logged.contains("\"readable\":true,\"size\":10"));
    }
}
