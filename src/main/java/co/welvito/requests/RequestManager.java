/*
 * Builds each request URI from the server base URL in the app's manifest meta-data, looked up
 * again on every call, plus a path and the ad type.
 */
package co.welvito.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds the ad server's URLs. The server's base URL comes from the host app's manifest:
 * {@code <meta-data android:name="co.welvito.ads.SERVER_URL" android:value="http://host/"/>}.
 */
public class RequestManager {

    public static final String SERVER_URL = "co.welvito.ads.SERVER_URL";

    /**
     * Returns {@code <server base URL><path>?type=<adType>}.
     */
    public static Uri.Builder baseUrlBuilder(Context context, String path, int adType) {
        String serverUrl;
        try {
            serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Uri.parse(serverUrl).buildUpon()
                .appendEncodedPath(path)
                .appendQueryParameter("type", String.valueOf(adType));
    }
}
