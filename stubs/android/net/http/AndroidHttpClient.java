// Replacement for android.net.http.AndroidHttpClient, which Android 35 no longer has (see README).
// Each request goes over the platform's HttpURLConnection and comes back as an Apache HttpCore
// response. (Apache HttpClient's own transport cannot load under Robolectric, whose Android jar
// keeps older org.apache.http.conn.ssl classes.)
package android.net.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {
    private final String mUserAgent;

    private AndroidHttpClient(String userAgent) {
        mUserAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("User-Agent", mUserAgent);
            for (Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            // The request's entity is never written, so a POST body is not sent, unlike the
            // platform client.
            int status = connection.getResponseCode();
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                    connection.getResponseMessage());
            try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayEntity entity = new ByteArrayEntity(body != null ? body.readAllBytes() : new byte[0]);
                entity.setContentType(connection.getContentType());
                response.setEntity(entity);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Does nothing here, while the platform client shuts down its connection manager.
     */
    public void close() {
    }
}
