/*
 * Starts one new thread per request, runs it with HttpURLConnection, and posts the outcome back
 * through a Handler bound to the main looper, so callers never block. The worker sets method and
 * headers, writes the optional body as UTF-8, reads whatever body came back as UTF-8 text, and
 * settles the status, response and error message. The posted Runnable then picks the callback by
 * whether an error message was set. Calls share no state: each has its own thread, connection and
 * Handler.
 */
package co.welvito.requests;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP requests on a background thread. The handler is called on the main thread: onSuccess for a
 * 2xx reply, onError for any other status or an I/O failure.
 */
public class AsyncHttpRequest {

    public interface ResponseHandler {
        void onSuccess(int statusCode, String response);
        void onError(int statusCode, String errorMessage, String response);
    }

    public static void executeRequest(String url, ResponseHandler responseHandler) {
        // The short form sends a GET with no headers and no body.
        executeRequest(null, "GET", url, new HashMap<String, String>(), null, responseHandler);
    }

    public static void executeRequest(Context context, final String method, final String url,
                                      final HashMap<String, String> headers, final String body,
                                      final ResponseHandler responseHandler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These stay 0 and null when the connection fails before a status arrives, so
                // onError then gets code 0 and no response.
                int statusCode = 0;
                String response = null;
                String errorMessage;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes("UTF-8"));
                        }
                    }
                    statusCode = connection.getResponseCode();
                    // For statuses of 400 and up the body is on the error stream, which can be
                    // null when the server sent none; response then stays null.
                    InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                    response = in == null ? null : read(in);
                    connection.disconnect();
                    // Only 2xx counts as success: 204 gives 204 / 100 = 2, while 302 reads its
                    // body from the input stream yet still gets "HTTP error 302".
                    errorMessage = statusCode / 100 == 2 ? null : "HTTP error " + statusCode;
                } catch (IOException e) {
                    errorMessage = e.toString();
                }
                // Copied into final locals because the anonymous Runnable can capture only
                // effectively final variables.
                final int code = statusCode;
                final String text = response;
                final String error = errorMessage;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            responseHandler.onSuccess(code, text);
                        } else {
                            responseHandler.onError(code, error, text);
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
