/*
 * Assembles the fullscreen ad view once and caches it. getContentView places the subclass's media
 * view and a details column of icon, name, rating stars and call-to-action button in one
 * LinearLayout, side by side or stacked. The setters must run before the first getContentView,
 * because later changes to the icon, name, rating, images or call to action are not reflected in
 * the cached view. Subclasses supply the media through createMedia, using createCarousel for
 * images or createPlayer for a VideoPlayer they create themselves. The video setters and
 * pauseVideo do nothing when there is no player.
 */
package io.display.sdk.ad.components.templates;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import io.display.sdk.ad.components.VideoPlayer;

import java.util.ArrayList;

/**
 * Content of a fullscreen ad: its media, and the app's details with a call-to-action button,
 * below the media for layout "vertical" and beside it for "horizontal".
 */
public abstract class AdContent {

    protected final Context context;
    protected final String layout;
    protected final String orientation;
    protected VideoPlayer videoPlayer;

    /**
     * Starts empty, so a carousel built without setImages shows no images.
     */
    private ArrayList<Uri> images = new ArrayList<>();
    private Uri icon;
    private String appName;
    /**
     * Defaults to 0, which shows a row of empty stars; only NaN hides the row.
     */
    private float rating;
    private String callToAction;
    private ClickListener clickListener;
    private View contentView;

    /**
     * orientation is the images' shape, "landscape" or "portrait".
     */
    public AdContent(Context context, String layout, String orientation) {
        this.context = context;
        this.layout = layout;
        this.orientation = orientation;
    }

    /**
     * The ad's media: its images or its video player.
     */
    protected abstract View createMedia();

    public View getContentView() {
        // Built on the first call only; every later call returns the same view.
        if (contentView == null) {
            boolean horizontal = "horizontal".equals(layout);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // The media gets weight 1 along the layout's axis, so it fills whatever space the
            // details leave; any layout value other than "horizontal" stacks the two vertically.
            root.addView(createMedia(), new LinearLayout.LayoutParams(horizontal ? 0 : MATCH_PARENT, horizontal ? MATCH_PARENT : 0, 1));
            // The details take their natural size along the axis and stretch across the other.
            root.addView(createDetails(), new LinearLayout.LayoutParams(horizontal ? WRAP_CONTENT : MATCH_PARENT, horizontal ? MATCH_PARENT : WRAP_CONTENT));
            contentView = root;
        }
        return contentView;
    }

    private View createDetails() {
        LinearLayout details = new LinearLayout(context);
        details.setOrientation(LinearLayout.VERTICAL);
        // 64 dp, e.g. 128 px at density 2.
        int size = dp(64);

        // Without an icon no view is added, so the name moves to the top of the column.
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageURI(icon);
            details.addView(iconView, new LinearLayout.LayoutParams(size, size));
        }

        TextView name = new TextView(context);
        name.setText(appName);
        name.setTextColor(Color.WHITE);
        details.addView(name);

        if (!Float.isNaN(rating)) {
            RatingBar stars = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
            stars.setNumStars(5);
            stars.setRating(rating);
            details.addView(stars, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }

        Button button = new Button(context);
        button.setText(callToAction);
        // The listener is read at click time, so it can be set after the view is built.
        button.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onClick();
            }
        });
        details.addView(button);
        return details;
    }

    /**
     * The images side by side in a horizontal scroll, each in the shape of the orientation.
     */
    protected View createCarousel() {
        LinearLayout row = new LinearLayout(context);
        int height = dp(200);
        // The images are 200 dp high; landscape makes them 16:9 wide and anything else 9:16, e.g.
        // at density 1 that is 3200/9 = 355 px or 1800/16 = 112 px after integer division.
        int width = "landscape".equals(orientation) ? height * 16 / 9 : height * 9 / 16;
        for (Uri image : images) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageURI(image);
            row.addView(imageView, new LinearLayout.LayoutParams(width, height));
        }
        HorizontalScrollView carousel = new HorizontalScrollView(context);
        carousel.addView(row);
        return carousel;
    }

    /**
     * The video player, which starts once it is on screen.
     */
    protected View createPlayer() {
        // Posted so that start() runs after the player is attached and laid out; only subclasses
        // that create a videoPlayer may call this.
        videoPlayer.post(videoPlayer::start);
        return videoPlayer;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 64 dp at density 1.5 gives 96 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public void setImages(ArrayList<Uri> images) {
        this.images = images;
    }

    public void setIcon(Uri icon) {
        this.icon = icon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * NaN shows no stars.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setVideoUri(Uri videoUri) {
        // Templates without a player ignore the call.
        if (videoPlayer != null) {
            videoPlayer.setVideoUri(videoUri);
        }
    }

    public void setVideoDuration(double duration) {
        if (videoPlayer != null) {
            // Stored as a Double, which the player reads back as a Number for its countdown.
            videoPlayer.setOption("duration", duration);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public int getBackgroundColor() {
        return Color.BLACK;
    }

    /**
     * Null for a template without video.
     */
    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    public interface ClickListener {
        void onClick();
    }
}
