/*
 * Abstract answer a subclass gives by confirming a string value or cancelling.
 */
package com.opera.sdk;

public abstract class OperaJsPromptResult {

    public abstract void confirm(String value);

    public abstract void cancel();

}
