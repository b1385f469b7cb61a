/*
 * Gives tests an activity with Opera initialized the way an SDK caller would do it. config places
 * the home and dir paths under the activity's files dir, with no command-line arguments and
 * multi-process mode. start initializes Opera only while the singleton is not yet initialized, so
 * later calls in the same process just build a fresh activity. idle runs the main looper's queued
 * tasks, which is where initialization completes and asynchronous answers are delivered.
 */
package com.opera.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * An activity of an SDK caller, with Opera initialized as the caller initializes it.
 */
public final class SdkHost {
    private SdkHost() {}

    public static Opera.OperaConfig config(final Activity activity) {
        return new Opera.OperaConfig() {
            @Override
            public String getOperaHome() {
                // Both paths are built from getFilesDir, so each activity's values point into the
                // app's private files.
                return new File(activity.getFilesDir(), "opera_home").getPath();
            }

            @Override
            public String getOperaDir() {
                return new File(activity.getFilesDir(), "opera_dir").getPath();
            }

            @Override
            public String[] getCommandLineArgs() {
                return null;
            }

            @Override
            public boolean isSingleProcess() {
                return false;
            }
        };
    }

    public static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Opera singleton stays initialized across calls, and initialize refuses a repeat, so
        // it is called only the first time.
        if (!Opera.getInstance().isInitialized()) {
            Opera.getInstance().initialize(activity, config(activity));
            // initialize finishes asynchronously, and idling here lets callers use Opera as soon
            // as start returns.
            idle();
        }
        return activity;
    }

    public static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
