/*
 * Builds its media as a FrameLayout that holds the VideoPlayer created in the constructor, with an
 * optional reward label at the top centre. showEndCard replaces everything in that FrameLayout
 * with the image carousel. It therefore needs createMedia, through getContentView, to have run
 * first. The reward name and amount must be set before the content view is built.
 */
package io.display.sdk.ad.components.templates;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.display.sdk.ad.components.VideoPlayer;

/**
 * The rewarded video with the reward it earns, started once on screen, and the app's details.
 * The end card puts the ad's images in the video's place.
 */
public class RewardedContent extends AdContent {

    private String rewardName;
    private int rewardAmount;
    private FrameLayout media;

    public RewardedContent(Context context, String layout, String orientation) {
        super(context, layout, orientation);
        videoPlayer = new VideoPlayer(context);
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    @Override
    protected View createMedia() {
        // Kept so that showEndCard can replace its children later.
        media = new FrameLayout(context);
        media.addView(createPlayer());

        // Without a name there is no label at all; e.g. 50 and "coins" show "50 coins".
        if (rewardName != null) {
            TextView reward = new TextView(context);
            reward.setText(rewardAmount + " " + rewardName);
            reward.setTextColor(Color.WHITE);
            media.addView(reward, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        return media;
    }

    public void showEndCard() {
        // Removes both the player and the reward label.
        media.removeAllViews();
        media.addView(createCarousel());
    }
}
