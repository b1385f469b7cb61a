/*
 * Walks one activity through pause, stop, restart, resume and destroy while a URL player is
 * playing and one cookie is stored. At each step it checks what should happen to the cookies, the
 * tab, the media backend client and the player's MediaPlayer.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.opera.sdk.OperaCookieManager;
import com.opera.sdk.media.EngineMedia;
import com.opera.sdk.media.MediaBackend;
import com.opera.sdk.media.Player;
import com.opera.sdk.media.UrlPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void lifecycleReachesCookiesMediaAndPlayers() throws Exception {
        ActivityController<SonyBrowserUiActivity> controller = Launch.start(new Intent(Intent.ACTION_MAIN));
        SonyBrowserUiActivity activity = controller.get();
        EngineMedia.serveMedia(10000);
        UrlPlayer player = EngineMedia.urlPlayer("http://a.example/video.mp4", null, "agent");
        Launch.idle();
        // After the idle, the player's surface is the first child of the video plane, and the
        // player must be registered against that surface's holder.
        SurfaceView surface = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.video_plane)).getChildAt(0);
        assertSame(player, Player.getPlayerForSurface(surface.getHolder()));
        EngineMedia.createSurface(surface);
        assertNotNull(EngineMedia.mediaPlayer(player));
        // Clearing first makes the stored count exactly one, which the flush message on pause
        // reports.
        OperaCookieManager.getInstance().removeAllCookie();
        OperaCookieManager.getInstance().setCookie("http://a.example/", "session=1");

        ShadowLog.clear();
        controller.pause();
        assertTrue(Launch.engineLog().contains("cookies flushed (1 kept)"));
        assertTrue(Launch.engineLog().contains("tab paused"));
        // Pausing is expected to detach the media backend client, and stopping to free the
        // MediaPlayer. Restart must build the MediaPlayer again before resume makes this activity
        // the client's context once more.
        assertNull(MediaBackend.getMediaBackendClient());
        controller.stop();
        assertNull(EngineMedia.mediaPlayer(player));

        ShadowLog.clear();
        controller.restart();
        assertNotNull(EngineMedia.mediaPlayer(player));
        controller.resume();
        assertTrue(Launch.engineLog().contains("tab resumed"));
        assertSame(activity, MediaBackend.getMediaBackendClient().getContext());

        // After destroy, the cookie is expected to be gone and the activity to hold no browser
        // view.
        controller.pause().stop().destroy();
        assertNull(OperaCookieManager.getInstance().getCookie("http://a.example/"));
        assertNull(activity.getOperaBrowserUiView());
    }
}
