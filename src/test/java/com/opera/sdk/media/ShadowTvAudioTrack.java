/*
 * Reports the track's playback rate as its own sample rate.
 */
package com.opera.sdk.media;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack, which plays at its sample rate as a device's does.
 */
@DoNotInstrument
@Implements(AudioTrack.class)
public class ShadowTvAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack mAudioTrack;

    /**
     * The playback rate always equals the rate the track was built with.
     */
    @Implementation
    protected int native_get_playback_rate() {
        return mAudioTrack.getSampleRate();
    }
}
