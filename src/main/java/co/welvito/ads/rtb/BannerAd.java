/*
 * Gives RTBAd the banner's request URL and passes load, failure and click outcomes on to the
 * BannerAdEventListener, dropping each one when no listener is set. The size is a plain field set
 * from outside, so setSize must come before the URL is built, because building it reads the size's
 * width and height.
 */
package co.welvito.ads.rtb;

import android.content.Context;
import android.net.Uri;

import co.welvito.requests.RequestManager;

/**
 * Banner ad behind a BannerAdView. It requests ad type 0 at the banner's size in dp.
 */
class BannerAd extends RTBAd {
    private BannerAdEventListener mBannerAdEventListener;
    private BannerAdView.BannerSize mBannerSize;

    BannerAd(Context context, String key) {
        super(context, key);
    }

    void setBannerAdEventListener(BannerAdEventListener bannerAdEventListener) {
        this.mBannerAdEventListener = bannerAdEventListener;
    }

    void setSize(BannerAdView.BannerSize size) {
        this.mBannerSize = size;
    }

    @Override
    Uri.Builder createUriBuilder(Context context) {
        // Path ad with type=0, then w and h in that order: a 300x250 size gives
        // /ad?type=0&w=300&h=250.
        Uri.Builder builder = RequestManager.baseUrlBuilder(context, "ad", 0);
        builder.appendQueryParameter("w", String.valueOf(mBannerSize.width));
        builder.appendQueryParameter("h", String.valueOf(mBannerSize.height));
        return builder;
    }

    @Override
    void loadSuccess(int providerId) {
        if (mBannerAdEventListener != null) {
            mBannerAdEventListener.onAdLoad(providerId);
        }
    }

    @Override
    void loadFailed(String msg) {
        if (mBannerAdEventListener != null) {
            mBannerAdEventListener.onAdFailedToLoad(msg);
        }
    }

    @Override
    void click() {
        if (mBannerAdEventListener != null) {
            mBannerAdEventListener.onAdClicked();
        }
    }

    @Override
    void trackImpression() {

    }
}
