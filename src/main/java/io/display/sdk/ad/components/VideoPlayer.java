/*
 * Wraps a VideoView in a FrameLayout with three overlay controls that start hidden: a seconds-left
 * label, a skip button and a mute toggle. Playback starts when the video is prepared, unless
 * autoPlay is off, or when start() is called. start() also schedules tick once a second. tick
 * counts playedSeconds only while the video actually plays and refreshes the controls from the
 * options map. pause() records the position, and a tap on the video resumes it. Skip, completion
 * and error are reported through the three listeners.
 */
package io.display.sdk.ad.components;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;

/**
 * Plays an ad's video with its controls: the seconds left, a skip button and a sound button, as
 * the options set them. Played time is counted in whole seconds while the video plays.
 */
public class VideoPlayer extends FrameLayout {

    private final HashMap<String, Object> options = new HashMap<>();
    private final VideoView videoView;
    private final TextView timer;
    private final Button skipButton;
    private final Button soundButton;
    /**
     * One Runnable instance, kept so that removeCallbacks cancels exactly the tick posted earlier;
     * a fresh method reference would not match it.
     */
    private final Runnable tick = this::tick;

    private boolean autoPlay = true;
    private boolean muted;
    private boolean paused;
    /**
     * Milliseconds into the video where pause() stopped it; resume() seeks back here.
     */
    private int pausedAt;
    /**
     * Drives both the countdown and the skip threshold; resume() resets it to 0 unless
     * "continuous" is on.
     */
    private int playedSeconds;
    private MediaPlayer mediaPlayer;
    private Uri uri;
    private VideoErrorListener videoErrorListener;
    private SkipListener skipListener;
    private CompletionListener completionListener;

    public VideoPlayer(Context context) {
        super(context);

        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // A tap on the paused video plays it again.
        videoView.setOnClickListener(view -> resume());

        // Added after the VideoView, so the controls draw over the video.
        timer = addControl(new TextView(context), Gravity.TOP | Gravity.START);
        soundButton = addControl(new Button(context), Gravity.BOTTOM | Gravity.START);
        skipButton = addControl(new Button(context), Gravity.BOTTOM | Gravity.END);
        timer.setTextColor(Color.WHITE);
        skipButton.setText("Skip");
        soundButton.setText("Mute");

        skipButton.setOnClickListener(view -> {
            // Stopping first cancels the ticks and hides the timer and skip button before the
            // listener runs.
            stop();
            if (skipListener != null) {
                skipListener.onSkip();
            }
        });

        soundButton.setOnClickListener(view -> {
            // The muted state persists; before the player is prepared applyVolume does nothing,
            // and the prepared callback applies the state then.
            muted = !muted;
            soundButton.setText(muted ? "Sound" : "Mute");
            applyVolume();
        });

        videoView.setOnPreparedListener(player -> {
            // Kept so the volume can be set later, which VideoView does not offer itself.
            mediaPlayer = player;
            applyVolume();
            if (autoPlay) {
                start();
            }
        });

        videoView.setOnCompletionListener(player -> {
            stop();
            if (completionListener != null) {
                completionListener.onComplete();
            }
        });

        videoView.setOnErrorListener((player, what, extra) -> {
            if (videoErrorListener != null) {
                videoErrorListener.onError(what, extra, uri.getPath());
            }
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and does not go on to call the completion listener.
            return true;
        });
    }

    private <T extends View> T addControl(T control, int gravity) {
        // Every control starts hidden; start() and showControls make them visible according to the
        // options.
        control.setVisibility(View.GONE);
        addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return control;
    }

    /**
     * Options: "skippable" with "skipAfter" (seconds), "showTimer" with "duration" (seconds),
     * "soundControl" and "continuous" (after a pause, playback goes on where it stopped).
     */
    public void setOption(String option, Object value) {
        options.put(option, value);
    }

    private boolean isOn(String option) {
        return Boolean.TRUE.equals(options.get(option));
    }

    /**
     * With false the player does not start by itself when prepared; start() starts it.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setVideoUri(Uri uri) {
        this.uri = uri;
        videoView.setVideoURI(uri);
    }

    public void start() {
        videoView.start();
        soundButton.setVisibility(isOn("soundControl") ? View.VISIBLE : View.GONE);
        // Clears any tick already queued, so calling start() again, as resume() does, keeps the
        // rate at one tick per second instead of two.
        removeCallbacks(tick);
        showControls();
        postDelayed(tick, 1000);
    }

    public void pause() {
        // Pausing a video that is not playing leaves paused false, so a tap afterwards does
        // nothing.
        if (videoView.isPlaying()) {
            pausedAt = videoView.getCurrentPosition();
            videoView.pause();
            paused = true;
        }
    }

    private void resume() {
        if (paused) {
            paused = false;
            // Without "continuous", a resumed video plays from the beginning and the countdown
            // starts again from the full duration.
            if (!isOn("continuous")) {
                pausedAt = 0;
                playedSeconds = 0;
            }
            videoView.seekTo(pausedAt);
            start();
        }
    }

    private void stop() {
        // Ends the tick chain, so the timer and skip button stay hidden; the sound button keeps
        // whatever visibility it had.
        removeCallbacks(tick);
        videoView.stopPlayback();
        timer.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // The volume is either 0 or full on both channels, with no level in between.
            mediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        }
    }

    /**
     * Runs every second from start() until the video stops, counting the seconds played.
     */
    private void tick() {
        // Seconds spent paused or buffering are not counted, so the countdown runs only while the
        // video moves.
        if (videoView.isPlaying()) {
            playedSeconds++;
        }
        showControls();
        // Each tick reposts itself; only stop() ends the chain, while start() replaces it.
        postDelayed(tick, 1000);
    }

    private void showControls() {
        if (isOn("showTimer") && options.get("duration") != null) {
            // E.g. a duration of 30 with 12 seconds played shows 18; a fractional duration rounds
            // up, and past the end the label shows 0, never a negative number.
            double left = ((Number) options.get("duration")).doubleValue() - playedSeconds;
            timer.setText(String.valueOf((int) Math.max(0, Math.ceil(left))));
            timer.setVisibility(View.VISIBLE);
        }

        // Once shown, the button stays visible until stop(); e.g. skipAfter 5 reveals it on the
        // fifth counted second.
        if (isOn("skippable") && playedSeconds >= ((Number) options.get("skipAfter")).intValue()) {
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    public void setVideoErrorListener(VideoErrorListener videoErrorListener) {
        this.videoErrorListener = videoErrorListener;
    }

    public void setSkipListener(SkipListener skipListener) {
        this.skipListener = skipListener;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public interface VideoErrorListener {
        void onError(int errorCode, int sdkCode, String url);
    }

    public interface SkipListener {
        void onSkip();
    }

    public interface CompletionListener {
        void onComplete();
    }
}
