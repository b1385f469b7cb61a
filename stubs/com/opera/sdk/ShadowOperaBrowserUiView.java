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
        openTab(ui, startUrl);
        return pointer;
    }

    @Implementation
    protected void nativeDispose(long nativePtr) {
        Engine.remove(nativePtr);
    }

    @Implementation
    protected void nativeLoadUrlInNewTab(long nativePtr, String url) {
        Log.i(Engine.TAG, "new tab: " + url);
        openTab(Engine.<BrowserUi>get(nativePtr), url);
    }

    @Implementation
    protected void nativeLoadUrlInCurrentTab(long nativePtr, String url) {
        Log.i(Engine.TAG, "current tab: " + url);
        currentTab(Engine.<BrowserUi>get(nativePtr)).loadUrl(url);
    }

    @Implementation
    protected void nativeGoBackOrForward(long nativePtr, int steps) {
        Log.i(Engine.TAG, "go back or forward " + steps);
        OperaContentView tab = currentTab(Engine.<BrowserUi>get(nativePtr));
        if (tab.canMoveInHistory(steps)) {
            tab.moveInHistory(steps);
        }
    }

    @Implementation
    protected void nativeReload(long nativePtr) {
        currentTab(Engine.<BrowserUi>get(nativePtr)).reload();
    }

    @Implementation
    protected void nativeStop(long nativePtr) {
        currentTab(Engine.<BrowserUi>get(nativePtr)).stopLoading();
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

    /** The new tab is made through the manager, shown in front of the others and made primary. */
    private static void openTab(BrowserUi ui, String url) {
        long[] tabs = (long[]) Engine.call(ui.manager, "getAvailableViews");
        for (long tab : tabs) {
            Engine.<OperaContentView>get(tab).hide();
        }
        long tab = (Long) Engine.call(ui.manager, "addEmptyView", -1);
        Engine.call(ui.manager, "setPrimaryView", tab);
        OperaContentView view = Engine.get(tab);
        view.show();
        view.setFocus();
        view.loadUrl(url);
    }

    private static OperaContentView currentTab(BrowserUi ui) {
        return Engine.get((Long) Engine.call(ui.manager, "getPrimaryView"));
    }
}
