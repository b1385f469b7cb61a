/*
 * Abstract answer a subclass gives by confirming or cancelling, with no value.
 */
package com.opera.sdk;

public abstract class OperaJsResult {

    public abstract void confirm();

    public abstract void cancel();

}
