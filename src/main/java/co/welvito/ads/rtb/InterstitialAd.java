/*
 * Full-screen ad that requests a creative sized to the device screen and shows it in AdActivity.
 * createUriBuilder measures the screen, records the orientation and adds the width and height in
 * dp to the request. After a load, the result is checked for HTML before the listener hears of
 * success. show hands this object to AdActivity, which builds the view through createView and
 * calls close, click and the other hooks that forward to InterstitialAdEventListener; VideoAd
 * overrides several of these.
 */
package co.welvito.ads.rtb;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import co.welvito.requests.RequestManager;

public class InterstitialAd extends RTBAd {
    protected InterstitialAdEventListener mInterstitialAdEventListener;
    /**
     * Set by AdActivity; subclasses call it once closing becomes allowed.
     */
    protected OnAdCanBeClosed mOnAdCanBeClosed;
    private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public InterstitialAd(Context context, String key) {
        super(context, key);
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener interstitialAdEventListener) {
        this.mInterstitialAdEventListener = interstitialAdEventListener;
    }

    void setOnAdCanBeClosed(OnAdCanBeClosed onAdCanBeClosed) {
        this.mOnAdCanBeClosed = onAdCanBeClosed;
    }

    @Override
    Uri.Builder createUriBuilder(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        float density  = context.getResources().getDisplayMetrics().density;
        int screenWidth = outMetrics.widthPixels;
        int screenHeight = outMetrics.heightPixels;
        // A square screen counts as landscape. Example: 1080 by 1920 px at density 3.0 sends w=360
        // and h=640 and picks portrait.
        if (screenHeight > screenWidth) {
            mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        Uri.Builder builder = RequestManager.baseUrlBuilder(context, "ad", 1);
        builder.appendQueryParameter("w", String.valueOf((int) (screenWidth / density)));
        builder.appendQueryParameter("h", String.valueOf((int) (screenHeight / density)));
        return builder;
    }

    int getScreenOrientation() {
        return mScreenOrientation;
    }

    public void show() {
        // show needs a successful load first; without one, or once the context has been collected,
        // the listener gets onAdShowFailed instead.
        if (!isReadyToShow()) {
            showFailed();
            return;
        }
        Context context = getContext();
        if (context == null) {
            showFailed();
            return;
        }
        AdActivity.startActivity(context, this);
    }

    View createView() {
        return new HtmlAdView(getContext(), this);
    }

    @Override
    void loadSuccess(int providerId) {
        // An Ad with no HTML fails only when its format is image or interstitial; other formats go
        // on to success.
        if (getAd().getHTML() == null && (getAd().getFormat().equals("image") || getAd().getFormat().equals("interstitial"))) {
            loadFailed("Interstitial ad format error. Content is empty");
        } else {
            if (mInterstitialAdEventListener != null) {
                mInterstitialAdEventListener.onAdLoadSuccess(providerId);
            }
        }
    }

    @Override
    void loadFailed(String msg) {
        if (mInterstitialAdEventListener != null) {
            mInterstitialAdEventListener.onAdLoadFailure(msg);
        }
    }

    void adShow() {
        if (mInterstitialAdEventListener != null) {
            mInterstitialAdEventListener.onAdShow();
        }
    }

    void showFailed() {
        if (mInterstitialAdEventListener != null) {
            mInterstitialAdEventListener.onAdShowFailed();
        }
    }

    @Override
    void click() {
        if (mInterstitialAdEventListener != null) {
            mInterstitialAdEventListener.onAdClick();
        }
    }

    @Override
    void trackImpression() {

    }

    void close() {
        if (mInterstitialAdEventListener != null) {
            mInterstitialAdEventListener.onAdClose();
        }
    }

    boolean canBeClosed() {
        // A plain interstitial may always be closed; VideoAd overrides this.
        return true;
    }

    interface OnAdCanBeClosed {
        void onAdCanBeClosed();
    }
}
