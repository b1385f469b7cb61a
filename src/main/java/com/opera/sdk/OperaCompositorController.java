package com.opera.sdk;

import android.view.Surface;

import java.util.LinkedList;
import java.util.List;

import org.chromium.base.JNINamespace;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.ui.base.WindowAndroid;

/**
 * Java-side bookkeeping for a native compositor. The layers list mirrors which ContentViewCores
 * are attached on the native side, so misuse is caught before any native call.
 */
@JNINamespace("opera::android")
/* package */ class OperaCompositorController {

    /**
     * 0 marks the controller as destroyed. Every public method checks this first.
     */
    private long nativeCompositor;
    private final List<ContentViewCore> layers;
    private Surface surface; // Current surface.
    private int pixelFormat, width, height; // and its format and size.

    public OperaCompositorController(WindowAndroid rootWindow) {
        nativeCompositor = nativeInit(rootWindow.getNativePointer());
        layers = new LinkedList<ContentViewCore>();
        surface = null;
    }

    /**
     * This will destroy all the resources allocated and will make this object unusable.
     * Note that any subsequent methods will cause the IllegalStateException.
     * @throws IllegalStateException If called twice or while layers are still attached.
     */
    public void destroy() {
        checkNotDisposed();
        // All layers must be detached before destroy. After destroy, every method throws
        // IllegalStateException.
        if (!layers.isEmpty()) throw new IllegalStateException("OperaCompositorController has attached layers");
        nativeDispose(nativeCompositor);
        nativeCompositor = 0;
    }

    /**
     * Sets a surface on which the controller will be rendered.
     */
    public void setSurface(Surface surface, int pixelFormat, int width, int height) {
        checkNotDisposed();
        // The Surface is compared by reference, so only a different Surface object, or the same
        // one with a new format or size, is passed to native code.
        if (this.surface != surface || this.pixelFormat != pixelFormat || this.width != width
                || this.height != height) {
            nativeSetSurface(nativeCompositor, surface, width, height, pixelFormat);
            this.surface = surface;
            this.pixelFormat = pixelFormat;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Makes available a new layer to render the content.
     */
    public void attachLayer(ContentViewCore layer) {
        checkNotDisposed();
        // The same layer cannot be attached twice. The list is updated before the native attach.
        if (layers.contains(layer)) throw new IllegalArgumentException("Layer already attached");
        layers.add(layer);
        nativeAttachLayer(nativeCompositor, layer.getNativeContentViewCore());
    }

    /**
     * Detaches the layer that are no longer available.
     */
    public void detachLayer(ContentViewCore layer) {
        checkNotDisposed();
        // Detaching a layer that is not attached throws, so native detach is only called for
        // layers this controller attached.
        if (!layers.contains(layer)) throw new IllegalArgumentException("Layer not attached");
        layers.remove(layer);
        nativeDetachLayer(nativeCompositor, layer.getNativeContentViewCore());
    }

    /**
     * Requests for layers to be positioned at the top.
     */
    public void stackLayerAtTop(ContentViewCore layer) {
        checkNotDisposed();
        if (!layers.contains(layer)) throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerAtTop(nativeCompositor, layer.getNativeContentViewCore());
    }

    /**
     * Requests for layers to be positioned at the bottom.
     */
    public void stackLayerAtBottom(ContentViewCore layer) {
        checkNotDisposed();
        if (!layers.contains(layer)) throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerAtBottom(nativeCompositor, layer.getNativeContentViewCore());
    }

    /**
     * Requests for layer to be positioned above the another layer.
     */
    public void stackLayerAbove(ContentViewCore layer, ContentViewCore otherLayer) {
        checkNotDisposed();
        // Both layers must be attached, otherwise the native call is never made.
        if (!layers.contains(layer) || !layers.contains(otherLayer))
            throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerAbove(nativeCompositor, layer.getNativeContentViewCore(), otherLayer.getNativeContentViewCore());
    }

    /**
     * Requests for layer to be positioned below the another layer.
     */
    public void stackLayerBelow(ContentViewCore layer, ContentViewCore otherLayer) {
        checkNotDisposed();
        // Same precondition as stackLayerAbove: both layers must be attached.
        if (!layers.contains(layer) || !layers.contains(otherLayer))
            throw new IllegalArgumentException("Layer not attached");
        nativeStackLayerBelow(nativeCompositor, layer.getNativeContentViewCore(), otherLayer.getNativeContentViewCore());
    }

    private void checkNotDisposed() {
        if (nativeCompositor == 0) throw new IllegalStateException("OperaCompositorController disposed");
    }

    // Native methods
    private native long nativeInit(long rootWindowPointer);

    private native void nativeDispose(long nativeCompositor);

    private native void nativeAttachLayer(long nativeCompositor, long layerPointer);

    private native void nativeDetachLayer(long nativeCompositor, long layerPointer);

    private native void nativeStackLayerAtTop(long nativeCompositor, long layerPointer);

    private native void nativeStackLayerAtBottom(long nativeCompositor, long layerPointer);

    private native void nativeStackLayerAbove(long nativeCompositor, long layerPointer, long otherLayerPointer);

    private native void nativeStackLayerBelow(long nativeCompositor, long layerPointer, long otherLayerPointer);

    private native void nativeSetSurface(long nativeCompositor, Surface surface, int width, int height, int pixelFormat);

}
