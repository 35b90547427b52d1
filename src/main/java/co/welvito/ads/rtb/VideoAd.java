/*
 * Interstitial that plays a VAST video: the load reply must carry VAST, which is parsed into a
 * VASTAd before success is reported through the parent. Closing stays blocked until the skip timer
 * started at show time fires, the user clicks, or VideoAdView reports the end of playback. Each of
 * these paths calls setCanBeClosed, which tells AdActivity to reveal its close button. The screen
 * orientation is fixed to landscape, and the request asks for a different ad type than the parent.
 */
package co.welvito.ads.rtb;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import co.welvito.requests.AsyncHttpRequest;
import co.welvito.requests.RequestManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoAd extends InterstitialAd {

    private static final int SKIP_SECONDS = 5;

    private VASTAd mVastAd;
    /**
     * AdActivity reads this through canBeClosed; once true it stays true.
     */
    boolean mCanBeClosed = false;
    private ScheduledExecutorService worker;
    private ScheduledFuture future;

    public VideoAd(Context context, String key) {
        super(context, key);
    }

    @Override
    int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    VASTAd getVastAd() {
        return mVastAd;
    }

    @Override
    Uri.Builder createUriBuilder(Context context) {
        return RequestManager.baseUrlBuilder(context, "ad", 2);
    }

    @Override
    View createView() {
        return new VideoAdView(getContext(), this);
    }

    @Override
    void loadSuccess(int providerId) {
        VASTParser vastParser = new VASTParser();
        // A missing VAST and a null parse result both end in loadFailed, so the listener never
        // hears of success unless mVastAd is set.
        if (getAd().getVAST() != null) {
            mVastAd = vastParser.parse(getAd().getVAST());
            if (mVastAd == null) {
                loadFailed("Video ad parsing error. VAST is invalid");
            } else {
                super.loadSuccess(providerId);
            }
        } else {
            loadFailed("Video ad format error. VAST is null");
        }
    }

    @Override
    void trackImpression() {
        // Each impression URL gets a fire-and-forget GET whose result is ignored.
        if (getVastAd().impressions != null && getVastAd().impressions.size() > 0) {
            for (String impUrl : getVastAd().impressions) {
                AsyncHttpRequest.executeRequest(impUrl, new AsyncHttpRequest.ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                    }

                    @Override
                    public void onError(int statusCode, String errMsg, String response) {

                    }
                });
            }
        }
    }

    @Override
    void adShow() {
        startSkipTimer();
        super.adShow();
    }

    private int getSkipTime() {
        // The ad's own skip value is used when positive; 0 or less falls back to 5 seconds.
        if (getAd().getSkip() > 0) {
            return getAd().getSkip();
        }
        return SKIP_SECONDS;
    }

    void startSkipTimer() {
        // At most one timer runs at a time. When it fires, the executor is shut down so that its
        // thread ends, and the fields are cleared before setCanBeClosed runs.
        if (worker == null && future == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
            future = worker.schedule(new Runnable() {
                @Override
                public void run() {
                    future = null;
                    worker.shutdown();
                    worker = null;
                    // Runs on the executor's thread, not the main thread.
                    setCanBeClosed();
                }
            }, getSkipTime(), TimeUnit.SECONDS);
        }
    }

    @Override
    void click() {
        // A click also unlocks closing, and only the first VideoClicks URL is opened.
        setCanBeClosed();
        List<String> clicks = mVastAd.creative.videoClicks;
        if (clicks != null && clicks.size() > 0) {
            openClickUrl(clicks.get(0));
        }
        super.click();
    }

    void setCanBeClosed() {
        mCanBeClosed = true;
        if (mOnAdCanBeClosed != null) {
            mOnAdCanBeClosed.onAdCanBeClosed();
        }
    }

    @Override
    boolean canBeClosed() {
        return mCanBeClosed;
    }
}
