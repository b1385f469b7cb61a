/*
 * getResources lists what the site asked for; grant takes the part of that list the host allows.
 */
package com.opera.sdk;

/**
 * A web site's request to use resources such as "com.opera.resource.VIDEO_CAPTURE". Answer it by
 * granting some of the resources or by denying it.
 */
public interface OperaPermissionRequest {
    String[] getResources();

    void grant(String[] resources);

    void deny();
}
