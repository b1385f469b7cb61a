package com.opera.sdk.media;

/**
 * Receives audio focus changes for a client registered through
 * {@link MediaBackendClient#requestAudioFocus(AudioClient)}.
 */
public interface AudioClient {
    /**
     * @param focusChange one of the android.media.AudioManager AUDIOFOCUS_ values
     */
    void onAudioFocusChange(int focusChange);
}
