package com.opera.sdk;

import android.graphics.Rect;
import android.webkit.ConsoleMessage;

/**
 * Opera Chrome client to handle Chrome part of functionality.
 */
public interface OperaChromeClient {
    /**
     * Called when a request to create a new window occurs.
     * @param view The OperaView from which the method is called upon.
     * @param isDialog Whether the new window should behave as a dialog.
     * @param isUserGesture Whether the user triggered window creation through a gesture.
     * @param context Properties for the new OperaView.
     * @return true will be returned if the host application handles the window creation. Otherwise it will return false.
     */
    boolean onCreateWindow(OperaViewBase view, boolean isDialog, boolean isUserGesture, OperaWebContext context);

    /**
     * Called when an OperaView requests to be closing. Embedders should remove an OperaView and clean up its resources to avoid memory leaks.
     *
     * @param view The OperaView from which the method is called upon.
     */
    void onCloseWindow(OperaViewBase view);

    /**
     * Requests the host application to focus the OperaView.
     * Embedders should initiate a change of visibility of the view to the front.
     *
     * @param view The OperaView from which the method is called upon.
     */
    void onRequestFocus(OperaViewBase view);

    /**
     * Tells the client to enter fullscreen mode. When this mode is entered, the OperaView is taking
     * up the entire window display area. The client should hide any controls that may be visible.
     *
     * @param view The OperaView from which the method is called upon, and which fullscreen is initialized through.
     */
    public void enterFullscreenMode(OperaViewBase view);

    /**
     * Tells the client to exit fullscreen mode. The client should restore any controls to their
     * previous state.
     *
     * @param view The OperaView from which the method is called upon, and which fullscreen is initialized through.
     */
    public void exitFullscreenMode(OperaViewBase view);

    /**
     * Called when the opened tab requests it being closed. Embedders should close the OperaView
     *
     * @param view The OperaView from which the method is called upon.
     * @return true will be returned if the host application closes the window. Otherwise it will return false.
     */
    boolean shouldCloseWindow(OperaViewBase view);

    /**
     * Gives the host application a chance to take control over an opened window. If the method returns true,
     * then the host application only handles that request and no OperaView will be created.
     *
     * @param view The OperaView from which the method is called upon.
     * @param url The requested URL.
     * @return true if the host application handles the request.
     */
    boolean shouldCreateWindow(OperaViewBase view, String url);

    /**
     * Gives the host application a chance to suppress the display of on-screen keyboard.
     *
     * @param view The OperaView from which the method is called upon
     * @return true if the on-screen keyboard should suppress its automatic display.
     */
    boolean shouldSuppressOnScreenKeyboard(OperaViewBase view);

    /**
     * Notifies the host application when the visible focused area of the web page changes.
     * @param view The OperaView from which the method is called upon.
     * @param oldArea The Rect of the previous area that stores the focused area of the web page.
     * @param newArea The Rect of the updated area that stores the focused area of the web page.
     */
    void onFocusedAreaVisibilityChanged(OperaViewBase view, Rect oldArea, Rect newArea);

    /**
     * Tells the client to request permission to store persistent data in the local storage of the Web Site.
     *
     * The client must answer the request through the given handler.
     *
     * @param originUrl Html window location origin.
     * @param quotaByteSize Maximum requested quota.
     * @param handler Interface that provides feedback on the underlying engine request.
     */
    void onRequestPersistentStorageQuotaPermission(String originUrl, long quotaByteSize, OperaPersistentStorageQuotaRequestHandler handler);

    /**
     * Tells the client to display a javascript 'alert' dialog
     * @param view Provider for the window host.
     * @param url The URL of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result A result able to handle the user response.
     *               The client must answer through it when done.
     * @return true if the client will take the responsibility for displaying the dialog
     */
    boolean onJsAlert(OperaViewBase view, String url, String message, OperaJsResult result);

    /**
     * Tells the client to display a confirm dialog to the user.
     * @param view Provider for the window host.
     * @param url The URL of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result A result able to handle the user response.
     *               The client must answer through it when done.
     * @return true if the client will take the responsibility for displaying the dialog
     */
    boolean onJsConfirm(OperaViewBase view, String url, String message, OperaJsResult result);

    /**
     * Tells the client to display a prompt dialog to the user.
     * @param view Provider for the window host.
     * @param url The URL of the page requesting the dialog.
     * @param message Message to be displayed in the dialog.
     * @param defaultValue Default value to display in the dialog's input field.
     * @param result A prompt result able to handle the user response.
     *               The client must answer through it when done.
     * @return true if the client will take the responsibility for displaying the dialog
     */
    boolean onJsPrompt(OperaViewBase view, String url, String message, String defaultValue, OperaJsPromptResult result);

    /**
     * Notified to report JavaScript console messages to the host application.
     *
     * @param consoleMessage The message object.
     * @return true if console message handling is taken care of.
     */
    boolean onConsoleMessage(ConsoleMessage consoleMessage);
}
