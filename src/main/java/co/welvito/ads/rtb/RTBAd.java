/*
 * Base for ads fetched from the ad server: load builds the request URL through the subclass, adds
 * Basic authorization made from the key, and sends a GET through AsyncHttpRequest. completeLoad
 * parses the JSON reply; an "ok" status with an "ad" object is stored and reported through
 * loadSuccess, and any other outcome goes through loadFailed. The context is held weakly, so
 * getContext can return null once it is collected.
 */
package co.welvito.ads.rtb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import co.welvito.requests.AsyncHttpRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RTBAd {
    private String mKey;
    private WeakReference<Context> mRefContext;
    private Ad mAd;

    RTBAd(Context context, String key) {
        mRefContext = new WeakReference<>(context);
        mKey = key;
    }

    Context getContext() {
        return mRefContext.get();
    }

    String getKey() {
        return mKey;
    }

    Ad getAd() {
        return mAd;
    }

    abstract Uri.Builder createUriBuilder(Context context);

    public void load() {
        Context context = mRefContext.get();
        if (context == null) {
            loadFailed("context is null");
            return;
        }
        Uri.Builder builder = createUriBuilder(context);
        String serverUrl = builder.build().toString();

        HashMap<String, String> headers = new HashMap<>();
        // The key is read as a user and a password separated by colons, and only the first two
        // parts are used, so "a:b:c" sends a:b; a null key sends no header.
        if (mKey != null) {
            Scanner scan = new Scanner(mKey);
            scan.useDelimiter(":");
            String user_id = scan.next();
            String user_password = scan.next();
            scan.close();
            byte[] authBytes = (user_id + ":" + user_password).getBytes();
            // NO_WRAP keeps the encoded value on one line, as a header value needs.
            String auth = Base64.encodeToString(authBytes, Base64.NO_WRAP);
            headers.put("Authorization", "Basic " + auth);
        }

        AsyncHttpRequest.executeRequest(context, "GET", serverUrl, headers, null,
                new AsyncHttpRequest.ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        completeLoad(response);
                    }

                    @Override
                    public void onError(int statusCode, String errorMessage, String response) {
                        loadFailed(errorMessage);
                    }
                }
        );
    }

    private void completeLoad(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            JSONObject adJson = jsonObject.optJSONObject("ad");
            // A missing status reads as an empty string, so it fails like any status other than
            // ok.
            if (status.equals("ok") && adJson != null) {
                mAd = new Ad(adJson);
                loadSuccess(mAd.getProviderId());
            } else {
                loadFailed(String.format("There is no data downloaded, status: %s", status));
            }
        } catch (JSONException e) {
            loadFailed("There is no data downloaded, status: invalid json");
        }
    }

    public boolean isReadyToShow() {
        // True after any successful parse; a later failed load leaves the earlier Ad in place.
        return mAd != null;
    }

    abstract void loadSuccess(int providerId);
    abstract void loadFailed(String msg);
    abstract void click();
    abstract void trackImpression();

    void openClickUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getContext().startActivity(intent);
    }
}
