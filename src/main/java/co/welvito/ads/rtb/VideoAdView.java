/*
 * Plays a VideoAd's first media file at full size inside a black FrameLayout, with a spinner until
 * the player is prepared and a remaining-time label in the bottom left. Preparation hides the
 * spinner, fires the impression, reports the show (which starts the skip timer), starts the
 * countdown and only then makes the view clickable. Completion stops the countdown and the player
 * and unlocks closing. AdActivity forwards pause and resume, so playback continues from the saved
 * position.
 */
package co.welvito.ads.rtb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoAdView extends FrameLayout implements IAdView {

    private VideoAd mVideoAd;
    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    private Timer mVideoTimer;
    private TextView mVideoTimeline;

    /**
     * Completion can arrive before the skip timer fires; setCanBeClosed then reveals the close
     * button early.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mVideoTimer != null) {
                mVideoTimer.cancel();
                mVideoTimer = null;
            }
            if (mVideoView != null) {
                mVideoView.suspend();
                mVideoView.stopPlayback();
            }
            mVideoAd.setCanBeClosed();
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mProgressBar.setVisibility(GONE);
            mVideoAd.trackImpression();
            mVideoAd.adShow();
            startTimer();
            // The click listener is installed here, so taps before the video is ready do nothing.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mVideoAd.click();
                }
            });
        }
    };

    public VideoAdView(@NonNull Context context, VideoAd videoAd) {
        super(context);
        mVideoAd = videoAd;
        // Main-looper handler used to start playback after attachment.
        mHandler = new Handler(Looper.getMainLooper());
        setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        mVideoView = new VideoView(getContext());
        mVideoView.setOnPreparedListener(onPreparedListener);
        mVideoView.setOnCompletionListener(onCompletionListener);
        addView(mVideoView, layoutParams);

        float density = getResources().getDisplayMetrics().density;
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutParams.setMargins(0, (int) (5 * density), (int) (5 * density), 0);
        mVideoTimeline = new TextView(getContext());
        mVideoTimeline.setText("buffering...");
        mVideoTimeline.setTextColor(0xFF999999);
        addView(mVideoTimeline, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mProgressBar = new ProgressBar(getContext());
        addView(mProgressBar, layoutParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Playback starts in a posted task rather than during attachment; a VASTAd with no media
        // file reports onAdShowFailed.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String url = null;
                VASTAd.Creative creative = mVideoAd.getVastAd().creative;
                if (creative != null && creative.mediaFiles.size() > 0) {
                    url = mVideoAd.getVastAd().creative.mediaFiles.get(0);
                }
                if (url == null) {
                    mVideoAd.showFailed();
                } else {
                    mVideoView.setVideoURI(Uri.parse(url));
                    if (mVideoView != null) {
                        mVideoView.start();
                    } else {
                        mVideoAd.showFailed();
                    }
                }
            }
        };
        mHandler.post(runnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves the window when AdActivity is destroyed, so the countdown ends with it.
        if (mVideoTimer != null) {
            mVideoTimer.cancel();
            mVideoTimer = null;
        }
        super.onDetachedFromWindow();
    }

    private void startTimer() {
        mVideoTimer = new Timer();
        // Ticks every 500 ms, starting after 500 ms. The TimerTask runs on the Timer's own thread,
        // so the label is updated through the Activity's UI thread, and the context must therefore
        // be an Activity.
        mVideoTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView != null) {
                            // Remaining time is rounded up to whole seconds: a 30000 ms video at
                            // 12400 ms played has 17600 ms left, shown as 18.
                            long duration = Math.round(Math.ceil((mVideoView.getDuration() - mVideoView.getCurrentPosition()) / 1000.0));
                            mVideoTimeline.setText(String.format("%s seconds remaining...", duration));
                        }
                    }
                });
            }
        }, 500, 500);
    }

    /**
     * Playback position in ms, saved by onPause and restored by onResume.
     */
    private int position = 0;
    @Override
    public void onPause() {
        if (mVideoView != null) {
            position = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    public void onResume() {
        if (mVideoView != null) {
            // Seeks back before starting again, so the video resumes where it paused rather than
            // from the beginning.
            mVideoView.seekTo(position);
            mVideoView.start();
        }
    }
}
