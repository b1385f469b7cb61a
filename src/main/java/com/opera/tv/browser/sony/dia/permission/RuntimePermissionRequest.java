/*
 * Base for queued permission requests; each instance takes the next id from a shared counter, and
 * that id is used as the Android request code.
 */
package com.opera.tv.browser.sony.dia.permission;

public abstract class RuntimePermissionRequest {
    private static int sNextId = 1;

    private final int mId;

    public abstract String[] getPermissions();
    public abstract void provideResponse( String[] permissions, int[] grantResults );

    public RuntimePermissionRequest() {
        mId = sNextId++;
    }

    public int getId() {
        return mId;
    }
}
