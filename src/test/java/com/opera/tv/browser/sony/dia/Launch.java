/*
 * Drives the activity through creation under Robolectric, then polls until start-up settles, so
 * each test begins from a known state. The other helpers run posted main-looper work and read the
 * shared log buffer for the "engine" tag. Only engineAnswers clears that buffer, so callers clear
 * it themselves between steps.
 */
package com.opera.tv.browser.sony.dia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the browser activity under Robolectric as the system would, and waits until it has set
 * up its browser view or shown why it could not.
 */
final class Launch {
    private Launch() {}

    static ActivityController<SonyBrowserUiActivity> start(Intent intent) throws InterruptedException {
        ActivityController<SonyBrowserUiActivity> controller =
                Robolectric.buildActivity(SonyBrowserUiActivity.class, intent).setup();
        // The app's files are copied on a background thread.
        for (int i = 0; i < 250 && controller.get().getOperaBrowserUiView() == null
                && fatalDialog() == null; i++) {
            // Polls at most 250 times, about 5 seconds. The sleep lets the background copy
            // progress, and idle() runs what it posted to the main looper. On timeout the
            // controller is still returned, so callers check the browser view themselves.
            Thread.sleep(20);
            idle();
        }
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine stand-in logged, a line each. */
    static String engineLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** What the engine logged since the last call, once the main looper is idle. */
    static String engineAnswers() {
        idle();
        String log = engineLog();
        ShadowLog.clear();
        return log;
    }

    /** The dialog shown last, unless it is the start's progress dialog. */
    static AlertDialog fatalDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without this check the start's spinner would
        // count as fatal and end the wait at once.
        return dialog instanceof ProgressDialog ? null : dialog;
    }
}
