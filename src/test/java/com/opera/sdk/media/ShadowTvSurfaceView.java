/*
 * Gives SurfaceViews a holder with a real Surface backed by a SurfaceTexture. getHolder and
 * getFakeSurfaceHolder return the same single holder, so callbacks a player registers through the
 * view reach EngineMedia.createSurface.
 */
package com.opera.sdk.media;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView, whose holder has a surface as a device's display gives one.
 */
@DoNotInstrument
@Implements(SurfaceView.class)
public class ShadowTvSurfaceView extends ShadowSurfaceView {
    /**
     * Created once per shadowed view, so every getHolder call on a view returns the same holder
     * and Surface.
     */
    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        private final Surface mSurface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    /**
     * Overridden to return the same holder as getHolder; otherwise callbacks registered through
     * getHolder would not be the ones createSurface iterates.
     */
    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }
}
