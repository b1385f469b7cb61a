/*
 * Each callback here either does nothing or returns false. The quota request is the exception: it
 * is answered at once with deny. A subclass that overrides only some methods therefore still
 * leaves every other request with an answer.
 */
package com.opera.sdk;

import android.graphics.Rect;
import android.webkit.ConsoleMessage;

/**
 * OperaChromeClient that gives every request its default answer: no window is created or closed
 * by the host, storage quota is denied and JavaScript dialogs are left to the engine. Subclass it
 * to handle only some of them.
 */
public class DefaultChromeClient implements OperaChromeClient {
    @Override
    public boolean onCreateWindow(OperaViewBase view, boolean isDialog, boolean isUserGesture,
            OperaWebContext context) {
        // False reports that the host created no window for this request.
        return false;
    }

    @Override
    public void onCloseWindow(OperaViewBase view) {
    }

    @Override
    public void onRequestFocus(OperaViewBase view) {
    }

    @Override
    public void enterFullscreenMode(OperaViewBase view) {
    }

    @Override
    public void exitFullscreenMode(OperaViewBase view) {
    }

    @Override
    public boolean shouldCloseWindow(OperaViewBase view) {
        // Returns false for every view, whatever page asks to close.
        return false;
    }

    @Override
    public boolean shouldCreateWindow(OperaViewBase view, String url) {
        // Answers no for every URL, so the host never asks for a new window.
        return false;
    }

    @Override
    public boolean shouldSuppressOnScreenKeyboard(OperaViewBase view) {
        // False leaves the on-screen keyboard to appear as usual.
        return false;
    }

    @Override
    public void onFocusedAreaVisibilityChanged(OperaViewBase view, Rect oldArea, Rect newArea) {
    }

    @Override
    public void onRequestPersistentStorageQuotaPermission(String originUrl, long quotaByteSize,
            OperaPersistentStorageQuotaRequestHandler handler) {
        // The handler takes exactly one answer. An override must call allow or deny itself, rather
        // than calling super and then answering again.
        handler.deny();
    }

    @Override
    public boolean onJsAlert(OperaViewBase view, String url, String message, OperaJsResult result) {
        // False hands the alert back to the engine. An override that returns true takes on
        // answering result, as SimpleChromeClient does.
        return false;
    }

    @Override
    public boolean onJsConfirm(OperaViewBase view, String url, String message,
            OperaJsResult result) {
        return false;
    }

    @Override
    public boolean onJsPrompt(OperaViewBase view, String url, String message, String defaultValue,
            OperaJsPromptResult result) {
        return false;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // False leaves the console message unconsumed.
        return false;
    }
}
