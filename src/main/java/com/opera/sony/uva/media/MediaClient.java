package com.opera.sony.uva.media;

import android.view.SurfaceHolder;

/**
 * Interface to android media services
 */
public interface MediaClient
{
    /**
     * Creates and binds the media renderer video surface
     * @return video surface
     */
    SurfaceHolder createVideoSurface();

    /**
     * Removes the media renderer video surface
     * @param holder surface holder
     */
    void removeVideoSurface(SurfaceHolder holder);

    /**
     * Sets the position and size of the video surface
     * @param holder surface holder
     * @param x left position
     * @param y top position
     * @param width video width
     * @param height video height
     */
    void setVideoSurfacePosition(SurfaceHolder holder, int x, int y, int width, int height);

    /**
     * Requests audio focus
     * @param audioClient audio client to be notified when focus state changes
     * @return focus state
     */
    int requestAudioFocus(AudioClient audioClient);

    /**
     * Abandons audio focus
     * @param audioClient audio client to be notified when focus state changes
     */
    void abandonAudioFocus(AudioClient audioClient);

    /**
     * Returns current audio focus state
     * @return audio focus state
     */
    int getAudioFocusState();

    /**
     * Returns extension handler for video player specific messages
     * @return extension handler
     */
    ExtensionHandler getExtensionHandler();

    /**
     * Returns a cookie associated with the URL
     * @param url URL
     */
    String getCookie(String url);

    /**
     * Sets a cookie associated with the URL
     * @param url URL
     * @param value cookie value
     */
    void setCookie(String url, String value);
}
