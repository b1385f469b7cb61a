/*
 * Holds the audio focus state shared with AudioFocusClient and starts focus requests and abandons.
 * Each runs on the backend thread and sets the state. It then posts the MediaClient call to the
 * main thread and feeds the outcome back through audioClient.onAudioFocusChange, which hops back
 * to the backend thread to finish the transition.
 */
package com.opera.sdk.uva.media;

import android.media.AudioManager;

import com.opera.sdk.uva.util.ThreadUtils;

class AudioFocusController {

    enum State {
        UNFOCUSED,
        REQUESTING,
        FOCUSED,
        ABANDONING,
        ABANDONING_WHILE_REQUESTING,
        REQUESTING_WHILE_ABANDONING,
    }

    private AudioClient audioClient;

    private MediaClient mediaClient;

    State state;

    int focusState;

    AudioFocusCallback callback;

    public interface AudioFocusCallback {
        void onFocusGained();
        void onFocusLost();
        void onFocusDuck();
    }

    final void requestFocus() {
        ThreadUtils.throwIfNotOnBackendThread();

        state = State.REQUESTING;

        ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                int audioFocusState = mediaClient.requestAudioFocus(audioClient);
                audioClient.onAudioFocusChange(audioFocusState);
            }
        });
    }

    final void abandonFocus() {
        ThreadUtils.throwIfNotOnBackendThread();

        state = State.ABANDONING;

        ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                mediaClient.abandonAudioFocus(audioClient);
                // Abandoning yields no result value, so AUDIOFOCUS_LOSS is reported to run the
                // loss branch in AudioFocusClient.
                audioClient.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            }
        });
    }
}
