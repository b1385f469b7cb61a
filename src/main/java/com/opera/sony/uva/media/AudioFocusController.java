package com.opera.sony.uva.media;

import android.media.AudioManager;

import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

/**
 * Manages requesting and releasing audio focus from/to the system through {@link MediaClient}.
 *
 * This class does NOT control playback itself; it informs about audio focus gain, loss and
 * ducking through {@link AudioFocusCallback}.
 */
class AudioFocusController
{
    private static final String TAG = "AudioFocusController";

    /**
     * Allows to notify the controller's owner about audio focus state changes.
     */
    public interface AudioFocusCallback
    {
        /**
         * Called (on backend thread) when the audio focus is lost or abandoned.
         */
        void onAudioFocusLost();

        /**
         * Called (on backend thread) when the audio focus is gained.
         */
        void onAudioFocusGained();

        /**
         * Called (on backend thread) when audio focus changes with the intention to
         * reduce the volume while not interrupting video playback.
         */
        void onAudioFocusStartDucking();
    }

    /** Describes the current state of the focus request state machine */
    private enum State
    {
        /** The {@link #requestAudioFocus} has not been called. */
        UNFOCUSED,
        /** The {@link #requestAudioFocus} has been called and will be forwarded. But has not
         * returned yet.*/
        REQUESTING,
        /** The {@link #requestAudioFocus} has returned successfully and
         * {@link #abandonAudioFocus} has not been called. */
        FOCUSED,
        /** The {@link #abandonAudioFocus} has been called and will be forwarded. But has not
         * returned yet.*/
        ABANDONING,
        /** Once the pending focus request returns, the focus should be abandoned.*/
        ABANDONING_WHILE_REQUESTING,
        /** After the pending abandon returns, the focus should be requested again.*/
        REQUESTING_WHILE_ABANDONING,
    }

    /**
     * MediaClient is only called on the main thread. All state below is only touched on the
     * backend thread.
     */
    private final MediaClient mMediaClient;
    private final AudioFocusCallback mCallback;

    private State mCurrentState = State.UNFOCUSED;
    /**
     * The last focus value reported. It starts as LOSS, so canPlayAudio is false until a gain
     * arrives.
     */
    private int mAudioFocusState = AudioManager.AUDIOFOCUS_LOSS;

    public AudioFocusController(MediaClient mediaClient, AudioFocusCallback callback)
    {
        mMediaClient = mediaClient;
        mCallback = callback;
    }

    /**
     * This method should be called on backend thread.
     *
     * Initiates an asynchronous request for the audio focus.
     * - Clients should wait for onAudioFocusGained callback before starting playback.
     * - If the focus is lost the client will be notified via onAudioFocusLost callback.
     * - Calls made while a request is pending or the focus is held have no effect.
     */
    public void requestAudioFocus()
    {
        ThreadUtils.throwIfNotOnBackendThread();
        switch (mCurrentState)
        {
            // These states already hold the focus or will end up holding it.
            case REQUESTING:
            case REQUESTING_WHILE_ABANDONING:
            case FOCUSED:
                break;
            // The abandon was still queued behind the pending request, so cancelling the abandon
            // is enough.
            case ABANDONING_WHILE_REQUESTING:
                mCurrentState = State.REQUESTING;
                break;
            // Requesting waits until the pending abandon reports its loss.
            case ABANDONING:
                mCurrentState = State.REQUESTING_WHILE_ABANDONING;
                break;
            case UNFOCUSED:
                internalRequestAudioFocus();
                break;
            default:
                throw new IllegalStateException("currentState=" + mCurrentState);
        }
    }

    /**
     * This method should be called on backend thread.
     *
     * Initiates an asynchronous request to return the audio focus back to the system.
     * Clients do not need to wait on any callbacks.
     */
    public void abandonAudioFocus()
    {
        ThreadUtils.throwIfNotOnBackendThread();
        switch (mCurrentState)
        {
            case REQUESTING:
                mCurrentState = State.ABANDONING_WHILE_REQUESTING;
                break;
            // The abandon still pending serves, so only the queued request is dropped.
            case REQUESTING_WHILE_ABANDONING:
                mCurrentState = State.ABANDONING;
                break;
            case FOCUSED:
                internalAbandonAudioFocus();
                break;
            case ABANDONING_WHILE_REQUESTING:
            case ABANDONING:
            case UNFOCUSED:
                break;
            default:
                throw new IllegalStateException("currentState=" + mCurrentState);
        }
    }

    private void internalRequestAudioFocus()
    {
        ThreadUtils.throwIfNotOnBackendThread();
        mCurrentState = State.REQUESTING;
        // The result returns through mAudioClient, which reposts to the backend thread. So state
        // changes stay on one thread.
        ThreadUtils.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Report the returned focus state through the same path as later changes
                int focusState = mMediaClient.requestAudioFocus(mAudioClient);
                mAudioClient.onAudioFocusChange(focusState);
            }
        });
    }

    private void internalAbandonAudioFocus()
    {
        ThreadUtils.throwIfNotOnBackendThread();
        mCurrentState = State.ABANDONING;
        ThreadUtils.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                mMediaClient.abandonAudioFocus(mAudioClient);
                // A LOSS is reported for the abandon so the state machine advances. It moves to
                // UNFOCUSED, or re-requests if a request was queued.
                mAudioClient.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            }
        });
    }

    private final AudioClient mAudioClient = new AudioClient()
    {
        @Override
        public void onAudioFocusChange(final int focusChange)
        {
            ThreadUtils.throwIfNotOnMainThread();
            ThreadUtils.postToBackendThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAudioFocusState = focusChange;
                    switch (focusChange)
                    {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // A gain that arrives while an abandon is queued starts the abandon
                            // now. onAudioFocusGained is still called.
                            if (mCurrentState == State.ABANDONING_WHILE_REQUESTING)
                            {
                                internalAbandonAudioFocus();
                            }
                            else
                            {
                                mCurrentState = State.FOCUSED;
                            }
                            mCallback.onAudioFocusGained();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        // A transient loss is handled like a full loss and ends in UNFOCUSED.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (mCurrentState == State.REQUESTING_WHILE_ABANDONING)
                            {
                                internalRequestAudioFocus();
                            }
                            else
                            {
                                mCurrentState = State.UNFOCUSED;
                            }
                            mCallback.onAudioFocusLost();
                            break;
                        // Ducking leaves mCurrentState unchanged; only mAudioFocusState records
                        // it.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            mCallback.onAudioFocusStartDucking();
                            break;
                        default:
                            Log.e(TAG, "Unexpected audio focus state:" + focusChange);
                            break;
                    }
                }
            });
        }
    };

    /**
     * This method should be called on backend thread.
     */
    public boolean canPlayAudio()
    {
        // Playback continues while ducking, at reduced volume.
        return mAudioFocusState == AudioManager.AUDIOFOCUS_GAIN
                || mAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
    }

    /**
     * This method should be called on backend thread.
     */
    public boolean shouldDuck()
    {
        return mAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
    }
}
