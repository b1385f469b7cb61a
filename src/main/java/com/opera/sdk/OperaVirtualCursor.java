/*
 * Shows a natively created cursor bitmap as an ImageView child of a given FrameLayout and moves it
 * with layout margins, so that the image's hotspot sits on the requested point. Once dispose
 * removes the image, every method that checks disposal throws. lock freezes visibility, making
 * show and hide do nothing until unlock.
 */
package com.opera.sdk;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.chromium.base.JNINamespace;

/**
 * A virtual cursor drawn as an image on top of a layout.
 **/
@JNINamespace("opera::android")
final class OperaVirtualCursor {
    private FrameLayout parentLayout;
    private ImageView cursorImage;

    public OperaVirtualCursor(FrameLayout layout) {
        parentLayout = layout;

        Bitmap bitmap = nativeCreateBitmap();

        cursorImage = new ImageView(layout.getContext());
        cursorImage.setImageBitmap(bitmap);

        // The image is sized to the bitmap. The first position is the layout centre, which is
        // (0,0) if the layout has not been measured yet.
        layout.addView(cursorImage, bitmap.getWidth(), bitmap.getHeight());

        setPosition(parentLayout.getWidth() / 2, parentLayout.getHeight() / 2);
    }

    public void dispose() {
        ensureNotDisposed();

        parentLayout.removeView(cursorImage);
        cursorImage = null;
    }

    public void setPosition(int x, int y) {
        ensureNotDisposed();

        cursorX = x;
        cursorY = y;

        // The cast holds because addView on the FrameLayout gave the image FrameLayout parameters.
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) cursorImage.getLayoutParams();

        // The hotspot is subtracted from the margins: with hotspot (4,2) and position (100,50),
        // the image's top-left goes to (96,48).
        lp.leftMargin = x - nativeGetHotspotX();
        lp.topMargin = y - nativeGetHotspotY();

        cursorImage.setLayoutParams(lp);
    }

    public int getX() {
        ensureNotDisposed();
        return cursorX;
    }

    public int getY() {
        ensureNotDisposed();
        return cursorY;
    }

    public void show() {
        ensureNotDisposed();

        if (!locked) {
            cursorImage.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        ensureNotDisposed();

        if (!locked) {
            cursorImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * lock and unlock only flip the flag and do not check disposal.
     */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isVisible() {
        ensureNotDisposed();
        return cursorImage.getVisibility() == View.VISIBLE;
    }

    static private native Bitmap nativeCreateBitmap();

    static private native int nativeGetHotspotX();

    static private native int nativeGetHotspotY();

    /* private */
    private void ensureNotDisposed() {
        if (cursorImage == null)
            throw new IllegalStateException("OperaVirtualCursor disposed");
    }

    /* members */
    private int cursorX;
    private int cursorY;
    private boolean locked = false;
}
