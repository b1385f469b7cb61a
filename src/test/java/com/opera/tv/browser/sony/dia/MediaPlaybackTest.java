/*
 * Drives the media layer the way the engine does and checks what the activity makes of it. URL
 * players get surfaces in the video plane and follow audio focus, the Mtk player reports track
 * changes, and a sample player feeds audio to AudioTrack. Capability queries answer by the
 * installed decoders. Each test starts from a launched activity with serveMedia(10000) set up, a
 * cookie for the test host and a cleared log.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCrypto;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.mediatek.MtkMediaPlayer;
import com.opera.sdk.OperaCookieManager;
import com.opera.sdk.drm.ClearKeyDrm;
import com.opera.sdk.media.EngineMedia;
import com.opera.sdk.media.EngineSamples;
import com.opera.sdk.media.MediaPlayerTrack;
import com.opera.sdk.media.SamplePlayer;
import com.opera.sdk.media.UrlPlayer;
import com.opera.sdk.media.sony.SonyMtkUrlPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    private static final String VIDEO = "http://a.example/video.mp4";

    private SonyBrowserUiActivity activity;
    private FrameLayout videoPlane;

    @Before
    public void start() throws Exception {
        activity = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        videoPlane = activity.findViewById(R.id.video_plane);
        EngineMedia.serveMedia(10000);
        // The Mtk player picks this cookie up itself although it is passed null, while the plain
        // URL player sends only the cookie it is given.
        OperaCookieManager.getInstance().setCookie("http://a.example/", "id=7");
        // Start-up and cookie lines are dropped, so index 0 of the mediaplayer log is the player's
        // open line.
        ShadowLog.clear();
    }

    /** The engine creates the player; the display creates its surface; the engine places and plays it. */
    private SurfaceView show(UrlPlayer player) {
        Launch.idle();
        // The newest surface is the last child, so with several players each call picks the one
        // just created.
        SurfaceView surface = (SurfaceView) videoPlane.getChildAt(videoPlane.getChildCount() - 1);
        // Every step is followed by an idle because the activity applies it on the main looper.
        // The rectangle 10,20,640,360 gives the width 640 and the y of 20 asserted below.
        EngineMedia.setVideoRect(player, 10, 20, 640, 360);
        Launch.idle();
        EngineMedia.createSurface(surface);
        Launch.idle();
        EngineMedia.play(player);
        Launch.idle();
        return surface;
    }

    @Test
    public void urlPlayerPlaysInVideoPlaneAndGivesWayToOtherAudio() throws Exception {
        UrlPlayer player = EngineMedia.urlPlayer(VIDEO, OperaCookieManager.getInstance().getCookie(VIDEO), "agent");
        SurfaceView surface = show(player);
        assertEquals(640, surface.getLayoutParams().width);
        assertEquals(20f, surface.getY(), 0f);
        // The plain MediaPlayer is expected to get the cookie and user agent as request headers.
        assertEquals("open " + VIDEO + " with {Cookie=id=7, User-Agent=agent}",
                ShadowLog.getLogsForTag("mediaplayer").get(0).msg);
        MediaPlayer mediaPlayer = EngineMedia.mediaPlayer(player);
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(Launch.engineLog().contains(" duration 10.0\n"));
        // A duration of 10.0 goes with serveMedia(10000), and the 600 ms sleep gives time for at
        // least one position report.
        Thread.sleep(600);
        Launch.idle();
        assertTrue(Launch.engineLog().contains(" position "));

        // Ducking is expected to halve the volume and regaining focus to restore it. A transient
        // loss pauses the player and revokes its resources, and a permanent loss revokes them for
        // good.
        Tv.changeAudioFocus(activity, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        Launch.idle();
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        Tv.changeAudioFocus(activity, AudioManager.AUDIOFOCUS_GAIN);
        Launch.idle();
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        Tv.changeAudioFocus(activity, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Launch.idle();
        assertTrue(Launch.engineLog().contains(" resources revoked\n"));
        assertFalse(mediaPlayer.isPlaying());
        Tv.changeAudioFocus(activity, AudioManager.AUDIOFOCUS_LOSS);
        Launch.idle();
        assertTrue(Launch.engineLog().contains(" resources revoked for good\n"));

        // Played to its end, the player is prepared again and waits for the next play().
        EngineMedia.play(player);
        // Advancing the looper clock by 10 seconds, the served duration, lets the played media
        // reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Launch.engineLog().contains(" ended\n"));
        assertFalse(EngineMedia.mediaPlayer(player).isPlaying());

        EngineMedia.release(player);
        Launch.idle();
        // Release must remove the player's surface, leaving the plane empty.
        assertEquals(0, videoPlane.getChildCount());
    }

    @Test
    public void mtkPlayerOpensStreamWithAppCookiesAndReportsTrackChangesOnce() throws Exception {
        UrlPlayer player = EngineMedia.mtkUrlPlayer(VIDEO, null, "agent");
        Launch.idle();
        EngineMedia.createSurface((SurfaceView) videoPlane.getChildAt(0));
        MtkMediaPlayer mtk = ((SonyMtkUrlPlayer) player).getMtkMediaPlayer();
        MtkMediaPlayer.Track video = new MtkMediaPlayer.Track(0, EngineMedia.trackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"), 4, true);
        MtkMediaPlayer.Track audio = new MtkMediaPlayer.Track(1, EngineMedia.trackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "en"), 4, true);
        MtkMediaPlayer.Track subtitles = new MtkMediaPlayer.Track(2, EngineMedia.trackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, "fi"), 1, false);
        // The first track list reports every track as added, with a label built from its type,
        // kind and language.
        mtk.setStreamTracks(Arrays.asList(video, audio));
        Launch.idle();
        assertTrue(ShadowLog.getLogsForTag("mtk").stream().anyMatch(item -> item.msg.equals("open " + VIDEO + " cookie=id=7 user agent=agent")));
        assertTrue(Launch.engineLog().contains(" track 0 added: type 2, kind 4, language und, label \"Video - Main - und\""));
        assertTrue(Launch.engineLog().contains(" track 1 added: type 1, kind 4, language en, label \"Audio - Main - en\""));

        ShadowLog.clear();
        // The second list keeps track 0, drops track 1 and adds track 2, and only that difference
        // should be reported. The regex strips the player-id prefix so the expected text does not
        // depend on the player's number.
        mtk.setStreamTracks(Arrays.asList(video, subtitles));
        Launch.idle();
        assertEquals("track 1 removed\ntrack 2 added: type 3, kind 7, language fi, label \"Text - Subtitles - fi\"\n",
                Launch.engineLog().replaceAll("player \\d+ ", ""));
    }

    @Test
    public void audioFocusIsGivenBackWhenLastPlayerLetsGo() throws Exception {
        UrlPlayer first = EngineMedia.urlPlayer(VIDEO, null, "agent");
        // Deselecting a track before the player is shown must not stop it opening. With no cookie
        // passed, the open line carries only the user agent.
        first.deselectTrack(new MediaPlayerTrack(2, EngineMedia.trackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, "fi"), true));
        show(first);
        assertEquals("open " + VIDEO + " with {User-Agent=agent}", ShadowLog.getLogsForTag("mediaplayer").get(0).msg);
        UrlPlayer second = EngineMedia.urlPlayer(VIDEO, null, "agent");
        show(second);
        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Two players share one focus request made with GAIN. Releasing the first must keep focus,
        // and only releasing the last one abandons it.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        EngineMedia.release(first);
        Launch.idle();
        assertEquals(null, shadowOf(audio).getLastAbandonedAudioFocusListener());
        EngineMedia.release(second);
        Launch.idle();
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusListener() != null);
    }

    @Test
    public void samplePlayerPlaysTheSamplesTheEngineHandsIt() throws Exception {
        EngineMedia.installDecoders();
        long source = EngineSamples.newSource();
        EngineSamples.addTrack(source, 1, "audio/mp4a-latm");
        for (int i = 0; i < 5; i++) {
            // Five 3528-byte samples spaced 20000 apart. If they are 16-bit stereo, 3528 bytes are
            // 882 frames, which is 20 ms at 44100 Hz, and the last sample starts at 0.08 s.
            EngineSamples.queueAudio(source, 1, i * 20000, new byte[3528], 44100, 2);
        }
        AtomicInteger written = new AtomicInteger();
        // Counts the bytes AudioTrack receives from any track. The listener is removed in finally
        // because the registration is static and would otherwise reach later tests.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            SamplePlayer player = EngineMedia.samplePlayer(source);
            EngineMedia.trackAdded(player, 1);
            Launch.idle();
            EngineMedia.play(player);
            // The audio sink gets the five samples after the silence that starts it.
            for (int i = 0; i < 100 && written.get() < 5 * 3528; i++) {
                // Waits at most 100 × 20 ms, about 2 s, for 5 × 3528 = 17640 bytes; the assertion
                // after the try fails if they never arrive.
                Thread.sleep(20);
            }
            // New media keys: the decoder goes on with the next samples through a new codec.
            EngineMedia.setMediaCrypto(player, new MediaCrypto(ClearKeyDrm.CLEARKEY_UUID, new byte[0]));
            // These samples, at 0.1 s and 0.12 s, must play through the new codec; the loop below
            // waits for position 0.1 to show that they did.
            EngineSamples.queueAudio(source, 1, 100000, new byte[3528], 44100, 2);
            EngineSamples.queueAudio(source, 1, 120000, new byte[3528], 44100, 2);
            for (int i = 0; i < 100 && !Launch.engineLog().contains(" position 0.1\n"); i++) {
                Thread.sleep(20);
                Launch.idle();
            }
            // End of stream must lead to an ended report, which the next loop waits for before the
            // player is released.
            EngineSamples.queueEndOfStream(source, 1);
            for (int i = 0; i < 100 && !Launch.engineLog().contains(" ended\n"); i++) {
                Thread.sleep(20);
                Launch.idle();
            }
            EngineMedia.release(player);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // Position 0.06 comes from the first five samples, and 0.1 from the samples queued after
        // the key change.
        assertTrue(written.get() >= 5 * 3528);
        assertTrue(Launch.engineLog().contains(" position 0.06\n"));
        assertTrue(Launch.engineLog().contains(" position 0.1\n"));
        assertTrue(Launch.engineLog().contains(" ended\n"));
    }

    @Test
    public void capabilitiesAnswerForTypesAndCodecsTheTvHas() {
        EngineMedia.installDecoders();
        assertTrue(EngineMedia.canPlayType("video/mp4", "avc1.42E01E", "mp4a.40.2"));
        // An empty type and codec are expected to count as playable. An unknown type, an
        // unsupported container and codec pair, and an AVC codec string the decoders don't cover
        // are not.
        assertTrue(EngineMedia.canPlayType("", ""));
        assertFalse(EngineMedia.canPlayType("video/x-unknown"));
        assertFalse(EngineMedia.canPlayType("video/webm", "vp9"));
        assertFalse(EngineMedia.canPlayType("video/mp4", "avc1.64003C"));
    }
}
