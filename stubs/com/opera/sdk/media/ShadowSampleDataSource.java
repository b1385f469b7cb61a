// Stand-in for the browser engine's native side (see README): a media source's demuxer, which
// hands out the samples queued in EngineSamples and completes a seek as the engine does, after
// the request returns.
package com.opera.sdk.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.opera.sdk.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(SampleDataSource.class)
public class ShadowSampleDataSource {
    @RealObject
    private SampleDataSource mDataSource;

    @Implementation
    protected void nativeSeekTo(long nativePtr, double timestampMSec) {
        Log.i(Engine.TAG, "samples " + nativePtr + " seek to " + timestampMSec);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Engine.call(mDataSource, "onSeekCompleted");
            }
        });
    }

    @Implementation
    protected long nativePollSample(long nativePtr, long trackId) {
        return EngineSamples.sample(nativePtr, trackId, 0, true);
    }

    @Implementation
    protected String nativeGetMimeType(long nativePtr, long trackId) {
        return EngineSamples.mimeType(nativePtr, trackId);
    }

    @Implementation
    protected long nativePeekSample(long nativePtr, long trackId, int offset) {
        return EngineSamples.sample(nativePtr, trackId, offset, false);
    }
}
