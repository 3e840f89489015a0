/*
 * Runs a local HTTP or HTTPS server and provides helpers that drive the SDK under Robolectric. A
 * .png path gets a small generated image, and any other path receives its own path back as the
 * body. json() fills in HOST in ad JSON so that loaded ads fetch from this server. The static
 * helpers load an ad and wait for it by idling the main looper, open AdActivity for a placement,
 * and search or print the resulting views and analytics lines.
 */
package io.display.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.display.sdk.ad.BaseAd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Loopback stand-in for the ad network, for the tests and the example: serves an ad's files and
 * beacons on 127.0.0.1 and records each path asked for. A path with "missing" in it answers 404.
 */
public class AdNetwork {

    /** An ad with both icons, a 30 s video and two landscape carousel images; HOST is the server. */
    public static final String AD = "{appName:'Puzzle Quest',rating:4.5,callToAction:'Install',"
            + "clickUrl:'http://HOST/store',impressionBeacon:'http://HOST/impression',"
            + "skipBeacon:'http://HOST/skip',skippableIn:5,icon100:'//HOST/icon100.png',"
            + "icon200:'//HOST/icon200.png',creatives:{video:[{creativeUrl:'http://HOST/video.mp4',duration:30}],"
            + "carousel:[{creativeUrl:'http://HOST/a.png',width:1280,height:720},"
            + "{creativeUrl:'http://HOST/b.png',width:1280,height:720}]}}";

    /**
     * Copy-on-write because the server's handler threads add to it while the test thread reads it.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String host;

    public AdNetwork() throws IOException {
        // Plain HTTP; secure() builds the TLS variant.
        this(null);
    }

    /**
     * The network over https, with the self-signed certificate for 127.0.0.1 in loopback.p12,
     * which this JVM then trusts. Tests that use it turn Conscrypt off.
     */
    public static AdNetwork secure() throws Exception {
        char[] password = "loopback".toCharArray();
        // The same keystore serves as the server's key and as the client's trust store, so the
        // self-signed certificate validates.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = AdNetwork.class.getResourceAsStream("/loopback.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Applies to every later HttpsURLConnection in this JVM, which is how the SDK's
        // URL.openStream calls reach this server over https.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return new AdNetwork(tls);
    }

    private AdNetwork(SSLContext tls) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 16x9 image of all-zero pixels, encoded once and served for every .png path.
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png);

        // Port 0 lets the system pick a free port; the chosen one is read back into host after
        // start.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Non-image paths answer with their own path, so a test can tell which URL a download
            // fetched.
            byte[] body = path.endsWith(".png") ? png.toByteArray() : path.getBytes();
            if (path.contains("missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject json(String text) throws JSONException {
        return new JSONObject(text.replace("HOST", host));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, with a 10 s deadline from the first call.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives download threads time before the tasks they posted to the main
            // looper, such as ImageAsset results, are run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The events that the ad's listener receives, "loaded" or "failed". */
    public static List<String> listen(BaseAd ad) {
        List<String> events = new ArrayList<>();
        ad.setListener(new BaseAd.AdListener() {
            @Override
            public void onLoaded(BaseAd loaded) {
                events.add("loaded");
            }

            @Override
            public void onFailed(BaseAd failed) {
                events.add("failed");
            }
        });
        return events;
    }

    /** Loads the ad and waits for its listener to hear of it. */
    public static List<String> load(BaseAd ad) throws Exception {
        List<String> events = listen(ad);
        // The listener is set first, so a load that notifies synchronously, as expectAssets(0)
        // does, is still heard.
        ad.load();
        // Waits only for the first event; later ones may still arrive in the list.
        await(() -> !events.isEmpty());
        return events;
    }

    /** Opens the placement in AdActivity, as an app does. */
    public static AdActivity open(String placement) {
        // setup() takes the activity through create, start and resume, so onCreate shows the ad.
        AdActivity activity = Robolectric.buildActivity(AdActivity.class,
                new Intent().putExtra("placement", placement)).setup().get();
        // Runs what the ad posted, such as starting the video, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first with a parent before its children, so the first match is the outermost and
        // earliest view.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The video view of the activity's screen. */
    public static ShadowVideoView video(Activity activity) {
        // Takes the first VideoView in the window; a screen without one throws.
        return shadowOf(find(activity.getWindow().getDecorView(), VideoView.class).get(0));
    }

    public static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // Matches the whole text exactly; null when no view has it.
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** The visible views of the screen, one line each. */
    public static String describe(View view) {
        // A hidden or gone view drops out together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String line = view.getClass().getSimpleName();
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder text = new StringBuilder(line).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indents each non-empty line of a child's description by two spaces, so nesting
                // depth shows as indentation.
                text.append(describe(group.getChildAt(i)).replaceAll("(?m)^(?=.)", "  "));
            }
        }
        return text.toString();
    }

    /** The analytics lines written so far. */
    public static String analytics() {
        StringBuilder lines = new StringBuilder();
        // Reads Robolectric's captured Logcat lines for the tag Analytics writes to, one line per
        // event.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("io.display.sdk.analytics")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }
}
