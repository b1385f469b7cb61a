// Stand-in for the browser engine's native side (see README): the media element's track list,
// which logs the tracks a URL player reports.
package com.opera.sdk.media;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(UrlPlayer.class)
public class ShadowUrlPlayer extends ShadowPlayer {
    @Implementation
    protected void nativeNotifyTrackAdd(long nativePlayer, Track t) {
        Log.i(TAG, "player " + nativePlayer + " track " + t.getId() + " added: type " + t.getType()
                + ", kind " + t.getKind() + ", language " + t.getLanguage() + ", label \"" + t.getLabel()
                + "\"" + (t.isSelectedByDefault() ? ", selected" : ""));
    }

    @Implementation
    protected void nativeNotifyTrackRemove(long nativePlayer, int trackId) {
        Log.i(TAG, "player " + nativePlayer + " track " + trackId + " removed");
    }

    @Implementation
    protected void nativeNotifyTrackRemoveAll(long nativePlayer) {
        Log.i(TAG, "player " + nativePlayer + " tracks removed");
    }
}
