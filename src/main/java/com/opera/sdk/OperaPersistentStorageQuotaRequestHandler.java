/*
 * DefaultChromeClient and OperaContentViewClient both answer it with deny when not overridden.
 */
package com.opera.sdk;

/**
 * Answers a web site's request for persistent storage quota. Exactly one of the methods must be
 * called, once.
 */
public interface OperaPersistentStorageQuotaRequestHandler {
    void allow();

    void deny();
}
