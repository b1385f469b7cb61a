/*
 * Relays audio focus results from the main thread to the backend thread, where it advances the
 * shared AudioFocusController state and then notifies its callback. A loss while
 * REQUESTING_WHILE_ABANDONING re-issues a request, and a gain while ABANDONING_WHILE_REQUESTING
 * re-issues an abandon. Other losses or gains set UNFOCUSED or FOCUSED, while ducking only
 * notifies.
 */
package com.opera.sdk.uva.media;

import android.media.AudioManager;

import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

class AudioFocusClient implements AudioClient {
    AudioFocusController controller;

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Focus results are delivered on the main thread, and the controller state is touched only
        // on the backend thread.
        ThreadUtils.throwIfNotOnMainThread();

        ThreadUtils.postOnBackendThread(new Runnable() {
            @Override
            public void run() {
                // focusState keeps the raw value even for unexpected codes, which the default
                // branch only logs without changing state.
                controller.focusState = focusChange;
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (controller.state
                                == AudioFocusController.State.REQUESTING_WHILE_ABANDONING) {
                            controller.requestFocus();
                        } else {
                            controller.state = AudioFocusController.State.UNFOCUSED;
                        }
                        controller.callback.onFocusLost();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        controller.callback.onFocusDuck();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (controller.state
                                == AudioFocusController.State.ABANDONING_WHILE_REQUESTING) {
                            controller.abandonFocus();
                        } else {
                            controller.state = AudioFocusController.State.FOCUSED;
                        }
                        controller.callback.onFocusGained();
                        break;
                    default:
                        Log.e("AudioFocusController", "Unexpected audio focus state:" + focusChange);
                }
            }
        });
    }
}
