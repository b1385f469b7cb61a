/*
 * Logs each stream open under the tag "mediaplayer", with the URI and request headers, before
 * Robolectric's media player handles it, so tests can read back exactly what a player sent.
 */
package com.opera.sdk.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer, which logs the request it opens a stream with (tag "mediaplayer"),
 * headers included, as the TV's network trace would show it.
 */
@DoNotInstrument
@Implements(MediaPlayer.class)
public class ShadowTvMediaPlayer extends ShadowMediaPlayer {
    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // Logged before delegating, so the request appears even if the superclass throws.
        Log.i("mediaplayer", "open " + uri + " with " + headers);
        super.setDataSource(context, uri, headers);
    }
}
