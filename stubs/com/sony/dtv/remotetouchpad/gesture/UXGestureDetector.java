// Stand-in for the touch-pad remote's gesture library (see README). There is no touch pad here:
// doubleTap() delivers a double tap, as the remote would, to each detector that is resumed.
package com.sony.dtv.remotetouchpad.gesture;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UXGestureDetector {
    public enum OperationMode {
        FREE_POINTER
    }

    public interface OnDoubleTapListener {
        void onDoubleTap(DoubleTapEvent event);
    }

    private static final List<UXGestureDetector> sResumed = new ArrayList<>();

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
        if (!sResumed.contains(this)) {
            sResumed.add(this);
        }
        Log.i("touchpad", "resumed");
    }

    public void onPause() {
        sResumed.remove(this);
        Log.i("touchpad", "paused");
    }

    /** The remote's double tap. */
    public static void doubleTap() {
        Log.i("touchpad", "double tap");
        for (UXGestureDetector detector : new ArrayList<>(sResumed)) {
            if (detector.mOnDoubleTapListener != null) {
                detector.mOnDoubleTapListener.onDoubleTap(new DoubleTapEvent());
            }
        }
    }
}
