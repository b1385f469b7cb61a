package com.opera.sdk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * Internal utility class for Android systems.
 */
@JNINamespace("opera::android")
/* package */ class OperaAndroidUtil {
    /**
     * Throws an exception if this method is not called from Main Thread.
     */
    public static void assertOnMainThread() {
        // Compares loopers, so a background thread that has its own Looper still fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Method must be called form Main Thead");
        }
    }

    /**
     * Device scale factor.
     *
     * In Android OS, scaling factor depends on the device's pixel density (dpi).
     * The standard dpi is 160 (mdpi) and its scale factor is 1.
     * Higher density devices have larger scale values (for example,
     * high density is 240 dpi and its scale factor is 1.5 and
     * extra high density is 320 dpi and its scale factor is 2).
     *
     * @return Display density of the application context.
     */
    @CalledByNative
    public static float getDeviceScaleFactor() {
        // Depends on initialize having set the app context. Before that, getAppContext returns
        // null.
        return Opera.getInstance().getAppContext().getResources().getDisplayMetrics().density;
    }

    /**
     * @return Returns true if two Rect are similar (they can be both null).
     */
    public static boolean areRectsEqual(Rect r1, Rect r2) {
        // Two nulls count as equal. A null and a non-null Rect do not.
        if (r1 != null) {
            return r1.equals(r2);
        } else {
            return r2 == null;
        }
    }

    /**
     * @return Returns true if two RectF are similar (they can be both null).
     */
    public static boolean areRectFsEqual(RectF r1, RectF r2) {
        // Same null rules as areRectsEqual, applied to RectF.
        if (r1 != null) {
            return r1.equals(r2);
        } else {
            return r2 == null;
        }
    }
}
