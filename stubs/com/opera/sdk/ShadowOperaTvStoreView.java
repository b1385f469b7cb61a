// Stand-in for the browser engine's native side (see README): the TV Store, which opens its
// portal and https: applications in the view's one tab.
package com.opera.sdk;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowViewGroup;

@DoNotInstrument
@Implements(OperaTvStoreView.class)
public class ShadowOperaTvStoreView extends ShadowViewGroup {
    private static final class TvStore {
        OperaContentViewManager manager;
        String serverUrl;
    }

    @Implementation
    protected static long nativeInit(OperaTvStoreView sdkView, long oContentsPtr, String serverUrl,
            String nativePlatformModel) {
        Log.i(Engine.TAG, "TV Store " + serverUrl + " for " + nativePlatformModel);
        TvStore store = new TvStore();
        store.manager = Engine.get(oContentsPtr);
        store.serverUrl = serverUrl;
        return Engine.add(store);
    }

    @Implementation
    protected void nativeDispose(long view) {
        Engine.remove(view);
    }

    @Implementation
    protected boolean nativeLaunchRunApiUrl(long view, String url) {
        if (!url.startsWith("https://")) {
            Log.i(Engine.TAG, "TV Store application refused: " + url);
            return false;
        }
        Log.i(Engine.TAG, "TV Store application: " + url);
        open(Engine.<TvStore>get(view).manager, url);
        return true;
    }

    @Implementation
    protected void nativeLaunchPortal(long view) {
        TvStore store = Engine.get(view);
        Log.i(Engine.TAG, "TV Store portal: " + store.serverUrl);
        open(store.manager, store.serverUrl);
    }

    private static void open(OperaContentViewManager manager, String url) {
        OperaContentView tab = Engine.currentTab(manager);
        (tab != null ? tab : Engine.newTab(manager)).loadUrl(url);
    }
}
