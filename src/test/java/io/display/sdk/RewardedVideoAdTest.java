/*
 * Robolectric tests of the rewarded video screen. load builds a RewardedVideoAd for placement
 * "rewarded" with a reward of 10 coins, and show loads the in_app layout and opens it. Tests then
 * drive the video's completion and error listeners, the Skip and Install buttons, and a fallback
 * interactive ad. They check visibility, started intents and the analytics log.
 */
package io.display.sdk;

import static io.display.sdk.AdNetwork.analytics;
import static io.display.sdk.AdNetwork.await;
import static io.display.sdk.AdNetwork.find;
import static io.display.sdk.AdNetwork.open;
import static io.display.sdk.AdNetwork.video;
import static io.display.sdk.AdNetwork.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import io.display.sdk.ad.format.InteractiveAd;
import io.display.sdk.ad.format.RewardedVideoAd;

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
public class RewardedVideoAdTest {

    /**
     * The log line expected when the reward is granted. "10 coins" comes from rewardAmount and
     * rewardName in the third constructor argument.
     */
    private static final String COMPLETED = "onRewardedVideoCompleted placement=rewarded data=10 coins";

    private final AdNetwork network;

    public RewardedVideoAdTest() throws Exception {
        network = new AdNetwork();
    }

    @After
    public void stop() {
        network.stop();
    }

    /**
     * put sets adType on the caller's JSONObject and returns that same object, so the data passed
     * in is changed.
     */
    private RewardedVideoAd load(String adType, JSONObject data) throws Exception {
        RewardedVideoAd ad = new RewardedVideoAd("rewarded", data.put("adType", adType),
                new JSONObject("{reward:{rewardName:'coins',rewardAmount:10}}"));
        AdNetwork.load(ad);
        return ad;
    }

    private AdActivity show(JSONObject data) throws Exception {
        load("in_app", data);
        return open("rewarded");
    }

    private static View view(AdActivity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void bothLayoutsShowTheVideoInLandscapeWithTheRewardAndNoCloseButton() throws Exception {
        // Both layouts must force landscape, start the video, show the reward text and keep Close
        // INVISIBLE while the video plays.
        for (String adType : new String[] {"in_app", "in_app_horizontal"}) {
            load(adType, network.json(AdNetwork.AD));
            AdActivity activity = open("rewarded");

            assertFalse(adType, activity.isFinishing());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
            assertTrue(view(activity, "10 coins").isShown());
            assertEquals(View.INVISIBLE, view(activity, "Close").getVisibility());
        }
        await(() -> network.requests.contains("/impression"));
        assertTrue(analytics().contains("onAdShown placement=rewarded"));
    }

    @Test
    public void withoutVideoTheActivityFinishes() throws Exception {
        JSONObject data = network.json(AdNetwork.AD);
        // Without creatives.video there is nothing to play, so the activity must finish.
        data.getJSONObject("creatives").remove("video");

        assertTrue(show(data).isFinishing());
    }

    @Test
    public void completionGrantsTheReward() throws Exception {
        AdActivity activity = show(network.json(AdNetwork.AD));

        // Calling the completion listener directly stands in for the video ending. Close must then
        // become VISIBLE and the reward must be logged.
        video(activity).getOnCompletionListener().onCompletion(null);

        assertEquals(View.VISIBLE, view(activity, "Close").getVisibility());
        assertTrue(analytics().contains(COMPLETED));
    }

    @Test
    public void skipGrantsTheRewardAndSendsTheSkipBeacon() throws Exception {
        AdActivity activity = show(network.json(AdNetwork.AD));
        // Waits the same 5 s after which Skip becomes visible in the interactive test, then taps
        // Skip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        view(activity, "Skip").performClick();

        assertEquals(View.VISIBLE, view(activity, "Close").getVisibility());
        assertTrue(analytics().contains(COMPLETED));
        await(() -> network.requests.contains("/skip"));
    }

    @Test
    public void videoErrorShowsTheEndCard() throws Exception {
        AdActivity activity = show(network.json(AdNetwork.AD));

        // what=1 and extra=0 are logged as "no.1-0".
        video(activity).getOnErrorListener().onError(null, 1, 0);

        View screen = activity.getWindow().getDecorView();
        assertTrue(analytics().contains("video error no.1-0"));
        assertTrue(find(screen, VideoView.class).isEmpty());
        // The end card replaces the video with three images from the carousel creatives plus an
        // Install button.
        assertEquals(3, find(screen, ImageView.class).size());
        assertNotNull(view(activity, "Install"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void videoErrorWithoutImagesShowsTheFallbackOrFinishes() throws Exception {
        JSONObject data = network.json(AdNetwork.AD);
        // With the carousel removed there is no end card. A loaded interactive fallback with a
        // "Play now" call to action is set, and the error must show the fallback instead of
        // finishing.
        data.getJSONObject("creatives").remove("carousel");
        RewardedVideoAd ad = load("in_app", data);
        InteractiveAd fallback = new InteractiveAd("fallback", network.json("{template:'carousel',"
                + "callToAction:'Play now',creatives:{carousel:[{creativeUrl:'http://HOST/a.png'}]}}"), new JSONObject());
        AdNetwork.load(fallback);
        ad.setFallback(fallback);
        AdActivity activity = open("rewarded");

        video(activity).getOnErrorListener().onError(null, 1, 0);

        assertNotNull(view(activity, "Play now"));
        assertFalse(activity.isFinishing());

        // A new rewarded ad is built and loaded from the same data without setFallback, so the
        // next error has no end card and no fallback, and the activity finishes.
        load("in_app", data);
        activity = open("rewarded");
        video(activity).getOnErrorListener().onError(null, 1, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickOpensClickUrl() throws Exception {
        AdActivity activity = show(network.json(AdNetwork.AD));

        view(activity, "Install").performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The expected URL is read from fresh JSON; show changed only the adType of its copy.
        assertEquals(network.json(AdNetwork.AD).getString("clickUrl"), opened.getDataString());
    }
}
