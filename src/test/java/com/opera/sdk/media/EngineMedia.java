/*
 * Acts as the engine toward media players for tests. installDecoders and serveMedia set up
 * Robolectric's codec list, decoders and media player once. The player factories each take a fresh
 * player number, build the player through its constructor, reflectively where that constructor is
 * hidden, and call init() before returning it. Later calls act on the returned players directly,
 * except trackAdded, which reaches into a sample player's private data source. createSurface
 * stands in for the display by firing surfaceCreated on the callbacks a player registered on a
 * SurfaceView's holder.
 */
package com.opera.sdk.media;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opera.sdk.media.sony.SonyMtkUrlPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the engine's part for the media tests: creates players as the engine does, through the
 * players' own constructors and init(), and makes their surfaces come and go as the display does.
 */
public final class EngineMedia {
    /**
     * Shared by all factories and never reset, so player numbers stay unique across tests in one
     * JVM, starting at 0x5000.
     */
    private static long sNextPlayer = 0x5000;

    private EngineMedia() {}

    /**
     * The TV's decoders: AVC up to High profile, level 4.1, AAC and raw audio. They pass their
     * input on as output.
     */
    public static void installDecoders() {
        // One profile-level entry, High profile at level 4.1, attached only to the video codec.
        MediaCodecInfo.CodecProfileLevel avc = new MediaCodecInfo.CodecProfileLevel();
        avc.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        avc.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC,
                MediaFormat.MIMETYPE_AUDIO_RAW}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            // Each codec is named after its MIME type, which ShadowNamedMediaCodec relies on to
            // find a codec's info by name. Only video advertises the surface color format; audio
            // gets no profiles and null color formats.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format)
                            .setProfileLevels(mime.startsWith("video/") ? new MediaCodecInfo.CodecProfileLevel[] {avc}
                                    : new MediaCodecInfo.CodecProfileLevel[0])
                            .setColorFormats(mime.startsWith("video/") ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface} : null)
                            .build())
                    .build());
            // Input and output buffers are 64 KiB each, and the decoder copies each input buffer
            // straight to output, so decoded data equals what was queued.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                    (in, out) -> out.put(in)));
        }
    }

    /** Every media URL plays for the given time, prepared at once. */
    public static void serveMedia(int durationMs) {
        // Every data source reports durationMs and a preparation delay of 0, so preparing
        // completes at once whatever the URL.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public static UrlPlayer urlPlayer(String url, String cookies, String userAgent) {
        // Takes the next number and then init() runs, matching the order the engine uses; the
        // other factories follow the same two steps.
        UrlPlayer player = new UrlPlayer(MediaBackend.getMediaBackendClient(), sNextPlayer++, url, cookies, userAgent);
        player.init();
        return player;
    }

    /** The TV's URL player, on the MediaTek player. */
    public static UrlPlayer mtkUrlPlayer(String url, String cookies, String userAgent) throws Exception {
        // The constructor is looked up by its exact parameter types and made accessible, because
        // it cannot be called directly from this package.
        Constructor<SonyMtkUrlPlayer> constructor = SonyMtkUrlPlayer.class.getDeclaredConstructor(
                MediaBackendClient.class, long.class, String.class, String.class, String.class);
        constructor.setAccessible(true);
        UrlPlayer player = constructor.newInstance(MediaBackend.getMediaBackendClient(), sNextPlayer++, url, cookies, userAgent);
        player.init();
        return player;
    }

    /** A sample player reading the samples the engine queues for the source (EngineSamples). */
    public static SamplePlayer samplePlayer(long source) {
        SamplePlayer player = new SamplePlayer(MediaBackend.getMediaBackendClient(), sNextPlayer++,
                new SampleDataSource(source));
        player.init();
        return player;
    }

    /** The engine tells a sample player's data source of a new track. */
    public static void trackAdded(SamplePlayer player, long trackId) throws Exception {
        // mDataSource is private, so both the field and SampleDataSource.onTrackAdded are reached
        // reflectively; renaming either breaks this at run time, not at compile time.
        Field dataSource = SamplePlayer.class.getDeclaredField("mDataSource");
        dataSource.setAccessible(true);
        Method onTrackAdded = SampleDataSource.class.getDeclaredMethod("onTrackAdded", long.class);
        onTrackAdded.setAccessible(true);
        onTrackAdded.invoke(dataSource.get(player), trackId);
    }

    public static void play(Player player) {
        player.play();
    }

    /** The engine hands a player the media keys' crypto object. */
    public static void setMediaCrypto(Player player, MediaCrypto crypto) {
        player.setMediaCrypto(crypto);
    }

    public static void setVideoRect(Player player, int x, int y, int width, int height) {
        player.setVideoRect(x, y, width, height);
    }

    public static void release(Player player) {
        player.release();
    }

    public static boolean canPlayType(String type, String... codecs) {
        // The third argument is passed as null.
        return new PlayerCapabilities().canPlayType(type, codecs, null);
    }

    /** A track of a stream, as a device's player describes it. */
    public static MediaPlayer.TrackInfo trackInfo(int type, String language) throws Exception {
        // Only the language is set, so anything reading other keys from the track's format finds
        // nothing.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        // TrackInfo's (int, MediaFormat) constructor is not public, hence the reflective call.
        Constructor<MediaPlayer.TrackInfo> constructor =
                MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
        constructor.setAccessible(true);
        return constructor.newInstance(type, format);
    }

    public static MediaPlayer mediaPlayer(UrlPlayer player) {
        return player.getMediaPlayer();
    }

    /** The display creates the surface of the view. */
    public static void createSurface(SurfaceView view) {
        // Fires surfaceCreated on every callback registered so far with the view's holder.
        // ShadowTvSurfaceView makes that holder carry a real Surface, so players can use it at
        // once.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }
}
