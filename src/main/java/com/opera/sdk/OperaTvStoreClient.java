package com.opera.sdk;

/**
 * Interface for handling OperaTvStore events as a client might.
 */
public interface OperaTvStoreClient {

    /**
     * Gets called when a URL outside of TvStore scope is about to get
     * loaded.
     *
     * @param url The URL that is being loaded.
     */
    public void onUrlBlocked(String url);

    /**
     * Gets called when the user has closed the TvStore portal so the
     * application can regain focus.
     */
    public void onPortalClosed();

    /**
     * Gets called when an application has been closed.
     */
    public void onAppClosed();
}
