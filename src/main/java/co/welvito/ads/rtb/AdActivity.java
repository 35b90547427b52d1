/*
 * Shows an InterstitialAd full screen: the ad object arrives through a static field, the ad builds
 * its own view, and the activity places it in a FrameLayout with a small close button in the top
 * right corner. The activity registers itself as the ad's OnAdCanBeClosed listener so it can
 * reveal the button later, and it passes the ad on to a recreated instance across configuration
 * changes. The close button and the back key both go through onBackPressed, and pause and resume
 * are forwarded to views that implement IAdView.
 */
package co.welvito.ads.rtb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import co.welvito.inhouse.drawable.BackgroundButtonClose;

public class AdActivity extends Activity implements InterstitialAd.OnAdCanBeClosed {

    /**
     * Handoff slot shared by every instance: startActivity writes it on the caller's side, and
     * onCreate reads it and then clears it.
     */
    private static InterstitialAd sInterstitialAd;

    private InterstitialAd mInterstitialAd;
    private View mView;
    private FrameLayout mViewContainer;
    private Button mBtnClose;

    /**
     * Stores the ad statically before starting the activity. onCreate takes it and clears the
     * field, so each launch uses up one handoff; a recreated activity takes the ad it had before.
     */
    static void startActivity(Context context, InterstitialAd interstitialAd) {
        sInterstitialAd = interstitialAd;
        Intent intent = new Intent(context, AdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity recreated after a configuration change gets the ad from the one it replaces.
        mInterstitialAd = (InterstitialAd) getLastNonConfigurationInstance();
        if (mInterstitialAd == null) {
            mInterstitialAd = sInterstitialAd;
            sInterstitialAd = null;
        }
        // After the process was killed and restored there is no ad left to show.
        if (mInterstitialAd == null) {
            finish();
            return;
        }
        // An InterstitialAd reports the orientation it measured while building its request URL,
        // while a VideoAd always reports landscape.
        this.setRequestedOrientation(mInterstitialAd.getScreenOrientation());
        mInterstitialAd.setOnAdCanBeClosed(this);
        mView = mInterstitialAd.createView();
        mViewContainer = new FrameLayout(this);
        mViewContainer.addView(mView);

        // Sizes below are in dp converted to pixels; at density 2.0 the button is 40 by 40 px with
        // 10 px top and right margins.
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (20 * density), (int) (20 * density));
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.setMargins(0, (int) (5 * density), (int) (5 * density), 0);

        mBtnClose = new Button(this);
        mBtnClose.setTag("BUTTON_NAME_CLOSE");
        mBtnClose.setText("\u2573");
        mBtnClose.setBackgroundDrawable(new BackgroundButtonClose());
        mBtnClose.setTextColor(Color.BLACK);
        mBtnClose.setPadding((int) (1 * density), 0, (int) (1 * density), (int) (1 * density));
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // An ad that cannot be closed yet starts with the button hidden, and onAdCanBeClosed shows
        // it again later.
        if (!mInterstitialAd.canBeClosed()) {
            mBtnClose.setVisibility(View.GONE);
        }
        mViewContainer.addView(mBtnClose, layoutParams);
        setContentView(mViewContainer);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mInterstitialAd;
    }

    @Override
    public void onBackPressed() {
        // While the ad forbids closing, back is swallowed; otherwise the listener gets onAdClose
        // before the activity finishes.
        if (mInterstitialAd.canBeClosed()) {
            mInterstitialAd.close();
            super.onBackPressed();
        }
    }

    @Override
    public void onAdCanBeClosed() {
        // The visibility change is posted to the button's thread because the callback can come
        // from a background thread, such as the VideoAd skip timer.
        mBtnClose.post(new Runnable() {
            @Override
            public void run() {
                mBtnClose.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPause() {
        if (mView != null && mView instanceof IAdView) {
            ((IAdView)mView).onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null && mView instanceof IAdView) {
            ((IAdView)mView).onResume();
        }
    }
}
