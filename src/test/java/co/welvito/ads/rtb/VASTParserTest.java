/*
 * Parses the shared test VAST once and checks every field the parser fills.
 */
package co.welvito.ads.rtb;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class VASTParserTest {

    @Test
    public void readsEachFieldOfVast() {
        // Padding newlines and spaces around the media URL must be trimmed, and the CDATA
        // impression must read like the plain one.
        VASTAd vastAd = new VASTParser().parse(AdServerTest.vast("http://localhost/", "<MediaFile>\n http://localhost/a.mp4 \n</MediaFile>"));
        assertEquals("Test", vastAd.adSystem);
        assertEquals("Title", vastAd.adTitle);
        assertEquals(List.of("http://localhost/imp1", "http://localhost/imp2"), vastAd.impressions);
        assertEquals("00:00:15", vastAd.creative.duration);
        assertEquals(List.of("http://localhost/landing"), vastAd.creative.videoClicks);
        assertEquals(List.of("http://localhost/a.mp4"), vastAd.creative.mediaFiles);
    }
}
