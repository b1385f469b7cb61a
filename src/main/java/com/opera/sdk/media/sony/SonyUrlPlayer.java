/*
 * Adds hooks to UrlPlayer that are called from native code. Property and data attribute calls go,
 * together with this player, to the extension handler of the media backend client. That client
 * must be a SonyMediaBackendClient.
 */
package com.opera.sdk.media.sony;

import com.opera.sdk.media.MediaBackendClient;
import com.opera.sdk.media.UrlPlayer;

import org.chromium.base.CalledByNative;

/**
 * URL player with the Sony extensions: the stream's start date, and properties and data
 * attributes answered by the client's SonyExtensionHandler.
 */
public class SonyUrlPlayer extends UrlPlayer {
    protected SonyUrlPlayer(MediaBackendClient client, long ptr, String url, String cookies,
            String userAgent) {
        super(client, ptr, url, cookies, userAgent);
    }

    /**
     * Start date of the stream in milliseconds since the epoch; NaN when it has none.
     * MediaPlayer does not tell it.
     */
    @CalledByNative
    protected double getStartDate() {
        return Double.NaN;
    }

    @CalledByNative
    protected String getProperty(String name) {
        // The cast throws ClassCastException if the player was built with a client that is not a
        // SonyMediaBackendClient.
        return ((SonyMediaBackendClient) getMediaBackendClient()).getExtensionHandler()
                .getProperty(this, name);
    }

    @CalledByNative
    protected void setDataAttribute(String name, String value) {
        ((SonyMediaBackendClient) getMediaBackendClient()).getExtensionHandler()
                .setDataAttribute(this, name, value);
    }
}
