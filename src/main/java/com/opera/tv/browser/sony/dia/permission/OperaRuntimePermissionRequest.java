/*
 * Adapts an engine permission request for web resources to the Android runtime permission flow.
 * Requested resource names are translated to manifest permissions for the handler to ask for. The
 * user's answers are translated back, granting the resources that were allowed or denying the
 * whole request when none were. The two private mapping methods are inverses over the camera and
 * microphone pair and throw on anything else.
 */
package com.opera.tv.browser.sony.dia.permission;

import android.content.pm.PackageManager;
import android.util.Log;

import com.opera.sdk.OperaPermissionRequest;

import java.util.ArrayList;
import java.util.Arrays;

public class OperaRuntimePermissionRequest extends RuntimePermissionRequest {
    private static final String TAG = "OperaRuntimePermissionRequest";

    private final OperaPermissionRequest mRequest;

    public OperaRuntimePermissionRequest(OperaPermissionRequest request) {
        Log.v( TAG, "OperaRuntimePermissionRequest(): request=" + request );

        mRequest = request;
    }

    @Override
    public String[] getPermissions() {
        Log.v( TAG, "getPermissions()" );

        ArrayList<String> result = new ArrayList<>();
        // Each resource maps to one permission in the same order; an unknown resource aborts with
        // RuntimeException.
        for ( String resource : mRequest.getResources() ) {
            result.add(resourceToPermission(resource));
        }
        String[] resultArray = new String[result.size()];
        return result.toArray(resultArray);
    }

    @Override
    public void provideResponse(String[] permissions, int[] grantResults ) {
        Log.v( TAG, "provideResponse(): permissions=" + Arrays.toString(permissions)
                + ", grantResults=" + Arrays.toString(grantResults) );

        ArrayList<String> grantedResources = new ArrayList<>();
        for ( int i = 0; i < permissions.length; ++i ) {
            // grantResults is indexed by position, so it must be at least as long as permissions.
            // With CAMERA and RECORD_AUDIO answered GRANTED and DENIED, only the video-capture
            // resource is collected.
            if ( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                grantedResources.add(permissionToResource(permissions[i]));
            }
        }
        // A partial grant still counts as a grant; deny() is called only when nothing was allowed,
        // including when permissions is empty.
        if ( grantedResources.size() > 0 ) {
            String[] grantedResourcesArray = new String[grantedResources.size()];
            mRequest.grant(grantedResources.toArray(grantedResourcesArray));
        } else {
            mRequest.deny();
        }

    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal when they wrap equal engine requests, so the handler's queue can
        // find a request through a new wrapper; other objects fall back to identity.
        if ( o instanceof OperaRuntimePermissionRequest ) {
            OperaRuntimePermissionRequest that = (OperaRuntimePermissionRequest) o;
            return this.mRequest.equals(that.mRequest);
        } else {
            return super.equals(o);
        }
    }

    private static String resourceToPermission(String resource) {
        switch ( resource ) {
            case "com.opera.resource.VIDEO_CAPTURE":
                return android.Manifest.permission.CAMERA;
            case "com.opera.resource.AUDIO_CAPTURE":
                return android.Manifest.permission.RECORD_AUDIO;
        }
        throw new RuntimeException("Unexpected resource: " + resource);
    }

    private static String permissionToResource(String permission) {
        switch ( permission ) {
            case android.Manifest.permission.CAMERA:
                return "com.opera.resource.VIDEO_CAPTURE";
            case android.Manifest.permission.RECORD_AUDIO:
                return "com.opera.resource.AUDIO_CAPTURE";
        }
        throw new RuntimeException("Unexpected permission: " + permission);
    }
}
