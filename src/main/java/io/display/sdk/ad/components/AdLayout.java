/*
 * Builds an ad's screen inside one FrameLayout. Callers store options and the content view, then
 * call show(). show() pads the frame, adds the content, optionally adds a close button that may
 * appear after a delay, and then fires the content and impression listeners. getRootView is the
 * view to put on screen. getCloseButton stays null until show() has made a button. Options are
 * read only in show(), so they must be set before it.
 */
package io.display.sdk.ad.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * The frame that AdActivity shows around an ad's content, with its close button.
 */
public class AdLayout {

    private final Context context;
    private final FrameLayout rootView;
    /**
     * Values are cast when read in show(), so "margins" and "closeButtonDelay" must be Integers
     * and "closeButton" a Boolean.
     */
    private final HashMap<String, Object> options = new HashMap<>();
    private View content;
    private Button closeButton;
    private ImpressionListener impressionListener;
    private CloseListener closeListener;
    private ContentListener contentListener;

    public AdLayout(Context context) {
        this.context = context;
        rootView = new FrameLayout(context);
    }

    /**
     * Options: "closeButton", "closeButtonDelay" (milliseconds before the close button shows),
     * "margins" (pixels around the content) and "rotate".
     */
    public void set(String option, Object value) {
        options.put(option, value);
    }

    public void setContent(View content) {
        this.content = content;
    }

    public View getRootView() {
        return rootView;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public void show() {
        // A missing value means no padding; the value pads all four sides alike, e.g. 16 gives 16
        // px on each side.
        int margins = (Integer) options.getOrDefault("margins", 0);
        rootView.setPadding(margins, margins, margins, margins);
        // The content must not have a parent yet, so show() runs once per AdLayout.
        rootView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Only Boolean.TRUE adds the button; a missing or non-Boolean value leaves none.
        if (Boolean.TRUE.equals(options.get("closeButton"))) {
            closeButton = new Button(context);
            closeButton.setText("Close");
            closeButton.setOnClickListener(view -> {
                // Read at click time, so a close listener set after show() still receives the
                // click.
                if (closeListener != null) {
                    closeListener.onClose();
                }
            });
            rootView.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

            // Without a delay the button is visible at once; e.g. 5000 keeps it invisible, yet
            // still taking its place, for five seconds.
            Integer delay = (Integer) options.get("closeButtonDelay");
            if (delay != null) {
                closeButton.setVisibility(View.INVISIBLE);
                closeButton.postDelayed(() -> closeButton.setVisibility(View.VISIBLE), delay);
            }
        }

        // Checked when show() runs, so a content listener set afterwards is never called.
        if (contentListener != null) {
            // Runs once the content is attached and laid out.
            content.post(contentListener::onContentReady);
        }

        // Fires synchronously at the end of show(), before the content has been laid out.
        if (impressionListener != null) {
            impressionListener.onImpression();
        }
    }

    public void setImpressionListener(ImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public interface ImpressionListener {
        void onImpression();
    }

    public interface CloseListener {
        void onClose();
    }

    public interface ContentListener {
        void onContentReady();
    }
}
