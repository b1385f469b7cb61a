/*
 * Converts 16-bit-style PCM between an input and an output sample rate and channel count by
 * handing fixed 20 ms chunks to native code, staging caller byte arrays through direct ByteBuffers
 * sized at construction. A state machine enforces call order. convert may repeat. convertPart must
 * be the last chunk before flush. flush drains what the native side still holds and returns to
 * IDLE. release is final. Every public method checks the state first, so misordered calls and use
 * after release throw IllegalStateException.
 */
package com.opera.sdk.uva.media;

import com.opera.sdk.uva.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::media")
class AudioConverter {

    private static final String TAG = "media_AudioConverter";

    /**
     * IDLE means no conversion since the last flush, and HAS_CONTEXT means at least one convert
     * since then. CONTEXT_DIRTY follows a convertPart, after which only flush, release and the
     * getters are accepted. RELEASED makes every method throw.
     */
    private enum State {
        IDLE,
        HAS_CONTEXT,
        CONTEXT_DIRTY,
        RELEASED,
    }

    /**
     * Opaque value from nativeInit passed to every native call; set to 0 on release.
     */
    private long nativeHandle;

    /**
     * Direct buffers stage data for native code; their capacities fix the exact array lengths that
     * convert, convertPart and flush accept.
     */
    private ByteBuffer inputBuffer;

    private ByteBuffer outputBuffer;

    private State state;

    public AudioConverter(int bytesPerSample, int inputSampleRate, int outputSampleRate,
            int inputNumberOfChannels, int outputNumberOfChannels) {
        Log.v(TAG, "AudioConverter(), bytesPerSample=" + bytesPerSample
                + ", inputSampleRate=" + inputSampleRate
                + ", outputSampleRate=" + outputSampleRate
                + ", inputNumberOfChannels=" + inputNumberOfChannels
                + ", outputNumberOfChannels=" + outputNumberOfChannels);

        // 20ms worth of data
        int inputMaxFrames = (int) (0.02 * inputSampleRate);
        // Output frames follow the rate ratio with integer truncation. At 48000 Hz in and 44100 Hz
        // out, 0.02 * 48000 = 960 input frames give 960 * 44100 / 48000 = 882 output frames, so
        // 2-byte stereo buffers hold 3840 and 3528 bytes.
        int outputMaxFrames = inputMaxFrames * outputSampleRate / inputSampleRate;

        nativeHandle = nativeInit(bytesPerSample, inputSampleRate, outputSampleRate,
                inputNumberOfChannels, outputNumberOfChannels, inputMaxFrames, outputMaxFrames);
        inputBuffer = ByteBuffer.allocateDirect(
                inputMaxFrames * bytesPerSample * inputNumberOfChannels);
        outputBuffer = ByteBuffer.allocateDirect(
                outputMaxFrames * bytesPerSample * outputNumberOfChannels);
        state = State.IDLE;
    }

    /**
     * Accepted in any live state, even mid-stream with data not yet flushed; a second call throws
     * because RELEASED reaches checkState.
     */
    public void release() {
        Log.v(TAG, "release()");
        switch (state) {
            case IDLE:
            case HAS_CONTEXT:
            case CONTEXT_DIRTY:
                break;
            default:
                checkState();
        }

        nativeRelease(nativeHandle);
        nativeHandle = 0;
        inputBuffer = null;
        outputBuffer = null;
        state = State.RELEASED;
    }

    public int getInputBufferCapacity() {
        switch (state) {
            case IDLE:
            case HAS_CONTEXT:
            case CONTEXT_DIRTY:
                break;
            default:
                checkState();
        }

        return inputBuffer.capacity();
    }

    public int getOutputBufferCapacity() {
        switch (state) {
            case IDLE:
            case HAS_CONTEXT:
            case CONTEXT_DIRTY:
                break;
            default:
                checkState();
        }

        return outputBuffer.capacity();
    }

    /**
     * Treats the whole array as input, so it must be exactly getInputBufferCapacity() bytes long;
     * after convertPart it throws until flush restores IDLE.
     */
    public int convert(byte[] inputData, byte[] outputData) {
        Log.v(TAG, "convert(), inputData=" + inputData + ", outputData=" + outputData);
        switch (state) {
            case IDLE:
                state = State.HAS_CONTEXT;
                break;
            case HAS_CONTEXT:
                break;
            default:
                checkState();
        }

        return convertInternal(inputData.length, inputData, outputData);
    }

    /**
     * Converts only the first inputDataSize bytes of a full-capacity array; any further convert or
     * convertPart then throws, so flush must come next.
     */
    public int convertPart(int inputDataSize, byte[] inputData, byte[] outputData) {
        Log.v(TAG, "convertPart(), inputDataSize=" + inputDataSize
                + ", inputData=" + inputData + ", outputData=" + outputData);
        switch (state) {
            case IDLE:
            case HAS_CONTEXT:
                state = State.CONTEXT_DIRTY;
                break;
            default:
                checkState();
        }

        return convertInternal(inputDataSize, inputData, outputData);
    }

    /**
     * Also accepted from IDLE; returns the number of bytes copied into outputData, 0 when nothing
     * is buffered.
     */
    public int flush(byte[] outputData) {
        Log.v(TAG, "flush(), outputData=" + outputData);
        switch (state) {
            case IDLE:
                break;
            case HAS_CONTEXT:
            case CONTEXT_DIRTY:
                state = State.IDLE;
                break;
            default:
                checkState();
        }

        if (outputData.length != getOutputBufferCapacity()) {
            throw new RuntimeException("Invalid output buffer size: expected="
                    + getOutputBufferCapacity() + ", actual=" + outputData.length);
        }

        // The buffered size is read before draining and used as the copy length; the drain call
        // passes 0 input bytes and its return value is not used.
        int availableOutputSize = nativeGetBufferedDataSize(nativeHandle);
        if (availableOutputSize > 0) {
            ((Buffer) inputBuffer).clear();
            nativeConvert(nativeHandle, 0, inputBuffer, outputBuffer);
            ((Buffer) outputBuffer).clear();
            outputBuffer.get(outputData, 0, availableOutputSize);
        }

        nativeReset(nativeHandle);
        return availableOutputSize;
    }

    public int getBufferedDataSize() {
        Log.v(TAG, "getBufferedDataSize()");
        switch (state) {
            case IDLE:
            case HAS_CONTEXT:
            case CONTEXT_DIRTY:
                break;
            default:
                checkState();
        }

        return nativeGetBufferedDataSize(nativeHandle);
    }

    /**
     * Shared by convert and convertPart after their state checks. inputDataSize must lie in
     * 0..inputData.length, and both arrays must match the capacities exactly. For example, with a
     * 3840-byte capacity, a 3840-byte array with inputDataSize 1000 passes, but a 1000-byte array
     * throws.
     */
    private int convertInternal(int inputDataSize, byte[] inputData, byte[] outputData) {
        Log.v(TAG, "convertInternal(), inputDataSize=" + inputDataSize
                + ", inputData=" + inputData + ", outputData=" + outputData);
        if (inputDataSize < 0 || inputDataSize > inputData.length) {
            throw new RuntimeException("Invalid input data size: " + inputDataSize);
        }

        if (inputData.length != getInputBufferCapacity()) {
            throw new RuntimeException("Invalid input buffer size: expected="
                    + getInputBufferCapacity() + ", actual=" + inputData.length);
        }

        if (outputData.length != getOutputBufferCapacity()) {
            throw new RuntimeException("Invalid output buffer size: expected="
                    + getOutputBufferCapacity() + ", actual=" + outputData.length);
        }

        ((Buffer) inputBuffer).clear();
        // The clear() above rewinds the position to 0, so input lands at the start of the direct
        // buffer.
        inputBuffer.put(inputData, 0, inputDataSize);
        // Native code returns the number of output bytes produced; outputBuffer is rewound so
        // exactly that many are copied from its start.
        int availableOutputSize = nativeConvert(nativeHandle, inputDataSize, inputBuffer,
                outputBuffer);
        ((Buffer) outputBuffer).clear();
        outputBuffer.get(outputData, 0, availableOutputSize);
        return availableOutputSize;
    }

    /**
     * Always throws; reached from each switch default for states the caller does not accept.
     */
    private void checkState() {
        throw new IllegalStateException("Current state: " + state);
    }

    private static native long nativeInit(int bytesPerSample, int inputSampleRate,
            int outputSampleRate, int inputNumberOfChannels, int outputNumberOfChannels,
            int inputMaxFrames, int outputMaxFrames);

    private native int nativeConvert(long handle, int inputDataSize, ByteBuffer inputBuffer,
            ByteBuffer outputBuffer);

    private native void nativeReset(long handle);

    private native int nativeGetBufferedDataSize(long handle);

    private native void nativeRelease(long handle);

}
