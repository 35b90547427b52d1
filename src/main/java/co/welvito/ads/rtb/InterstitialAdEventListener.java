/*
 * onAdLoadSuccess gets the provider_id; onAdShowFailed comes when the ad cannot show, e.g. show()
 * before a load.
 */
package co.welvito.ads.rtb;

/**
 * Events of an InterstitialAd or a VideoAd, called on the main thread.
 */
public interface InterstitialAdEventListener {
    void onAdLoadSuccess(int providerId);
    void onAdLoadFailure(String msg);
    void onAdShow();
    void onAdShowFailed();
    void onAdClick();
    void onAdClose();
}
