/*
 * Holds what VideoAd and VideoAdView read from a parsed VAST document; its lists start empty
 * rather than null.
 */
package co.welvito.ads.rtb;

import java.util.ArrayList;
import java.util.List;

public class VASTAd {

    String adSystem;
    String adTitle;
    List<String> impressions = new ArrayList<String>();
    Creative creative = new Creative();

    static class Creative {
        String duration;
        List<String> videoClicks = new ArrayList<String>();
        List<String> mediaFiles = new ArrayList<String>();
    }
}
