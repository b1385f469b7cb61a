/*
 * Serializes runtime permission requests for one activity through a FIFO queue, so only the head
 * request is ever processed. handleRequest() starts processing when the queue was empty.
 * handleResponse() delivers the activity's result to the head whose id matches the request code,
 * then drains queued requests whose permissions are already held.
 */
package com.opera.tv.browser.sony.dia.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;

public class RuntimePermissionRequestHandler {
    private static final String TAG = "RuntimePermissionRequestHandler";

    private final Activity mActivity;
    private final ArrayDeque<RuntimePermissionRequest> mRequests;

    public RuntimePermissionRequestHandler(Activity activity) {
        Log.v( TAG, "RuntimePermissionRequestHandler(): activity=" + activity );

        mActivity = activity;
        mRequests = new ArrayDeque<>();
    }

    public void handleRequest(RuntimePermissionRequest request) {
        Log.v( TAG, "handleRequest(): request=" + request );

        mRequests.add(request);
        // Only a request entering an empty queue is started here; later ones wait for
        // handleResponse() to reach them.
        if ( mRequests.size() == 1 ) {
            processRequest(request);
        }
    }

    public void cancelRequest(RuntimePermissionRequest request) {
        Log.v( TAG, "cancelRequest(): request=" + request );

        // Removal uses equals(), so an equal request from a new wrapper also matches; only the
        // first occurrence is removed.
        mRequests.remove(request);
    }

    public void handleResponse(int requestCode, String[] permissions, int[] grantResults ) {
        Log.v( TAG, "handleResponse(): requestCode=" + requestCode
                + ", permissions=" + Arrays.toString(permissions)
                + ", grantResults=" + Arrays.toString(grantResults) );

        // A response whose code is not the head's id is ignored, but the loop below still runs on
        // the head.
        if ( mRequests.size() > 0 && requestCode == mRequests.peek().getId() ) {
            RuntimePermissionRequest request = mRequests.poll();
            request.provideResponse(permissions, grantResults);
        }
        // Keep processing queued requests until one needs to ask the user
        while ( mRequests.size() > 0 && processRequest(mRequests.peek()) );
    }

    private boolean processRequest(RuntimePermissionRequest request) {
        Log.v( TAG, "processRequest(): request=" + request );

        String[] permissions = request.getPermissions();
        for ( String permission : permissions ) {
            if ( mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED ) {
                mActivity.requestPermissions(permissions, request.getId());
                return false;
            }
        }
        // All permissions were already held, so the request is answered at once with every result
        // GRANTED; polling assumes the request is the queue head.
        int[] grantResults = new int[permissions.length];
        Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
        mRequests.poll().provideResponse(permissions, grantResults);
        return true;
    }
}
