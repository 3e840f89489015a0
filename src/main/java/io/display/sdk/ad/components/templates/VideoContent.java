package io.display.sdk.ad.components.templates;

import android.content.Context;
import android.view.View;

import io.display.sdk.ad.components.VideoPlayer;

/**
 * The ad's video, started once on screen, with the app's details.
 */
public class VideoContent extends AdContent {

    public VideoContent(Context context, String layout, String orientation) {
        super(context, layout, orientation);
        videoPlayer = new VideoPlayer(context);
    }

    @Override
    protected View createMedia() {
        return createPlayer();
    }
}
