/*
 * Callback through which a MediaClient reports audio focus changes as focusChange codes.
 */
package com.opera.sony.uva.media;

public interface AudioClient
{
    void onAudioFocusChange(int focusChange);
}
