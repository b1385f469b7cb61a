/*
 * Sends a blocking HTTP POST through HttpURLConnection and returns the response body as a byte
 * array. An IOException is logged and turned into a null result rather than thrown, and the
 * connection is released on every path.
 */
package com.opera.sony.uva.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpUtils {

    /**
     * Returns the full response body for HTTP 200, and null for any other status or an
     * IOException. An empty array therefore means a successful response with an empty body, which
     * is not the same as failure.
     */
    public static byte[] httpPost(final String url, final Map<String, String> requestProperties,
            final byte[] data) {
        Log.i(TAG, "Performing HTTP POST request: "
                + "url=" + url + ", headers=" + requestProperties + ", data=" + data);

        HttpURLConnection conn = null;
        byte[] result = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Output must be enabled before getOutputStream can carry a request body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // A null map sends no extra headers.
            if (requestProperties != null) {
                for (final Map.Entry<String, String> pair : requestProperties.entrySet()) {
                    conn.setRequestProperty(pair.getKey(), pair.getValue());
                }
            }

            // The body is written only when it is non-empty; a null or zero-length array sends a
            // POST with no body.
            if (data != null && data.length > 0) {
                final OutputStream os = conn.getOutputStream();
                try {
                    os.write(data);
                    os.flush();
                } finally {
                    os.close();
                }
            }

            // getResponseCode sends the request if it has not gone out yet and blocks until the
            // status line arrives.
            final int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Unexpected HTTP POST response code: " + responseCode);
            } else {
                final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final byte[] buffer = new byte[BUFFER_SIZE];
                try {
                    int bytesRead;
                    // Copies the stream in BUFFER_SIZE chunks until read returns -1 at end of
                    // stream.
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                } finally {
                    bis.close();
                }
                result = bos.toByteArray();
                Log.i(TAG, "Received HTTP POST response: length=" + result.length);
            }

        } catch (final IOException e) {
            Log.e(TAG, "Error while performing HTTP POST request", e);

        } finally {
            // conn stays null when URL parsing or opening fails, hence the check before
            // disconnecting.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    private static final String TAG = "uva_util_HttpUtils";
    private static final int BUFFER_SIZE = 1024;

    private HttpUtils() {}
}
