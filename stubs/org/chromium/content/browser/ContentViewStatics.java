// Stand-in for the browser engine's Java part (see README): the engine's shared timers.
package org.chromium.content.browser;

import android.util.Log;

public class ContentViewStatics {
    public static void setWebKitSharedTimersSuspended(boolean suspend) {
        Log.i("engine", suspend ? "timers suspended" : "timers resumed");
    }
}
