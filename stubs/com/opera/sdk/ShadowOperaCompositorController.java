// Stand-in for the browser engine's native side (see README): the compositor, which draws
// nothing.
package com.opera.sdk;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaCompositorController.class)
public class ShadowOperaCompositorController {
    @Implementation
    protected long nativeInit(long rootWindowPointer) {
        return Engine.add(this);
    }

    @Implementation
    protected void nativeDispose(long nativeCompositor) {
        Engine.remove(nativeCompositor);
    }

    @Implementation
    protected void nativeSetSurface(long nativeCompositor, Surface surface, int width, int height,
            int pixelFormat) {
        Log.i(Engine.TAG, "compositor surface " + (surface == null ? "none"
                : width + "x" + height + " format " + pixelFormat));
    }
}
