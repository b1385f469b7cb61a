package com.opera.sdk.uva.media;

import android.view.SurfaceHolder;

public interface MediaClient {

    SurfaceHolder getSurfaceHolder();

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    void setSurfaceGeometry(SurfaceHolder holder, int width, int height, int left, int top);

    /**
     * Requests audio focus for the given client.
     *
     * @param audioClient identifies the audio client
     * @return the resulting audio focus value
     */
    int requestAudioFocus(AudioClient audioClient);

    /**
     * Returns nothing; AudioFocusController reports the loss to the client itself after this call.
     */
    void abandonAudioFocus(AudioClient audioClient);

}
