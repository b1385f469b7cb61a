/*
 * Custom view that hosts the TV store's native content and exposes app and portal launching to
 * Java callers. Construction loads the store config, and onInit passes its server URL and model to
 * nativeInit, whose handle every later native call takes. startApp and startPortal both require
 * initialization, call into native code and then make sure the recommendation service is running.
 * Key events are remapped before dispatch, and native callbacks about closed apps, the closed
 * portal and blocked URLs are forwarded to the client, which defaults to DefaultTvStoreClient.
 */
package com.opera.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
public class OperaTvStoreView extends OperaViewBase {
    public OperaTvStoreView(Context context) {
        this(context, null);
    }

    public OperaTvStoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperaTvStoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        config = OperaTvStoreConfig.create(context);
    }

    public void startApp(String url) {
        throwIfNotInitialized();

        if (url.startsWith("otvs:")) {
            url = "https:" + url.substring("otvs:".length());
        }

        if (!nativeLaunchRunApiUrl(nativeView, url))
            throw new RuntimeException("TvStore Application url is invalid.");

        OperaTvStoreRecommendationService.ensureRecommendationsActive(getContext());
    }

    public void startPortal() {
        throwIfNotInitialized();
        nativeLaunchPortal(nativeView);

        OperaTvStoreRecommendationService.ensureRecommendationsActive(getContext());
    }

    /**
     * Null is rejected and the default client is replaced.
     */
    public void setOperaTvStoreClient(OperaTvStoreClient client) {
        throwIfNull(client);
        this.client = client;
    }

    @Override
    protected void onInit() {
        nativeView = nativeInit(
                this, getOperaContentViewManager().getNativeContentViewManager(), config.getServerUrl(), config.getModel());
    }

    @Override
    protected void onDispose() {
        nativeDispose(nativeView);
    }

    /**
     * Copies every field of the event except the key code.
     */
    private KeyEvent remapKey(KeyEvent keyEvent, int newKeyCode) {
        return new KeyEvent(keyEvent.getDownTime(), keyEvent.getEventTime(), keyEvent.getAction(),
                newKeyCode, keyEvent.getRepeatCount(), keyEvent.getMetaState(),
                keyEvent.getDeviceId(), keyEvent.getScanCode(), keyEvent.getFlags(),
                keyEvent.getSource());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back and Escape are delivered to the web content as Backspace.
                keyEvent = remapKey(keyEvent, KeyEvent.KEYCODE_DEL);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggle the play state on each press and send the matching play or pause key.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) playing = !playing;
                // Only the down event flips the state, so the up event of the same press carries
                // the same key. Starting from false, the first press sends PLAY down and up, and
                // the second sends PAUSE.
                keyEvent = remapKey(
                        keyEvent, playing ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE);
                break;
            // F1–F4 stand in for the red, green, yellow and blue programmable keys.
            case KeyEvent.KEYCODE_F1:
                keyEvent = remapKey(keyEvent, KeyEvent.KEYCODE_PROG_RED);
                break;
            case KeyEvent.KEYCODE_F2:
                keyEvent = remapKey(keyEvent, KeyEvent.KEYCODE_PROG_GREEN);
                break;
            case KeyEvent.KEYCODE_F3:
                keyEvent = remapKey(keyEvent, KeyEvent.KEYCODE_PROG_YELLOW);
                break;
            case KeyEvent.KEYCODE_F4:
                keyEvent = remapKey(keyEvent, KeyEvent.KEYCODE_PROG_BLUE);
                break;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Native callbacks go to whichever client is set at the time they fire.
     */
    @CalledByNative
    private void onAppClosed() {
        client.onAppClosed();
    }

    @CalledByNative
    private void onPortalClosed() {
        client.onPortalClosed();
    }

    @CalledByNative
    private void onUrlBlocked(String url) {
        client.onUrlBlocked(url);
    }

    /**
     * Returns the handle stored in nativeView that the other native methods take.
     */
    private static native long nativeInit(
            OperaTvStoreView sdkView, long contentViewManagerPtr, String serverUrl,
            String nativePlatformModel);
    private native void nativeDispose(long view);
    private native boolean nativeLaunchRunApiUrl(long view, String url);
    private native void nativeLaunchPortal(long view);

    private OperaTvStoreClient client = new DefaultTvStoreClient();
    private final OperaTvStoreConfig config;
    /**
     * Tracked only in this view and starts as not playing, so the first play/pause press is sent
     * as PLAY.
     */
    private boolean playing = false;
    private long nativeView;
}
