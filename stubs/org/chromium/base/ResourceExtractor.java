// Stand-in for the browser engine's Java part (see README): the engine's resource packs.
package org.chromium.base;

import android.util.Log;

import java.util.Arrays;

public class ResourceExtractor {
    public static void setMandatoryPaksToExtract(String... paks) {
        Log.i("engine", "resource packs: " + Arrays.toString(paks));
    }
}
