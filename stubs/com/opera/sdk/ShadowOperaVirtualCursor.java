// Stand-in for the browser engine's native side (see README): the cursor image, a plain
// placeholder square with its hotspot at the top left.
package com.opera.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaVirtualCursor.class)
public class ShadowOperaVirtualCursor {
    @Implementation
    protected static Bitmap nativeCreateBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0xFF, 0xC0, 0x00));
        return bitmap;
    }
}
