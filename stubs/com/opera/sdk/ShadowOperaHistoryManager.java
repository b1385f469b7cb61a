// Stand-in for the browser engine's native side (see README): the engine's history, which it
// keeps through the SDK's history manager.
package com.opera.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaHistoryManager.class)
public class ShadowOperaHistoryManager {
    @Implementation
    protected static long nativeInitHistoryManager(OperaHistoryManager manager) {
        return Engine.add(manager);
    }
}
