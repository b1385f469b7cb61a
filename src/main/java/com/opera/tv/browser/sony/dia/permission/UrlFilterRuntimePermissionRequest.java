/*
 * Gates opening a URL on external storage read access: the callback receives the original URL when
 * the permission is granted and "about:blank" otherwise.
 */
package com.opera.tv.browser.sony.dia.permission;

import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.ValueCallback;

import java.util.Arrays;

public class UrlFilterRuntimePermissionRequest extends RuntimePermissionRequest {
    private static final String TAG = "UrlFilterFilePermissionRequest";
    private static final String[] PERMISSIONS = { android.Manifest.permission.READ_EXTERNAL_STORAGE };

    private final String mUrl;
    private final ValueCallback<String> mCallback;

    public UrlFilterRuntimePermissionRequest(String url, ValueCallback<String> callback) {
        Log.v( TAG, "UrlFilterFilePermissionRequest(): url=" + url
                + ", callback=" + callback );

        mUrl = url;
        mCallback = callback;
    }

    @Override
    public String[] getPermissions() {
        // Returns the same shared array on each call, which the handler passes back when the
        // permissions are already held.
        return PERMISSIONS;
    }

    @Override
    public void provideResponse(String[] permissions, int[] grantResults) {
        Log.v( TAG, "onProcessed(): permissions=" + Arrays.toString(permissions)
                + ", grantResults=" + Arrays.toString(grantResults));
        // Arrays.equals compares contents, so a response array from the activity that holds the
        // same single permission also matches.
        if (Arrays.equals(permissions, PERMISSIONS) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mCallback.onReceiveValue(mUrl);
        } else {
            mCallback.onReceiveValue("about:blank");
        }
    }
}
