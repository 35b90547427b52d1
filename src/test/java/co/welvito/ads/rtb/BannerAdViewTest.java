/*
 * Checks BannerAdView against the local server: the request URL and Basic credentials, the HTML
 * loaded into the WebView, which links count as clicks, and what a load needs before it may start.
 */
package co.welvito.ads.rtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BannerAdViewTest extends AdServerTest {

    private BannerAdView loadBanner() throws InterruptedException {
        // The link and click_url are the same URL, so following the link counts as the ad's click.
        reply = ad(Map.of("format", "banner", "html", "<a href=\"" + baseUrl + "click\">ad</a>", "click_url", baseUrl + "click"));
        BannerAdView view = new BannerAdView(activity);
        view.setBannerAdEventListener(bannerListener());
        view.setSize(new BannerAdView.BannerSize(300, 250));
        // Sent as HTTP Basic credentials: the Base64 of the whole "id:password" string.
        view.setKey("id:password");
        view.load();
        // Waits for the single load or failure event.
        awaitEvents(1);
        return view;
    }

    @Test
    public void loadsBannerIntoView() throws Exception {
        BannerAdView view = loadBanner();
        assertEquals(List.of("/ad?type=0&w=300&h=250"), requests);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("id:password".getBytes()), authorization);
        assertEquals("<a href=\"" + baseUrl + "click\">ad</a>", shadowOf(view).getLastLoadData().data);
        assertEquals(List.of("load 7"), events);
    }

    @Test
    public void clickUrlOpensAndReportsClick() throws Exception {
        BannerAdView view = loadBanner();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A URL other than click_url stays inside the WebView: false, and no Intent is started.
        assertFalse(client.shouldOverrideUrlLoading(view, request(baseUrl + "other")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, request(baseUrl + "click")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(baseUrl + "click", intent.getDataString());
        assertEquals(List.of("load 7", "click"), events);
    }

    @Test
    public void needsKeyAndHtmlAndFallsBackToScreenWidth() throws Exception {
        BannerAdView view = new BannerAdView(activity);
        // Without a key, load throws at once, so no request reaches the server.
        assertThrows(IllegalStateException.class, view::load);
        reply = ad(Map.of("format", "banner"));
        view.setBannerAdEventListener(bannerListener());
        view.setKey("id:password");
        // A 0x0 size is replaced before the request: w becomes 360, the width of Robolectric's
        // default screen in dp, and h becomes 50.
        view.setSize(new BannerAdView.BannerSize(0, 0));
        view.load();
        awaitEvents(1);
        assertEquals(List.of("/ad?type=0&w=360&h=50"), requests);
        // A banner reply without html counts as an invalid response.
        assertEquals(List.of("failure Invalid Ad response"), events);
    }
}
