/*
 * Extends the backend client with per-URL cookie reads and writes and with access to a
 * SonyExtensionHandler.
 */
package com.opera.sdk.media.sony;

import com.opera.sdk.media.MediaBackendClient;

public interface SonyMediaBackendClient extends MediaBackendClient {
    String getCookie(String url);

    void setCookie(String url, String value);

    SonyExtensionHandler getExtensionHandler();
}
