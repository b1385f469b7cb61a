package com.opera.sdk;

/**
 * Receives the browser UI's requests to the host application.
 */
public interface OperaBrowserUiClient {
    /**
     * Called when the user leaves the browser UI.
     */
    void onExit();
}
