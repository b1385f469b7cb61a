// Stand-in for the browser engine's native side (see README): the manager of a view's tabs.
package com.opera.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaContentViewManager.class)
public class ShadowOperaContentViewManager {
    @Implementation
    protected static long nativeInit(OperaContentViewManager viewManager) {
        return Engine.add(viewManager);
    }

    @Implementation
    protected void nativeDispose(long nativeViewManager) {
        Engine.remove(nativeViewManager);
    }
}
