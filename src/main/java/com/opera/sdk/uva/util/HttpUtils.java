/*
 * Sends one blocking HTTP POST and returns the whole response body as bytes. Every failure,
 * whether a status other than 200 or an IOException, is logged and turned into a null return, so
 * callers cannot tell an empty body from an error except by null. The connection is always
 * disconnected in the finally block.
 */
package com.opera.sdk.uva.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpUtils {

    private static final String TAG = "uva_util_HttpUtils";

    private HttpUtils() {
        /* Intentionally empty. */
    }

    /**
     * Headers may be null, and a null or empty body sends no request body.
     */
    public static byte[] post(String url, Map<String, String> headers, byte[] data) {
        Log.info(TAG, "Performing HTTP POST request: " +
                "url=" + url + ", " +
                "headers=" + headers + ", " +
                "data=" + data);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // The output stream is closed in its own finally block so a failed write still
            // releases it before the outer catch runs.
            if (data != null && data.length > 0) {
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(data);
                    output.flush();
                } finally {
                    output.close();
                }
            }

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; other 2xx codes also return null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.warning(TAG, "Unexpected HTTP POST response code: " + responseCode);
                return null;
            }

            InputStream input = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream result = new ByteArrayOutputStream();

            // Copies the body in 1024-byte chunks until read returns -1, so the response size is
            // bounded only by memory.
            byte[] buffer = new byte[1024];
            try {
                int length;
                while ((length = input.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
            } finally {
                input.close();
            }

            byte[] response = result.toByteArray();
            Log.info(TAG, "Received HTTP POST response: length=" + response.length);
            return response;
        } catch (IOException exception) {
            Log.error(TAG, "Error while performing HTTP POST request", exception);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
