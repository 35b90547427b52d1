/*
 * Declares only the two lifecycle calls an ad view receives through this type.
 */
package co.welvito.ads.rtb;

/**
 * A full-screen ad view that AdActivity pauses and resumes with itself.
 */
interface IAdView {
    void onPause();
    void onResume();
}
