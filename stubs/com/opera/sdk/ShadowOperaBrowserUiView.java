// Stand-in for the browser engine's native side (see README): the browser UI, which keeps the
// tabs in the view's content view manager, the current tab being its primary view, and the
// zoom factor.
package com.opera.sdk;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowViewGroup;

@DoNotInstrument
@Implements(OperaBrowserUiView.class)
public class ShadowOperaBrowserUiView extends ShadowViewGroup {
    private static final class BrowserUi {
        OperaContentViewManager manager;
        double zoomFactor = 1.0;
    }

    @Implementation
    protected static long nativeInit(OperaBrowserUiView browserUiView, long nativeContentViewManager,
            String startUrl) {
        BrowserUi ui = new BrowserUi();
        ui.manager = Engine.get(nativeContentViewManager);
        Log.i(Engine.TAG, "browser UI " + ui.manager.getWidth() + "x" + ui.manager.getHeight()
                + ", start URL " + startUrl);
        long pointer = Engine.add(ui);
        Engine.newTab(ui.manager).loadUrl(startUrl);
        return pointer;
    }

    @Implementation
    protected void nativeDispose(long nativePtr) {
        Engine.remove(nativePtr);
    }

    @Implementation
    protected void nativeLoadUrlInNewTab(long nativePtr, String url) {
        Log.i(Engine.TAG, "new tab: " + url);
        Engine.newTab(Engine.<BrowserUi>get(nativePtr).manager).loadUrl(url);
    }

    @Implementation
    protected void nativeLoadUrlInCurrentTab(long nativePtr, String url) {
        Log.i(Engine.TAG, "current tab: " + url);
        Engine.currentTab(Engine.<BrowserUi>get(nativePtr).manager).loadUrl(url);
    }

    @Implementation
    protected void nativeGoBackOrForward(long nativePtr, int steps) {
        Log.i(Engine.TAG, "go back or forward " + steps);
        OperaContentView tab = Engine.currentTab(Engine.<BrowserUi>get(nativePtr).manager);
        if (tab.canMoveInHistory(steps)) {
            tab.moveInHistory(steps);
        }
    }

    @Implementation
    protected void nativeReload(long nativePtr) {
        Engine.currentTab(Engine.<BrowserUi>get(nativePtr).manager).reload();
    }

    @Implementation
    protected void nativeStop(long nativePtr) {
        Engine.currentTab(Engine.<BrowserUi>get(nativePtr).manager).stopLoading();
    }

    @Implementation
    protected double nativeGetZoomFactor(long nativePtr) {
        return Engine.<BrowserUi>get(nativePtr).zoomFactor;
    }

    @Implementation
    protected void nativeZoom(long nativePtr, double zoomFactor) {
        Log.i(Engine.TAG, "zoom " + zoomFactor);
        Engine.<BrowserUi>get(nativePtr).zoomFactor = zoomFactor;
    }
}
