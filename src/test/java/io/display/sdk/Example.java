/*
 * Builds one interactive ad and one rewarded ad from the AdNetwork JSON, loads them one at a time,
 * opens each by its placement name and prints the content view tree, then releases it. After the
 * loop it waits for both impression requests and prints the recorded requests and the analytics
 * log.
 */
package io.display.sdk;

import android.app.Activity;

import io.display.sdk.ad.BaseAd;
import io.display.sdk.ad.format.InteractiveAd;
import io.display.sdk.ad.format.RewardedVideoAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An app's part: creates an interactive and a rewarded ad from the network's JSON, loads them,
 * opens each in AdActivity and releases it. Run with: mvn -B -ntp test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        AdNetwork network = new AdNetwork();
        // placements[i] must match the name passed to ads[i]'s constructor, because open looks the
        // ad up by placement.
        String[] placements = {"interstitial", "rewarded"};
        BaseAd[] ads = {
            new InteractiveAd(placements[0], network.json(AdNetwork.AD).put("template", "video"), new JSONObject()),
            new RewardedVideoAd(placements[1], network.json(AdNetwork.AD).put("adType", "in_app"),
                    new JSONObject("{reward:{rewardName:'coins',rewardAmount:10}}"))
        };

        for (int i = 0; i < ads.length; i++) {
            System.out.println(placements[i] + " load: " + AdNetwork.load(ads[i]));
            Activity activity = AdNetwork.open(placements[i]);
            System.out.println(placements[i] + " screen:\n" + AdNetwork.describe(activity.findViewById(android.R.id.content)));
            // The screen is described before release, so the printed tree is the one that was
            // shown.
            ads[i].release();
        }

        // Expects two impressions, one per opened ad; await polls until the count is reached
        // instead of checking once right after the loop.
        AdNetwork.await(() -> network.requests.stream().filter("/impression"::equals).count() == 2);
        System.out.println("requests: " + network.requests);
        System.out.print("analytics:\n" + AdNetwork.analytics());
        network.stop();
    }
}
