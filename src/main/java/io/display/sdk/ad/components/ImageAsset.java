/*
 * Downloads one remote file into a temporary file and reports the outcome. load() copies the URL's
 * stream on a new thread and then posts back to the main looper. There it stores the file and
 * tells the loaded or the failed listener. getUri lets a view use the asset at any stage: it gives
 * the remote URI before the download finishes or when it fails, and the local file after it
 * succeeds.
 */
package io.display.sdk.ad.components;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file of an ad, downloaded by load() on a background thread to a local file. The listeners are
 * called on the main thread.
 */
public class ImageAsset {

    private String url;
    private File file;
    private LoadedListener loadedListener;
    private FailedListener failedListener;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLoadedListener(LoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    public void setFailedListener(FailedListener failedListener) {
        this.failedListener = failedListener;
    }

    public void load() {
        // Built on the calling thread but bound to the main looper, so the result arrives on the
        // main thread whichever thread called load().
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File downloaded = download();
            // The file field is written only here, on the main thread, after the copy has
            // finished, so getUri never points at a partly written file.
            mainHandler.post(() -> {
                if (downloaded != null) {
                    file = downloaded;
                    if (loadedListener != null) {
                        loadedListener.onLoaded();
                    }
                } else if (failedListener != null) {
                    failedListener.onFailed();
                }
            });
        }).start();
    }

    private File download() {
        File target = null;
        try (InputStream in = new URL(url).openStream()) {
            // Created only once the stream has opened, so an unreachable URL leaves no temp file,
            // and a copy that fails removes the partial one below.
            target = File.createTempFile("asset", null);
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            Log.w("io.display.sdk.ads", "Could not download " + url, e);
            if (target != null) {
                target.delete();
            }
            return null;
        }
    }

    /**
     * Null without a URL, the remote URI until the file is in, the local file's URI after.
     */
    public Uri getUri() {
        // An empty URL counts as no URL.
        if (url == null || url.isEmpty()) {
            return null;
        }
        return file != null ? Uri.fromFile(file) : Uri.parse(url);
    }

    public interface LoadedListener {
        void onLoaded();
    }

    public interface FailedListener {
        void onFailed();
    }
}
