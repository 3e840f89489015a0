package io.display.sdk.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.display.sdk.AdActivity;
import io.display.sdk.DioSdkException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every ad format. Each ad registers itself under its placement id until release(), and
 * AdActivity shows the ad registered under the placement its Intent names.
 */
public abstract class BaseAd {

    private static final HashMap<String, BaseAd> ads = new HashMap<>();

    protected String placementId;
    protected JSONObject data;
    protected String adType;
    protected JSONObject rewardJson;
    protected boolean ready;
    protected long impressionTime;
    protected AdActivity activity;
    protected WeakReference<Context> contextRef;
    protected BaseAd fallback;

    private BaseAd standsInFor;
    private AdListener listener;
    private int missingAssets;
    private boolean failed;

    public BaseAd(String identifier, JSONObject data, JSONObject settings) {
        placementId = identifier;
        this.data = data;
        adType = data.optString("adType");
        rewardJson = settings.optJSONObject("reward");

        synchronized (ads) {
            ads.put(identifier, this);
        }
    }

    public static BaseAd getAd(String placementId) {
        synchronized (ads) {
            return ads.get(placementId);
        }
    }

    public abstract void load() throws DioSdkException;

    public abstract void show(Context context) throws DioSdkException;

    /**
     * Shows this ad as the fallback of another, in that ad's activity.
     */
    public void show() {
        try {
            show(standsInFor.activity);
        } catch (DioSdkException e) {
            standsInFor.activity.finish();
        }
    }

    /**
     * The ad shown in this ad's place when its video fails and it has nothing else to show.
     */
    public void setFallback(BaseAd fallback) {
        this.fallback = fallback;
        fallback.standsInFor = this;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the count of assets that must arrive before the ad is ready.
     */
    protected void expectAssets(int count) {
        missingAssets = count;
        failed = false;
        ready = count == 0;

        if (ready) {
            notifyLoaded();
        }
    }

    /**
     * One asset has arrived; the last one makes the ad ready.
     */
    protected void assetLoaded() {
        if (!failed && --missingAssets == 0) {
            ready = true;
            notifyLoaded();
        }
    }

    /**
     * One asset has failed, and with it the load.
     */
    protected void assetFailed() {
        if (!failed) {
            failed = true;
            if (listener != null) {
                listener.onFailed(this);
            }
        }
    }

    protected void notifyLoaded() {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    protected void sendBeacon(String url) {
        new Thread(() -> {
            try {
                new URL(url).openStream().close();
            } catch (IOException e) {
                Log.w("io.display.sdk.ads", "Beacon failed: " + url, e);
            }
        }).start();
    }

    protected void openUrl(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected JSONObject getAnalyticsData() {
        JSONObject analyticsData = new JSONObject();
        try {
            analyticsData.put("placement", placementId);
            analyticsData.put("adType", adType);
        } catch (JSONException e) {
            Log.w("io.display.sdk.ads", e);
        }
        return analyticsData;
    }

    protected void trackImpression() {
    }

    protected void handleClick() {
    }

    /**
     * The screen orientation that the ad asks of its activity; null for none.
     */
    public String getOrientation() {
        return null;
    }

    public void release() {
        activity = null;
        contextRef = null;

        synchronized (ads) {
            ads.remove(placementId, this);
        }
    }

    /**
     * Told by an ad whether its load() has succeeded.
     */
    public interface AdListener {
        void onLoaded(BaseAd ad);

        void onFailed(BaseAd ad);
    }
}
