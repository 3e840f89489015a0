/*
 * Tests how each ad format fetches its files and reports the outcome. The outcome is read from the
 * event list that AdNetwork.load or AdNetwork.listen returns, either "loaded" or "failed".
 * network.requests shows which paths were fetched.
 */
package io.display.sdk;

import static io.display.sdk.AdNetwork.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.display.sdk.ad.format.InteractiveAd;
import io.display.sdk.ad.format.PreloadAd;
import io.display.sdk.ad.format.RewardedVideoAd;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {

    private final AdNetwork network;

    public LoadTest() throws Exception {
        network = new AdNetwork();
    }

    @After
    public void stop() {
        network.stop();
    }

    @Test
    public void preloadFetchesEachFileAndCountsAFailureAsDone() throws Exception {
        // missing.png cannot be fetched, yet the preload still reports "loaded", because a failed
        // file counts as finished.
        PreloadAd ad = new PreloadAd("preload", network.json("{icon100:'//HOST/icon100.png',"
                + "icon200:'//HOST/icon200.png',creativeUrl:'//HOST/missing.png',videoUrl:'//HOST/video.mp4'}"),
                new JSONObject());

        List<String> events = load(ad);
        // Idling the main looper delivers any event posted there before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("loaded"), events);
        // Sets are compared because fetches may finish in any order.
        assertEquals(new HashSet<>(Arrays.asList("/icon100.png", "/icon200.png", "/missing.png", "/video.mp4")),
                new HashSet<>(network.requests));
    }

    @Test
    public void preloadWithoutFilesIsLoadedAtOnce() throws Exception {
        // With no file URLs, "loaded" is already in the list when load returns.
        PreloadAd ad = new PreloadAd("preload", new JSONObject(), new JSONObject());

        assertEquals(Arrays.asList("loaded"), load(ad));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void filesGivenOverHttpsLoad() throws Exception {
        AdNetwork secure = AdNetwork.secure();
        try {
            JSONObject data = secure.json(AdNetwork.AD.replace("http:", "").replace("//HOST", "https://HOST"));
            assertEquals(Arrays.asList("loaded"), load(new InteractiveAd("interactive", data, new JSONObject())));
            // The same data is reused; put only adds the adType the rewarded format needs.
            data.put("adType", "in_app");
            assertEquals(Arrays.asList("loaded"), load(new RewardedVideoAd("rewarded", data, new JSONObject())));
            load(new PreloadAd("preload", secure.json("{icon100:'https://HOST/icon100.png',"
                    + "icon200:'https://HOST/icon200.png',creativeUrl:'https://HOST/a.png',"
                    + "videoUrl:'https://HOST/video.mp4'}"), new JSONObject()));
            // 14 requests = 5 interactive files + 5 rewarded files + 4 preload files.
            assertEquals(14, secure.requests.size());
        } finally {
            // finally stops the secure network even when an assertion fails.
            secure.stop();
        }
    }

    @Test
    public void preloadOfAReleasedPlacementIsLoadedAtOnceWithoutFetching() throws Exception {
        PreloadAd ad = new PreloadAd("released", network.json("{icon100:'//HOST/icon100.png'}"), new JSONObject());
        // The placement is released before load, and listen records events without triggering a
        // load.
        ad.release();
        List<String> events = AdNetwork.listen(ad);

        ad.load();

        assertEquals(Arrays.asList("loaded"), events);
        // The sleep gives any stray fetch time to reach the network before the test asserts that
        // none was made.
        Thread.sleep(200);
        assertTrue(network.requests.isEmpty());
    }

    @Test
    public void interactiveAdIsReadyOnceAllFiveFilesAreIn() throws Exception {
        InteractiveAd ad = new InteractiveAd("interactive", network.json(AdNetwork.AD), new JSONObject());

        assertEquals(Arrays.asList("loaded"), load(ad));
        assertTrue(ad.isReady());
        // The AD data holds five files, each fetched once.
        assertEquals(5, network.requests.size());
    }

    @Test
    public void interactiveAdWithAMissingFileFails() throws Exception {
        // Renaming b.png to missing.png makes one of the five fetches fail.
        JSONObject data = network.json(AdNetwork.AD.replace("b.png", "missing.png"));
        InteractiveAd ad = new InteractiveAd("interactive", data, new JSONObject());

        List<String> events = load(ad);
        // The test waits for all five fetches, then sleeps and idles the looper so the failure
        // event arrives before the assertion.
        AdNetwork.await(() -> network.requests.size() == 5);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("failed"), events);
        assertFalse(ad.isReady());
    }

    @Test
    public void interactiveAdWithoutFilesIsReadyAtOnce() throws Exception {
        InteractiveAd ad = new InteractiveAd("empty", new JSONObject(), new JSONObject());
        // The events are asserted right after ad.load() without idling, so "loaded" is delivered
        // during the call itself.
        List<String> events = AdNetwork.listen(ad);

        ad.load();

        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(ad.isReady());
    }

    @Test
    public void rewardedAdIsReadyOnceAllFiveFilesAreIn() throws Exception {
        // The rewarded format is given adType "in_app" before it is built.
        JSONObject data = network.json(AdNetwork.AD).put("adType", "in_app");
        RewardedVideoAd ad = new RewardedVideoAd("rewarded", data, new JSONObject());

        assertEquals(Arrays.asList("loaded"), load(ad));
        assertTrue(ad.isReady());
        assertEquals(5, network.requests.size());
    }
}
