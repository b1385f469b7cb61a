/*
 * Blocked URLs, portal closing and app closing are all dropped, so a subclass overrides only what
 * it needs.
 */
package com.opera.sdk;

/**
 * OperaTvStoreClient that ignores every event. Subclass it to handle only some of them.
 */
public class DefaultTvStoreClient implements OperaTvStoreClient {
    @Override
    public void onUrlBlocked(String url) {
    }

    @Override
    public void onPortalClosed() {
    }

    @Override
    public void onAppClosed() {
    }
}
