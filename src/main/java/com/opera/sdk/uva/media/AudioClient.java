package com.opera.sdk.uva.media;

/**
 * Receives audio focus changes for a client registered through {@link MediaClient}.
 */
public interface AudioClient {
    /**
     * Notification of an audio focus change.
     *
     * @param focusChange one of the values
     *                    {@link android.media.AudioManager#AUDIOFOCUS_GAIN},
     *                    {@link android.media.AudioManager#AUDIOFOCUS_LOSS},
     *                    {@link android.media.AudioManager#AUDIOFOCUS_LOSS_TRANSIENT},
     *                    or {@link android.media.AudioManager#AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}
     */
    void onAudioFocusChange(int focusChange);
}
