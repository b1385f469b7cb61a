/*
 * Each JavaScript dialog builds an AlertDialog or PromptDialog on the view's context, shows it and
 * returns true at once. The answer reaches the engine later, when the dialog's close, confirm or
 * cancel callback runs. Console messages are written to the debug log and consumed. Quota,
 * fullscreen, window and focus requests are only logged; those with a return value or a handler
 * defer to DefaultChromeClient.
 */
package com.opera.tv.browser.sony.dia;

import android.util.Log;
import android.webkit.ConsoleMessage;

import com.opera.sdk.DefaultChromeClient;
import com.opera.sdk.OperaJsPromptResult;
import com.opera.sdk.OperaJsResult;
import com.opera.sdk.OperaPersistentStorageQuotaRequestHandler;
import com.opera.sdk.OperaViewBase;
import com.opera.sdk.OperaWebContext;
import com.opera.tv.browser.sony.dia.ui.AlertDialog;
import com.opera.tv.browser.sony.dia.ui.PromptDialog;

/**
 * Shows the JavaScript dialogs and logs console messages. Every other request is logged and
 * gets the default answer.
 */
public class SimpleChromeClient extends DefaultChromeClient {
    private static final String TAG = "SimpleChromeClient";

    @Override
    public boolean onJsAlert(final OperaViewBase view, final String url, final String message, final OperaJsResult result) {
        Log.d(TAG, "onJsAlert(): url=" + url + ", message=" + message);

        // An alert has no cancel path here: its close callback always confirms.
        AlertDialog alertDialog = new AlertDialog(view.getContext()) {
            @Override
            public void onClose() {
                result.confirm();
            }
        };
        alertDialog.setMessage(message);
        alertDialog.show();
        // True hands result to the dialog, which answers it later from onClose.
        return true;
    }

    @Override
    public boolean onJsConfirm(final OperaViewBase view, final String url, final String message, final OperaJsResult result) {
        Log.d(TAG, "onJsConfirm(): url=" + url + ", message=" + message);

        // The second argument matches how many values onConfirm reads: none here, one for the
        // prompt below, and two in SimpleSslClientCertificateHandler.
        PromptDialog confirmDialog = new PromptDialog(view.getContext(), 0) {
            @Override
            public void onConfirm(String[] values) {
                result.confirm();
            }

            @Override
            public void onCancel() {
                result.cancel();
            }
        };
        confirmDialog.setMessage(message);
        confirmDialog.show();
        return true;
    }

    @Override
    public boolean onJsPrompt(final OperaViewBase view, final String url, final String message, final String defaultValue, final OperaJsPromptResult result) {
        Log.d(TAG, "onJsPrompt(): url=" + url + ", message=" + message);

        // With one input, values[0] carries the typed text back through result.confirm.
        PromptDialog promptDialog = new PromptDialog(view.getContext(), 1) {
            @Override
            public void onConfirm(String[] values) {
                result.confirm(values[0]);
            }

            @Override
            public void onCancel() {
                result.cancel();
            }
        };
        promptDialog.setMessage(message);
        // Fills input 0 with the page's default text before the dialog is shown.
        promptDialog.setDefaultValue(0, defaultValue);
        promptDialog.show();
        return true;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        Log.d(TAG, "console " + consoleMessage.messageLevel() + ": " + consoleMessage.message()
                + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        // True consumes the message after logging it.
        return true;
    }

    @Override
    public void onRequestPersistentStorageQuotaPermission(final String originUrl, final long quotaByteSize, final OperaPersistentStorageQuotaRequestHandler handler) {
        Log.d(TAG, "onRequestPersistentStorageQuotaPermission(): origin=" + originUrl + ", quota=" + quotaByteSize);
        // Logging first and then denying through super keeps the single answer the handler
        // expects.
        super.onRequestPersistentStorageQuotaPermission(originUrl, quotaByteSize, handler);
    }

    @Override
    public void enterFullscreenMode(final OperaViewBase view) {
        Log.d(TAG, "enterFullscreenMode()");
    }

    @Override
    public void exitFullscreenMode(final OperaViewBase view) {
        Log.d(TAG, "exitFullscreenMode()");
    }

    @Override
    public boolean onCreateWindow(final OperaViewBase view, final boolean isDialog, final boolean isUserGesture, final OperaWebContext context) {
        Log.d(TAG, "onCreateWindow(): isDialog=" + isDialog + ", isUserGesture=" + isUserGesture);
        // Returns false through super, so the host creates no window for the page.
        return super.onCreateWindow(view, isDialog, isUserGesture, context);
    }

    @Override
    public void onCloseWindow(final OperaViewBase view) {
        Log.d(TAG, "onCloseWindow()");
    }

    @Override
    public void onRequestFocus(final OperaViewBase view) {
        Log.d(TAG, "onRequestFocus()");
    }
}
