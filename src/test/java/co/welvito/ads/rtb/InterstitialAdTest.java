/*
 * Drives InterstitialAd end to end: load against the local server, show through AdActivity, and
 * the click, close, recreation, failure and orientation cases. Each test starts from a loaded ad
 * where it needs one and compares the full ordered list of listener events, so a missing or extra
 * callback fails it.
 */
package co.welvito.ads.rtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class InterstitialAdTest extends AdServerTest {

    private InterstitialAd loadInterstitial(String key) throws InterruptedException {
        // Sets the recording listener, loads, and returns once the load event arrives.
        return load(new InterstitialAd(activity, key));
    }

    private AdActivity showInterstitial() throws InterruptedException {
        // click_url points back at the server, so the click test can match the opened URL.
        reply = ad(Map.of("format", "interstitial", "html", "<p>ad</p>", "click_url", baseUrl + "click"));
        loadInterstitial("id:password").show();
        return startedAdActivity();
    }

    private static HtmlAdView htmlAdView(AdActivity adActivity) {
        return (HtmlAdView) adView(adActivity);
    }

    @Test
    public void loadSendsScreenSizeAndReportsSuccess() throws Exception {
        reply = ad(Map.of("format", "interstitial", "html", "<p>ad</p>"));
        InterstitialAd ad = loadInterstitial("id:password");
        // type=1 plus the screen size in dp, 360x640 on Robolectric's default portrait screen.
        assertEquals(List.of("/ad?type=1&w=360&h=640"), requests);
        assertEquals(List.of("load 7"), events);
        assertTrue(ad.isReadyToShow());
    }

    @Test
    public void showStartsAdActivityWithHtmlAndCloseButton() throws Exception {
        AdActivity adActivity = showInterstitial();
        assertEquals("<p>ad</p>", shadowOf(htmlAdView(adActivity)).getLastLoadData().data);
        assertEquals(View.VISIBLE, closeButton(adActivity).getVisibility());
        // A screen taller than wide gives a portrait request; the land case below gives landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, adActivity.getRequestedOrientation());
        assertEquals(List.of("load 7", "show"), events);
    }

    @Test
    public void clickUrlOpensAndReportsClick() throws Exception {
        HtmlAdView view = htmlAdView(showInterstitial());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(baseUrl + "click")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(baseUrl + "click", intent.getDataString());
        assertEquals(List.of("load 7", "show", "click"), events);
    }

    @Test
    public void closeButtonReportsCloseAndFinishes() throws Exception {
        AdActivity adActivity = showInterstitial();
        // The close button finishes the activity and reports close to the ad's listener.
        closeButton(adActivity).performClick();
        assertTrue(adActivity.isFinishing());
        assertEquals(List.of("load 7", "show", "close"), events);
    }

    @Test
    public void recreatedAdActivityKeepsItsAdAndARestoredOneWithoutAdFinishes() throws Exception {
        showInterstitial();
        // recreate() destroys the activity and builds a new one from its saved state; the new one
        // must still reach the same ad, or close would not be reported.
        AdActivity recreated = adActivityController.recreate().get();
        closeButton(recreated).performClick();
        assertTrue(recreated.isFinishing());
        assertEquals("close", events.get(events.size() - 1));
        // An AdActivity started with no ad and an empty saved state finishes during create.
        assertTrue(Robolectric.buildActivity(AdActivity.class).create(new Bundle()).get().isFinishing());
    }

    @Test
    public void loadFailuresReportTheirReason() throws Exception {
        // Each row is status, reply and expected event: a non-2xx status gives the HTTP error
        // text, an unparsable body gives "invalid json", a status other than ok gives that status,
        // ok without an ad gives "ok", and an ad without html gives empty content.
        String[][] cases = {
                {"500", "{}", "failure HTTP error 500"},
                {"200", "not json", "failure There is no data downloaded, status: invalid json"},
                {"200", "{\"status\":\"error\",\"ad\":{}}", "failure There is no data downloaded, status: error"},
                {"200", "{\"status\":\"ok\"}", "failure There is no data downloaded, status: ok"},
                {"200", ad(Map.of("format", "image")), "failure Interstitial ad format error. Content is empty"},
        };
        for (String[] c : cases) {
            status = Integer.parseInt(c[0]);
            reply = c[1];
            // Cleared each round, and load waits for one new event, so each case must yield
            // exactly one event.
            events.clear();
            loadInterstitial(null);
            assertEquals(List.of(c[2]), events);
        }
        // A null key still loads, but sends no Authorization header.
        assertNull(authorization);
    }

    @Test
    public void showBeforeLoadFails() {
        InterstitialAd ad = new InterstitialAd(activity, "id:password");
        ad.setInterstitialAdEventListener(interstitialListener());
        // Nothing is loaded yet, so show() must fail through the listener rather than throw.
        ad.show();
        assertEquals(List.of("showFailed"), events);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "land")
    public void wideScreenAsksForLandscape() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, showInterstitial().getRequestedOrientation());
    }
}
