/*
 * Base class for the ad tests. Before each test it starts an in-process HTTP server on a free
 * loopback port, points the app's server URL meta-data at it, and creates a plain host activity.
 * Tests set status and reply, trigger a load, then assert on the URLs the server recorded and on
 * the event strings the listeners append. Replies come back from other threads, so waits go
 * through await, which keeps idling the Robolectric main looper until the posted callbacks have
 * run. Helpers build replies, VAST text and fake WebView requests, and reach into AdActivity's
 * views.
 */
package co.welvito.ads.rtb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Serves the test's reply to /ad on localhost, points the app's co.welvito.ads.SERVER_URL
 * meta-data at it, and records requests and listener events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTest {
    /**
     * Status for /ad replies only; every other path always gets 200.
     */
    int status = 200;
    /**
     * Body served for /ad; it must be set before a load, since the server handler calls getBytes
     * on it.
     */
    String reply;
    /**
     * Path and query of every request in arrival order; copy-on-write because server threads
     * append while the test thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Authorization header of the latest /ad request, null when it had none; volatile because a
     * server thread writes it.
     */
    volatile String authorization;
    /**
     * Listener events such as "load 7"; a plain list suffices because listeners run on the main
     * looper, the thread Robolectric runs the test on.
     */
    final List<String> events = new ArrayList<>();
    String baseUrl;
    Activity activity;
    ActivityController<AdActivity> adActivityController;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only /ad gets the test's reply and status; tracking URLs such as /imp1 just get an
            // empty 200 and are recorded.
            boolean isAd = exchange.getRequestURI().getPath().equals("/ad");
            if (isAd) {
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
            }
            requests.add(exchange.getRequestURI().toString());
            byte[] body = (isAd ? reply : "").getBytes(UTF_8);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(isAd ? status : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The trailing slash lets the path follow directly, so ad requests arrive as /ad.
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("co.welvito.ads.SERVER_URL", baseUrl);
        // Overwrites the meta-data Robolectric reports for the app, so RequestManager reads this
        // server's URL.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Host activity whose started Intents the tests read back through its shadow.
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper so callbacks posted from HTTP threads run, then sleeps
        // 10 ms to let those threads progress; the final assert fails the test if the condition is
        // still false after 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    void awaitEvents(int count) throws InterruptedException {
        // At least count, not exactly, so any extra events show only in later equality checks.
        await(() -> events.size() >= count);
    }

    /** Loads the ad with the recording listener and waits for its load event. */
    <T extends InterstitialAd> T load(T ad) throws InterruptedException {
        ad.setInterstitialAdEventListener(interstitialListener());
        ad.load();
        // One new event beyond those already recorded: the load's success or failure.
        awaitEvents(events.size() + 1);
        return ad;
    }

    /** An "ok" reply from provider 7 with the given fields of the ad. */
    static String ad(Map<String, Object> fields) {
        Map<String, Object> all = new HashMap<>(fields);
        // Put after copying the fields, so provider_id is always 7 even if the fields carry one.
        all.put("provider_id", 7);
        return "{\"status\":\"ok\",\"ad\":" + new JSONObject(all) + "}";
    }

    static String vast(String base, String mediaFiles) {
        // The first Impression is CDATA and the second plain text, so both forms are exercised;
        // mediaFiles goes in as raw XML inside MediaFiles, and "" gives a Linear with no media
        // file.
        return "<VAST version=\"2.0\"><Ad><InLine><AdSystem>Test</AdSystem><AdTitle>Title</AdTitle>"
                + "<Impression><![CDATA[" + base + "imp1]]></Impression><Impression>" + base + "imp2</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>" + mediaFiles
                + "</MediaFiles><VideoClicks><ClickThrough>" + base + "landing</ClickThrough></VideoClicks>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    InterstitialAdEventListener interstitialListener() {
        return new InterstitialAdEventListener() {
            public void onAdLoadSuccess(int providerId) { events.add("load " + providerId); }
            public void onAdLoadFailure(String msg) { events.add("failure " + msg); }
            public void onAdShow() { events.add("show"); }
            public void onAdShowFailed() { events.add("showFailed"); }
            public void onAdClick() { events.add("click"); }
            public void onAdClose() { events.add("close"); }
        };
    }

    BannerAdEventListener bannerListener() {
        return new BannerAdEventListener() {
            public void onAdLoad(int providerId) { events.add("load " + providerId); }
            public void onAdFailedToLoad(String msg) { events.add("failure " + msg); }
            public void onAdClicked() { events.add("click"); }
        };
    }

    /** Builds AdActivity from the Intent that the last show() started, and keeps its controller. */
    AdActivity startedAdActivity() {
        // Pops the Intent that show() passed to startActivity; setup() then runs create, start and
        // resume.
        adActivityController = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return adActivityController.get();
    }

    static View closeButton(AdActivity adActivity) {
        // Searches the whole window by view tag.
        return adActivity.getWindow().getDecorView().findViewWithTag("BUTTON_NAME_CLOSE");
    }

    /** The ad's own view, which AdActivity puts under the close button. */
    static View adView(AdActivity adActivity) {
        // Assumes the close button shares a parent with the ad view, which sits at child index 0.
        return ((ViewGroup) closeButton(adActivity).getParent()).getChildAt(0);
    }

    /**
     * Lets a test call a WebViewClient's shouldOverrideUrlLoading by hand, as a main-frame GET
     * with a user gesture and no headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
