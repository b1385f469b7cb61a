// Stand-in for the browser engine's Java part (see README): the engine's data directory.
package org.chromium.base;

import android.util.Log;

public class PathUtils {
    public static void setPrivateDataDirectorySuffix(String suffix) {
        Log.i("engine", "data directory suffix: " + suffix);
    }
}
