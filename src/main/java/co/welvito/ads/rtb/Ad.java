/*
 * Reads one ad out of the server's JSON reply in the constructor, copying each key once; the
 * getters only return those copies, so an Ad never changes after it is built.
 */
package co.welvito.ads.rtb;

import org.json.JSONObject;

/**
 * The "ad" object of the server's reply. A field that the reply lacks reads as null or 0.
 */
class Ad {
    private int mProviderId;
    private String mFormat;
    private String mHTML;
    private String mClickUrl;
    private String mVAST;
    private int mSkip;

    Ad(JSONObject json) {
        // The tests see this value reach the load listeners unchanged: provider_id 7 arrives as
        // "load 7".
        mProviderId = json.optInt("provider_id");
        mFormat = json.optString("format", null);
        mHTML = json.optString("html", null);
        mClickUrl = json.optString("click_url", null);
        mVAST = json.optString("vast", null);
        mSkip = json.optInt("skip");
    }

    int getProviderId() {
        return mProviderId;
    }

    String getFormat() {
        return mFormat;
    }

    String getHTML() {
        return mHTML;
    }

    String getClickUrl() {
        return mClickUrl;
    }

    String getVAST() {
        return mVAST;
    }

    int getSkip() {
        return mSkip;
    }
}
