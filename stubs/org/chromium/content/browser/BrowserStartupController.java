// Stand-in for the browser engine's Java part (see README): starting the browser process
// always succeeds, reported on the main looper as the engine does.
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BrowserStartupController {
    public interface StartupCallback {
        void onSuccess(boolean alreadyStarted);

        void onFailure();
    }

    private static BrowserStartupController sInstance;

    private boolean mStarted;

    public static BrowserStartupController get(Context context) {
        if (sInstance == null) {
            sInstance = new BrowserStartupController();
        }
        return sInstance;
    }

    public void startBrowserProcessesAsync(final StartupCallback callback, boolean singleProcess) {
        Log.i("engine", "browser process started" + (singleProcess ? " (single process)" : ""));
        final boolean alreadyStarted = mStarted;
        mStarted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(alreadyStarted);
            }
        });
    }
}
