package com.opera.sdk;

/**
 * Global Opera client, set with {@link Opera#setOperaClient}, that filters URL requests while
 * dynamic URL filtering is enabled.
 */
public interface OperaClient {
    /**
     * Called before the engine requests a URL.
     *
     * @param url The requested URL.
     * @return The same URL to allow the request, null to deny it, or another URL to redirect it.
     */
    String onBeforeUrlRequest(String url);
}
