package com.opera.sdk;

/**
 * Used to proceed with or cancel a load request that hit an SSL error.
 */
public interface OperaSslErrorHandler {
    /**
     * Proceed with the SSL certificate.
     */
    public void proceed();

    /**
     * Cancel this request.
     */
    public void cancel();

}
