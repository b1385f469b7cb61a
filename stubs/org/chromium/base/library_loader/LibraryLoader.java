// Stand-in for the browser engine's Java part (see README): there is no engine library to load.
package org.chromium.base.library_loader;

import android.util.Log;

public class LibraryLoader {
    public static void ensureInitialized() throws ProcessInitException {
        // This never throws, unlike Chromium's LibraryLoader, which throws ProcessInitException
        // when the native library fails to load.
        Log.i("engine", "library loaded");
    }
}
