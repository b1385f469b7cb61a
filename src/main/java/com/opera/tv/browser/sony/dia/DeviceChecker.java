/*
 * Rejects unsupported devices: unless two vendor classes load and the build manufacturer and model
 * match, check() throws UnsupportedOperationException.
 */
package com.opera.tv.browser.sony.dia;

import android.os.Build;

public class DeviceChecker {

    public static void check() {
        try {
            Class.forName("com.sony.dtv.remotetouchpad.gesture.UXGestureDetector");
            Class.forName("com.mediatek.MtkMediaPlayer");
        } catch ( ClassNotFoundException e ) {
            throw new UnsupportedOperationException();
        }
        // The manufacturer must match exactly, while the model need only contain the substring.
        if ( !(Build.MANUFACTURER.equals("Sony") && Build.MODEL.contains("BRAVIA")) ) {
            throw new UnsupportedOperationException();
        }
    }

}
