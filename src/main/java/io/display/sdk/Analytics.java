package io.display.sdk;

import android.util.Log;

import io.display.sdk.ad.BaseAd;

import org.json.JSONObject;

/**
 * Writes each event as one line to Logcat under the tag "io.display.sdk.analytics".
 */
public class Analytics {

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void logEvent(String event, JSONObject data) {
        logEvent(event, data.optString("placement"), data);
    }

    /**
     * data is a JSONObject or a RewardedVideoAd.RewardInfo, written through its toString().
     */
    public void logEvent(String event, String placement, Object data) {
        Log.i("io.display.sdk.analytics", event + " placement=" + placement + " data=" + data);
    }

    /**
     * True while an ad of the placement is registered: created and not released.
     */
    public boolean isReady(String placementId) {
        return BaseAd.getAd(placementId) != null;
    }
}
