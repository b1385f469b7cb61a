// Stand-in for the browser engine's native side (see README): the engine's media element, which
// keeps each player's state, logs what the player reports, and pauses a player whose resources
// are revoked.
package com.opera.sdk.media;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Player.class)
public class ShadowPlayer {
    static final String TAG = "engine";

    private static final Map<Long, Integer> sStates = new ConcurrentHashMap<>();

    @RealObject
    private Player mPlayer;

    @Implementation
    protected int nativeGetState(long nativePtr) {
        Integer state = sStates.get(nativePtr);
        return state != null ? state : Player.PLAYER_STATE_IDLE;
    }

    @Implementation
    protected void nativeSetState(long nativePtr, int state) {
        Log.i(TAG, "player " + nativePtr + " state " + state);
        sStates.put(nativePtr, state);
    }

    @Implementation
    protected boolean nativeSetStateIfNotIdle(long nativePtr, int state) {
        if (nativeGetState(nativePtr) == Player.PLAYER_STATE_IDLE) {
            return false;
        }
        nativeSetState(nativePtr, state);
        return true;
    }

    @Implementation
    protected void nativeNotifyPositionUpdated(long nativePtr, double position) {
        Log.i(TAG, "player " + nativePtr + " position " + position);
    }

    @Implementation
    protected void nativeNotifyDurationChanged(long nativePtr, double durationInSeconds) {
        Log.i(TAG, "player " + nativePtr + " duration " + durationInSeconds);
    }

    @Implementation
    protected void nativeNotifyVideoResized(long nativePtr, int width, int height) {
        Log.i(TAG, "player " + nativePtr + " video " + width + "x" + height);
    }

    @Implementation
    protected void nativeNotifyPlaybackEnd(long nativePtr) {
        Log.i(TAG, "player " + nativePtr + " ended");
    }

    @Implementation
    protected void nativeNotifySeekCompleted(long nativePtr) {
        Log.i(TAG, "player " + nativePtr + " seek completed");
    }

    @Implementation
    protected void nativeNotifyDecodingError(long nativePtr, int reason) {
        Log.i(TAG, "player " + nativePtr + " decoding error " + reason);
    }

    @Implementation
    protected void nativeNotifyDownloadError(long nativePtr) {
        Log.i(TAG, "player " + nativePtr + " download error");
    }

    @Implementation
    protected void nativeNotifyBufferingStarted(long nativePtr) {
        Log.i(TAG, "player " + nativePtr + " buffering");
    }

    @Implementation
    protected void nativeNotifyBufferingFinished(long nativePtr) {
        Log.i(TAG, "player " + nativePtr + " buffered");
    }

    @Implementation
    protected void nativeNotifyResourcesRevoked(long nativePtr, boolean permanent) {
        Log.i(TAG, "player " + nativePtr + " resources revoked" + (permanent ? " for good" : ""));
        mPlayer.pause();
    }
}
