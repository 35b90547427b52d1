/*
 * onAdLoad gets the ad's provider_id; onAdFailedToLoad gets a reason text.
 */
package co.welvito.ads.rtb;

/**
 * Events of a BannerAdView, called on the main thread.
 */
public interface BannerAdEventListener {
    void onAdLoad(int providerId);
    void onAdFailedToLoad(String msg);
    void onAdClicked();
}
