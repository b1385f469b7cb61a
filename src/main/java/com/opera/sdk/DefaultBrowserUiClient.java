/*
 * Leaving the browser UI triggers no host action unless a subclass overrides onExit.
 */
package com.opera.sdk;

/**
 * OperaBrowserUiClient that ignores every request. Subclass it to handle only some of them.
 */
public class DefaultBrowserUiClient implements OperaBrowserUiClient {
    @Override
    public void onExit() {
    }
}
