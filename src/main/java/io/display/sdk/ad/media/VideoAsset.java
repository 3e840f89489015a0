package io.display.sdk.ad.media;

import io.display.sdk.ad.components.ImageAsset;

/**
 * A video file of an ad, downloaded as an ImageAsset is.
 */
public class VideoAsset extends ImageAsset {

    public VideoAsset() {
    }

    public VideoAsset(String url) {
        setUrl(url);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        setLoadedListener(listener);
        setFailedListener(listener);
    }

    public interface PlaybackListener extends LoadedListener, FailedListener {
    }
}
