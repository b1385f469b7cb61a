// Stand-in for the browser engine's native side (see README): a demuxed sample, as queued in
// EngineSamples. Samples carry no extra data and are not encrypted.
package com.opera.sdk.media;

import android.media.MediaCodec.CryptoInfo;

import com.opera.sdk.Engine;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Each native getter reads one field of the EngineSamples.Data that Engine holds under the
 * pointer. nativeGetData wraps that array without copying it, and release only drops the entry.
 */
@DoNotInstrument
@Implements(Sample.class)
public class ShadowSample {
    private static EngineSamples.Data data(long sampleNativePtr) {
        return Engine.get(sampleNativePtr);
    }

    @Implementation
    protected int nativeGetType(long sampleNativePtr) {
        return data(sampleNativePtr).type;
    }

    @Implementation
    protected ByteBuffer nativeGetData(long sampleNativePtr) {
        return ByteBuffer.wrap(data(sampleNativePtr).data);
    }

    @Implementation
    protected int nativeGetDataSize(long sampleNativePtr) {
        return data(sampleNativePtr).data.length;
    }

    @Implementation
    protected long nativeGetPresentationTime(long sampleNativePtr) {
        return data(sampleNativePtr).presentationTimeUs;
    }

    @Implementation
    protected ByteBuffer nativeGetExtraData(long sampleNativePtr) {
        return null;
    }

    @Implementation
    protected int nativeVideoWidth(long sampleNativePtr) {
        return data(sampleNativePtr).width;
    }

    @Implementation
    protected int nativeVideoHeight(long sampleNativePtr) {
        return data(sampleNativePtr).height;
    }

    @Implementation
    protected int nativeAudioSampleRate(long sampleNativePtr) {
        return data(sampleNativePtr).sampleRate;
    }

    @Implementation
    protected int nativeAudioCannelsCount(long sampleNativePtr) {
        return data(sampleNativePtr).channels;
    }

    @Implementation
    protected CryptoInfo nativeGetCryptoInfo(long sampleNativePtr) {
        return null;
    }

    @Implementation
    protected void nativeRelease(long sampleNativePtr) {
        Engine.remove(sampleNativePtr);
    }
}
