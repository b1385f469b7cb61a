package com.opera.sdk.media;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the engine's part for the media tests: creates players as the engine does, through the
 * players' own constructors and init(), and makes their surfaces come and go as the display does.
 */
public final class EngineMedia {
    private static long sNextPlayer = 0x5000;

    private EngineMedia() {}

    /** Every media URL plays for the given time, prepared at once. */
    public static void serveMedia(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public static UrlPlayer urlPlayer(String url, String cookies, String userAgent) {
        UrlPlayer player = new UrlPlayer(MediaBackend.getMediaBackendClient(), sNextPlayer++, url, cookies, userAgent);
        player.init();
        return player;
    }

    public static MediaPlayer mediaPlayer(UrlPlayer player) {
        return player.getMediaPlayer();
    }

    /** The display creates the surface of the view. */
    public static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }
}
