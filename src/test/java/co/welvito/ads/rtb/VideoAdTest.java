/*
 * Drives VideoAd end to end: load with a VAST reply, show in AdActivity, prepare the video by
 * hand, then check playback source, impression tracking, when closing is allowed, thread cleanup
 * and VAST faults. Robolectric plays no video, so tests fire the prepared and completion listeners
 * themselves.
 */
package co.welvito.ads.rtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class VideoAdTest extends AdServerTest {

    private String vast() {
        // Two media files, so the test can check that the first one is played.
        return vast(baseUrl, "<MediaFile>" + baseUrl + "video.mp4</MediaFile><MediaFile>" + baseUrl + "low.mp4</MediaFile>");
    }

    private VideoAd loadVideo(Map<String, Object> fields) throws InterruptedException {
        reply = ad(fields);
        return load(new VideoAd(activity, "id:password"));
    }

    /** Loads and shows a video ad with a skip time of one second, and prepares its video. */
    private AdActivity playVideo(String vast) throws InterruptedException {
        // A skip of 1 shows the close button after about one second, short enough for await's 5 s
        // limit.
        loadVideo(Map.of("format", "video", "vast", vast, "skip", 1)).show();
        AdActivity adActivity = startedAdActivity();
        // Runs tasks posted while the activity was set up, before the tests read its views.
        shadowOf(Looper.getMainLooper()).idle();
        return adActivity;
    }

    private static ShadowVideoView videoView(AdActivity adActivity) {
        // The VideoView is the first child of the ad's VideoAdView.
        return shadowOf((VideoView) ((VideoAdView) adView(adActivity)).getChildAt(0));
    }

    private static void prepare(AdActivity adActivity) {
        // Fires the prepared listener by hand with a null player, as playback would.
        videoView(adActivity).getOnPreparedListener().onPrepared(null);
    }

    @Test
    public void loadSendsVideoTypeAndReportsSuccess() throws Exception {
        VideoAd ad = loadVideo(Map.of("format", "video", "vast", vast()));
        // Video requests carry only type=2, with no size.
        assertEquals(List.of("/ad?type=2"), requests);
        assertEquals(List.of("load 7"), events);
        assertEquals(List.of(baseUrl + "video.mp4", baseUrl + "low.mp4"), ad.getVastAd().creative.mediaFiles);
    }

    @Test
    public void playsFirstMediaFileAndTracksImpressions() throws Exception {
        AdActivity adActivity = playVideo(vast());
        // Landscape even though the default screen is portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, adActivity.getRequestedOrientation());
        assertEquals(baseUrl + "video.mp4", videoView(adActivity).getVideoURIString());
        prepare(adActivity);
        // Hidden right after preparing, until the skip time has passed.
        assertEquals(View.GONE, closeButton(adActivity).getVisibility());
        assertEquals(List.of("load 7", "show"), events);
        // Both Impression URLs, the CDATA one included, are requested on the local server.
        await(() -> requests.containsAll(List.of("/imp1", "/imp2")));
        await(() -> closeButton(adActivity).getVisibility() == View.VISIBLE);
    }

    @Test
    public void clickOrCompletionUnlocksClosing() throws Exception {
        AdActivity adActivity = playVideo(vast());
        prepare(adActivity);
        // Back is ignored until the video has been clicked or has completed.
        adActivity.onBackPressed();
        assertFalse(adActivity.isFinishing());
        // A tap on the ad opens the ClickThrough URL and unlocks closing.
        adView(adActivity).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(baseUrl + "landing", intent.getDataString());
        adActivity.onBackPressed();
        assertTrue(adActivity.isFinishing());
        assertEquals(List.of("load 7", "show", "click", "close"), events);

        // Second round with a fresh ad: completion alone must unlock closing.
        events.clear();
        AdActivity completed = playVideo(vast());
        prepare(completed);
        completed.onBackPressed();
        assertFalse(completed.isFinishing());
        videoView(completed).getOnCompletionListener().onCompletion(null);
        completed.onBackPressed();
        assertTrue(completed.isFinishing());
        assertEquals(List.of("load 7", "show", "close"), events);
    }

    @Test
    public void skipAndCountdownThreadsEndOnceTheAdIsClosed() throws Exception {
        // Threads alive before the ad, for comparison once it is closed.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AdActivity adActivity = playVideo(vast());
        prepare(adActivity);
        await(() -> closeButton(adActivity).getVisibility() == View.VISIBLE);
        closeButton(adActivity).performClick();
        adActivityController.pause().stop().destroy();
        // Passes once no thread exists that was not already alive before, i.e. the ad's own
        // threads have ended.
        await(() -> before.containsAll(Thread.getAllStackTraces().keySet()));
    }

    @Test
    public void vastFaults() throws Exception {
        // Three faults in order: a reply without vast fails the load, a non-VAST document fails
        // parsing, and a VAST with no media file loads but then fails to show.
        loadVideo(Map.of("format", "video"));
        loadVideo(Map.of("format", "video", "vast", "<html></html>"));
        playVideo(vast(baseUrl, ""));
        assertEquals(List.of("failure Video ad format error. VAST is null",
                "failure Video ad parsing error. VAST is invalid", "load 7", "showFailed"), events);
    }
}
