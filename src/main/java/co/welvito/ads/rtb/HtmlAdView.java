/*
 * Renders an InterstitialAd's HTML in a WebView and reports to the ad. Constructing the view loads
 * the markup and counts as the show, a tap on the view is reported as a click, and a navigation to
 * the ad's click URL is opened through the ad and also reported as a click.
 */
package co.welvito.ads.rtb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HtmlAdView extends WebView implements View.OnClickListener {

    private InterstitialAd mInterstitialAd;

    @SuppressLint("SetJavaScriptEnabled")
    public HtmlAdView(@NonNull Context context, InterstitialAd interstitialAd) {
        super(context);
        mInterstitialAd = interstitialAd;
        getSettings().setJavaScriptEnabled(true);
        setOnClickListener(this);
        setWebViewClient(mWebViewClient);
        // Loading happens in the constructor, so the ad must already hold an Ad with HTML when
        // InterstitialAd.createView builds this view.
        loadData(mInterstitialAd.getAd().getHTML(), "text/html", "UTF-8");
        mInterstitialAd.adShow();
    }

    @Override
    public void onClick(View v) {
        mInterstitialAd.click();
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = request.getUrl();
                String clickUrl = mInterstitialAd.getAd().getClickUrl();
                if (clickUrl != null && uri.toString().equals(clickUrl)) {
                    mInterstitialAd.openClickUrl(clickUrl);
                    mInterstitialAd.click();
                    return true; // then it is not handled by default action
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only an exact string match with the click URL is taken over; any other link loads
            // inside the WebView.
            String clickUrl = mInterstitialAd.getAd().getClickUrl();
            if (clickUrl != null && url.equals(clickUrl)) {
                mInterstitialAd.openClickUrl(clickUrl);
                mInterstitialAd.click();
                return true; // then it is not handled by default action
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
}
