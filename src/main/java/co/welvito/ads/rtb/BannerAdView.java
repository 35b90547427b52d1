/*
 * A WebView that fetches a banner through a BannerAd and renders the returned HTML inside itself.
 * setKey creates the BannerAd and registers this view as its event listener, setSize records the
 * requested size and passes it on, and load starts the request, so setKey must come before load.
 * When the BannerAd reports a load, the view loads the HTML and relays the event to the app's
 * listener. A navigation to the ad's click URL is taken over, opened through the BannerAd and
 * reported as a click.
 */
package co.welvito.ads.rtb;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BannerAdView extends WebView implements BannerAdEventListener {

    /**
     * Requested banner size in dp; a value of zero or less is replaced in setSize.
     */
    public static class BannerSize {
        public int width, height;

        public BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private BannerAd mBannerAd;
    private BannerAdEventListener mBannerAdEventListener;
    /**
     * Defaults to 320 by 50, so a key set without calling setSize still sends a size.
     */
    private BannerSize mBannerSize = new BannerSize(320, 50);

    public BannerAdView(Context context) {
        super(context);
        init();
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // Script is enabled for the ad HTML that onAdLoad loads into this view.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(mWebViewClient);
    }

    public void setBannerAdEventListener(BannerAdEventListener bannerAdEventListener) {
        this.mBannerAdEventListener = bannerAdEventListener;
    }

    public void setKey(String key) {
        mBannerAd = new BannerAd(getContext(), key);
        mBannerAd.setBannerAdEventListener(this);
        // Passes on any size given earlier, so setSize and setKey may be called in either order.
        if (mBannerSize != null) {
            mBannerAd.setSize(mBannerSize);
        }
    }

    public void setSize(BannerSize size) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        float density  = getContext().getResources().getDisplayMetrics().density;
        int screenWidth = outMetrics.widthPixels;
        mBannerSize = size;
        // A width of zero or less means the full screen width in dp: 1080 px at density 3.0 gives
        // 360.
        if (mBannerSize.width <= 0) {
            mBannerSize.width = (int) (screenWidth / density);
        }
        if (mBannerSize.height <= 0) {
            mBannerSize.height = 50;
        }
        if (mBannerAd != null) {
            mBannerAd.setSize(mBannerSize);
        }
    }

    public void load() {
        if (mBannerAd == null) {
            throw new IllegalStateException("Key is not set");
        }
        mBannerAd.load();
    }

    @Override
    public void onAdLoad(int providerId) {
        // A response with no Ad or no HTML is turned into a failure, so the app's listener gets
        // exactly one of the two callbacks.
        if (mBannerAd.getAd() != null && mBannerAd.getAd().getHTML() != null) {
            this.loadData(mBannerAd.getAd().getHTML(), "text/html", "UTF-8");
            if (mBannerAdEventListener != null) {
                mBannerAdEventListener.onAdLoad(providerId);
            }
        } else {
            onAdFailedToLoad("Invalid Ad response");
        }
    }

    @Override
    public void onAdFailedToLoad(String msg) {
        if (mBannerAdEventListener != null) {
            mBannerAdEventListener.onAdFailedToLoad(msg);
        }
    }

    @Override
    public void onAdClicked() {
        if (mBannerAdEventListener != null) {
            mBannerAdEventListener.onAdClicked();
        }
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload exists only from Lollipop on; any other URL gets the
            // default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = request.getUrl();
                String clickUrl = mBannerAd.getAd().getClickUrl();
                if (clickUrl != null && uri.toString().equals(clickUrl)) {
                    mBannerAd.openClickUrl(clickUrl);
                    onAdClicked();
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        // String-based overload used by older WebView versions; it applies the same exact-match
        // test on the click URL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String clickUrl = mBannerAd.getAd().getClickUrl();
            if (clickUrl != null && url.equals(clickUrl)) {
                mBannerAd.openClickUrl(clickUrl);
                onAdClicked();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
}
