/*
 * MediaBackend reads the context once, at registration, to keep the application context. The other
 * methods serve players: video surfaces, audio focus and playback settings.
 */
package com.opera.sdk.media;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * What the host application gives the media backend: video surfaces, audio focus and settings.
 * Register it with {@link MediaBackend#setMediaBackendClient(MediaBackendClient)}.
 */
public interface MediaBackendClient {
    /**
     * Must not return null for a registered client, since setMediaBackendClient calls
     * getApplicationContext on it.
     */
    Context getContext();

    /**
     * Creates a surface for one player's video. Called on the UI thread.
     */
    SurfaceHolder createVideoSurface();

    /**
     * Takes back a holder that createVideoSurface returned.
     */
    void removeVideoSurface(SurfaceHolder holder);

    void setVideoSurfacePosition(SurfaceHolder holder, int x, int y, int width, int height);

    /**
     * @return the audio focus state after the request, an android.media.AudioManager AUDIOFOCUS_
     *         value
     */
    int requestAudioFocus(AudioClient client);

    void abandonAudioFocus(AudioClient client);

    int getAudioFocusState();

    /**
     * Delay of the audio output, in milliseconds, that playback makes up for.
     */
    int getAudioDelayTimeMs();

    boolean getTracksSupportEnabled();
}
