/*
 * Runs the browser as a command-line tool under Robolectric. System properties choose the start
 * intent and its extras, and -Dsend gives semicolon-separated commands. deliver() turns each
 * command into page events, dialog input, media or DRM calls, key and touch input, lifecycle steps
 * or new intents. After each command run() prints the zoom, the cursor state and any newly shown
 * dialog. Commands share static state, so media must come before audiofocus or release, and
 * clearkey before addkey.
 */
package com.opera.tv.browser.sony.dia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.mediatek.MtkMediaPlayer;
import com.opera.sdk.EnginePages;
import com.opera.sdk.OperaBrowserUiView;
import com.opera.sdk.OperaCookieManager;
import com.opera.sdk.ShadowOperaContentSettings;
import com.opera.sdk.drm.EngineDrm;
import com.opera.sdk.media.EngineMedia;
import com.opera.sdk.media.EngineSamples;
import com.opera.sdk.media.SamplePlayer;
import com.opera.sdk.media.UrlPlayer;
import com.opera.sdk.media.sony.SonyMtkUrlPlayer;
import com.sony.dtv.remotetouchpad.gesture.UXGestureDetector;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the browser as the launcher, or a VIEW intent when a URL is given, delivers what -Dsend
 * lists to the running activity as the system would, and prints what happened (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunBrowser {
    @Test
    public void run() throws Exception {
        // Log lines go to standard output as they are written, so engine and player lines appear
        // between the printed reports.
        ShadowLog.stream = System.out;
        String url = System.getProperty("url");
        Intent intent = url != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(Intent.ACTION_MAIN);
        // Each -Dextra.NAME=VALUE becomes a string extra NAME on the start intent; unlike
        // intent(), nothing here converts the value's type.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                intent.putExtra(name.substring("extra.".length()), System.getProperty(name));
            }
        }
        ActivityController<SonyBrowserUiActivity> controller = Launch.start(intent);
        // Decoders and a media server are set up after start and before any command, so the media
        // commands can play.
        EngineMedia.installDecoders();
        EngineMedia.serveMedia(60000);
        SonyBrowserUiActivity activity = controller.get();
        Launch.idle();

        // Lists what the start-up copy left in the two data directories.
        String dataDir = activity.getApplicationInfo().dataDir;
        for (String dir : new String[] {"opera_home", "opera_dir"}) {
            System.out.println("app files: " + dir + " " + String.join(", ", new File(dataDir, dir).list()));
        }
        AlertDialog dialog = Launch.fatalDialog();
        if (dialog != null) {
            System.out.println("fatal dialog: " + shadowOf(dialog).getMessage());
        }
        System.out.println(activity.getOperaBrowserUiView() != null ? "browser view set up" : "no browser view");

        // Commands are split on semicolons and their words on runs of spaces. Blank commands are
        // skipped, so a trailing semicolon adds nothing.
        for (String command : System.getProperty("send", "").split(";")) {
            if (!command.trim().isEmpty()) {
                System.out.println("> " + command.trim());
                try {
                    deliver(controller, command.trim().split(" +"));
                } catch (RuntimeException e) {
                    System.out.println("  refused: " + e);
                }
                // Idling after each command lets posted work finish before the state is printed.
                Launch.idle();
                OperaBrowserUiView view = activity.getOperaBrowserUiView();
                if (view != null) {
                    System.out.println("  zoom " + view.getZoomFactor() + ", cursor "
                            + (view.isVirtualCursorVisible() ? "visible" : "hidden"));
                }
                Dialog shown = ShadowDialog.getLatestDialog();
                // Each dialog is printed once: mPrinted remembers the last one reported, so a
                // dialog that stays open across commands is not repeated.
                if (shown != null && shown.isShowing() && shown != mPrinted) {
                    mPrinted = shown;
                    System.out.println("  dialog: " + Tv.describe(shown));
                }
            }
        }
    }

    private Dialog mPrinted;

    private static void deliver(ActivityController<SonyBrowserUiActivity> controller, String[] words)
            throws Exception {
        SonyBrowserUiActivity activity = controller.get();
        OperaBrowserUiView view = activity.getOperaBrowserUiView();
        // The words after the command, joined back with single spaces, give free text such as
        // alert messages. With a single word, this is empty.
        String rest = String.join(" ", Arrays.asList(words).subList(1, words.length));
        switch (words[0]) {
            case "auth":
                EnginePages.httpAuth(view, words[1], words[2]);
                break;
            case "ssl":
                EnginePages.sslError(view, Tv.resource("/certs/a.example.der"), words[1]);
                break;
            case "clientcert":
                // The boolean that the page-event call returns is printed as the tab's answer.
                answer(EnginePages.clientCertificate(view, words[1], Integer.parseInt(words[2])));
                break;
            case "alert":
                answer(EnginePages.alert(view, rest));
                break;
            case "confirm":
                answer(EnginePages.confirm(view, rest));
                break;
            case "prompt":
                answer(EnginePages.prompt(view, rest, ""));
                break;
            case "console":
                answer(EnginePages.console(view, 1, rest));
                break;
            case "quota":
                EnginePages.storageQuota(view, words[1], Long.parseLong(words[2]));
                break;
            case "fullscreen":
            case "exitfullscreen":
                EnginePages.fullscreen(view, words[0].equals("fullscreen"));
                break;
            case "newwindow":
                System.out.println("  the tab answers " + EnginePages.newWindow(view, words[1]));
                break;
            case "closewindow":
                System.out.println("  the tab answers " + EnginePages.closeWindow(view));
                break;
            case "focus":
                EnginePages.requestFocus(view);
                break;
            case "loaderror":
                EnginePages.loadError(view, words[1]);
                Launch.idle();
                System.out.println("  download requested: " + Tv.lastDownload(activity));
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                break;
            case "renderergone":
                EnginePages.rendererGone(view);
                break;
            case "type":
                Tv.type(ShadowDialog.getLatestDialog(), Arrays.copyOfRange(words, 1, words.length));
                break;
            case "ok":
                Tv.ok(ShadowDialog.getLatestDialog());
                break;
            case "cancel":
                Tv.cancel(ShadowDialog.getLatestDialog());
                break;
            case "search":
                // The first word after search is passed apart from the remaining text. rest starts
                // with that word, so cutting off its length leaves the remainder.
                for (String row : Tv.search(words[1], rest.substring(words[1].length()).trim())) {
                    System.out.println("  suggestion: " + row);
                }
                break;
            case "offline":
            case "online":
                Tv.setOnline(activity, words[0].equals("online"));
                break;
            case "cookie":
                OperaCookieManager.getInstance().setCookie(words[1], words[2]);
                break;
            case "media":
            case "mtkmedia":
                String cookie = OperaCookieManager.getInstance().getCookie(words[1]);
                // The player is kept in sPlayer so later audiofocus and release commands act on
                // it.
                sPlayer = words[0].equals("media")
                        ? EngineMedia.urlPlayer(words[1], cookie, ShadowOperaContentSettings.DEFAULT_USER_AGENT)
                        : EngineMedia.mtkUrlPlayer(words[1], cookie, ShadowOperaContentSettings.DEFAULT_USER_AGENT);
                Launch.idle();
                FrameLayout plane = activity.findViewById(R.id.video_plane);
                // The newest surface is the last child of the video plane.
                SurfaceView surface = (SurfaceView) plane.getChildAt(plane.getChildCount() - 1);
                EngineMedia.createSurface(surface);
                // The Mtk player is given a video track and an audio track, so it reports tracks
                // as it does in the tests.
                if (sPlayer instanceof SonyMtkUrlPlayer) {
                    ((SonyMtkUrlPlayer) sPlayer).getMtkMediaPlayer().setStreamTracks(Arrays.asList(
                            new MtkMediaPlayer.Track(0, EngineMedia.trackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"), 4, true),
                            new MtkMediaPlayer.Track(1, EngineMedia.trackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "en"), 4, true)));
                }
                EngineMedia.setVideoRect(sPlayer, 0, 0, 1280, 720);
                EngineMedia.play(sPlayer);
                Launch.idle();
                System.out.println("  video plane: " + plane.getChildCount() + " surface(s), this one at " + (int) surface.getX()
                        + "," + (int) surface.getY() + " " + surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
                // Sleeping lets playback run long enough to report positions.
                Thread.sleep(600);
                break;
            case "audiofocus":
                // Only gain and duck are recognised; any other word means a permanent loss.
                Tv.changeAudioFocus(activity, words[1].equals("gain") ? AudioManager.AUDIOFOCUS_GAIN
                        : words[1].equals("duck") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : AudioManager.AUDIOFOCUS_LOSS);
                Launch.idle();
                MediaPlayer mediaPlayer = EngineMedia.mediaPlayer(sPlayer);
                System.out.println("  media player " + (mediaPlayer.isPlaying() ? "playing" : "paused")
                        + " at volume " + shadowOf(mediaPlayer).getLeftVolume());
                break;
            case "release":
                EngineMedia.release(sPlayer);
                Launch.idle();
                System.out.println("  video plane: " + ((FrameLayout) activity.findViewById(R.id.video_plane)).getChildCount() + " surface(s)");
                break;
            case "samples":
                long source = EngineSamples.newSource();
                EngineSamples.addTrack(source, 1, "audio/mp4a-latm");
                // Queues five 3528-byte samples 20000 apart, as the sample player test does. It
                // then plays for 500 ms before end of stream, and waits another 500 ms before
                // release.
                for (int i = 0; i < 5; i++) {
                    EngineSamples.queueAudio(source, 1, i * 20000, new byte[3528], 44100, 2);
                }
                SamplePlayer samples = EngineMedia.samplePlayer(source);
                EngineMedia.trackAdded(samples, 1);
                Launch.idle();
                EngineMedia.play(samples);
                Thread.sleep(500);
                EngineSamples.queueEndOfStream(source, 1);
                Thread.sleep(500);
                Launch.idle();
                EngineMedia.release(samples);
                break;
            case "canplay":
                System.out.println("  " + EngineMedia.canPlayType(words[1], Arrays.copyOfRange(words, 2, words.length)));
                break;
            case "clearkey":
                // sDrm and sKeyId keep the session for a later addkey. The hex argument serves
                // both as the request's init data and as the key id.
                sDrm = EngineDrm.create("org.w3.clearkey");
                EngineDrm.generateKeyRequest(sDrm, hex(words[1]));
                sKeyId = hex(words[1]);
                break;
            case "addkey":
                // Needs an earlier clearkey in the same run, because sDrm and sKeyId are set only
                // there.
                EngineDrm.addKey(sDrm, hex(words[1]), sKeyId, EngineDrm.lastKeyMessageSession());
                break;
            case "key":
                // The key name is given without its prefix, as in "key DPAD_DOWN". An unknown name
                // yields KEYCODE_UNKNOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1]);
                long now = SystemClock.uptimeMillis();
                // The down event's result decides what is reported, and the up event follows so
                // the press is complete.
                boolean handled = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
                if (!handled) {
                    System.out.println("  left to the system");
                }
                break;
            case "touch":
                MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
                touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                activity.dispatchTouchEvent(touch);
                break;
            case "doubletap":
                UXGestureDetector.doubleTap();
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "stop":
                controller.stop();
                break;
            case "start":
                controller.restart();
                break;
            case "destroy":
                controller.destroy();
                break;
            default:
                // Any other first word is an intent action, which intent() parses together with
                // its data and extras.
                controller.newIntent(intent(words));
                break;
        }
    }

    /**
     * Shared across the commands of one run: the current URL player, and the ClearKey session and
     * its key id.
     */
    private static UrlPlayer sPlayer;
    private static Object sDrm;
    private static byte[] sKeyId;

    private static byte[] hex(String hex) {
        // Two hex digits make one byte, so an odd trailing digit is dropped; for example, 0aff
        // gives the bytes 10 and -1. A non-hex digit throws NumberFormatException, which run()
        // prints as refused.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void answer(boolean answer) {
        System.out.println("  the tab answers " + answer);
    }

    /** ACTION [data] [name=value ...]; values are ints, doubles, booleans or strings. */
    private static Intent intent(String[] words) {
        // A word with a dot is a full action name. VIEW and MAIN get the Android prefix, and any
        // other word gets the browser's own prefix.
        String action = words[0].contains(".") ? words[0]
                : words[0].equals("VIEW") || words[0].equals("MAIN") ? "android.intent.action." + words[0]
                : "opera.intent.action." + words[0];
        Intent intent = new Intent(action);
        for (int i = 1; i < words.length; i++) {
            // A word that is not name=value becomes the data URI; if there are several, the last
            // one wins.
            if (!words[i].matches("[A-Za-z][\\w-]*=.*")) {
                intent.setData(Uri.parse(words[i]));
                continue;
            }
            String name = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(name.length() + 1);
            // Values are typed by pattern: steps=-1 gives an int, zoomStep=0.5 or .5 a double, and
            // true or false a boolean. Anything else, such as 1. or 1e3, stays a string. An
            // integer too large for int matches the first pattern and makes parseInt throw.
            if (value.matches("-?\\d+")) {
                intent.putExtra(name, Integer.parseInt(value));
            } else if (value.matches("-?\\d*\\.\\d+")) {
                intent.putExtra(name, Double.parseDouble(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        return intent;
    }
}
