// Stand-in for the touch-pad remote's gesture library (see README). There is no touch pad here:
// doubleTap() delivers a double tap, as the remote would, to the detector resumed last, unless it
// is paused.
package com.sony.dtv.remotetouchpad.gesture;

import android.content.Context;
import android.util.Log;

public class UXGestureDetector {
    public enum OperationMode {
        FREE_POINTER
    }

    public interface OnDoubleTapListener {
        void onDoubleTap(DoubleTapEvent event);
    }

    private static UXGestureDetector sResumed;

    private OnDoubleTapListener mOnDoubleTapListener;

    public UXGestureDetector(Context context) {
    }

    public void setOperationMode(OperationMode mode) {
        Log.i("touchpad", "operation mode " + mode);
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mOnDoubleTapListener = listener;
    }

    public void onResume() {
        sResumed = this;
        Log.i("touchpad", "resumed");
    }

    public void onPause() {
        if (sResumed == this) {
            sResumed = null;
        }
        Log.i("touchpad", "paused");
    }

    /** The remote's double tap. */
    public static void doubleTap() {
        Log.i("touchpad", "double tap");
        if (sResumed != null && sResumed.mOnDoubleTapListener != null) {
            sResumed.mOnDoubleTapListener.onDoubleTap(new DoubleTapEvent());
        }
    }
}
