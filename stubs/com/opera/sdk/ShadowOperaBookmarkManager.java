// Stand-in for the browser engine's native side (see README): the engine's bookmarks, which it
// keeps through the SDK's bookmark manager.
package com.opera.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaBookmarkManager.class)
public class ShadowOperaBookmarkManager {
    @Implementation
    protected static long nativeInitBookmarkManager(OperaBookmarkManager bookmarkManager) {
        return Engine.add(bookmarkManager);
    }
}
