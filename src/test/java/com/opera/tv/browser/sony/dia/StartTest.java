/*
 * Starts SonyBrowserUiActivity through Launch with different intents and checks what start-up
 * leaves behind. That is the files copied under the app's data directory, the Opera engine and
 * media backend set up, and the browser UI view made with the intent's URL and content size. The
 * launcher intent gets about:blank at 1280x720 instead. When the copy fails, start-up instead
 * shows a fatal dialog and makes no view, and that dialog's positive button finishes the activity.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.opera.sdk.Opera;
import com.opera.sdk.media.MediaBackend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCopiesFilesInitializesEngineAndSetsUpViewWithUrlAndContentSize() throws Exception {
        // The content size goes in as string extras; the engine log checked below shows it joined
        // as 1920x1080, next to the intent's data URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/"))
                .putExtra("content-width", "1920").putExtra("content-height", "1080");
        SonyBrowserUiActivity activity = Launch.start(intent).get();
        Launch.idle();

        String dataDir = activity.getApplicationInfo().dataDir;
        assertTrue(new File(dataDir, "opera_home/README").isFile());
        assertTrue(new File(dataDir, "opera_dir/README").isFile());
        assertTrue(Opera.getInstance().isInitialized());
        assertNotNull(MediaBackend.getMediaBackendClient());
        assertNotNull(activity.getOperaBrowserUiView());
        assertTrue(Launch.engineLog().contains("browser UI 1920x1080, start URL http://example.org/"));
    }

    @Test
    public void launcherStartOpensBlankPageAtDefaultSize() throws Exception {
        Launch.start(new Intent(Intent.ACTION_MAIN));

        assertTrue(Launch.engineLog().contains("browser UI 1280x720, start URL about:blank"));
    }

    @Test
    public void fileSystemFailureShowsFatalDialogThatEndsActivity() throws Exception {
        // A plain file where the app's opera_home directory goes makes the copy fail.
        File home = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "opera_home");
        assertTrue(home.getParentFile().isDirectory() || home.getParentFile().mkdirs());
        // createNewFile must return true, so the path was free before; otherwise the failure this
        // test needs would not be set up.
        assertTrue(home.createNewFile());

        SonyBrowserUiActivity activity = Launch.start(new Intent(Intent.ACTION_MAIN)).get();

        AlertDialog dialog = Launch.fatalDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Unable to initialize file system"));
        // Start-up stops at the failed copy, so no browser UI view exists.
        assertEquals(null, activity.getOperaBrowserUiView());
        // The activity is checked as finishing only after the positive button's click and
        // Launch.idle.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(activity.isFinishing());
    }
}
