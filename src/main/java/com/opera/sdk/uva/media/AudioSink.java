/*
 * Plays decoded 16-bit PCM through a streaming AudioTrack opened at the device's native sample
 * rate and the largest channel count, up to 8, that it can open. write copies each decoded buffer
 * into inputBuffer, converts a full inputBuffer into outputBuffer with AudioConverter, and writes
 * outputBuffer to the track while keeping at most bufferSize bytes queued. Timing starts from the
 * first buffer's timestamp plus the duration of all queued data, and jumps above 1 ms shift it. A
 * change of input format drains the old converter over several write calls before replacing it.
 */
package com.opera.sdk.uva.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.opera.sdk.uva.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

class AudioSink {

    private static final String TAG = "media_AudioSink";

    private AudioTrack audioTrack;

    private AudioConverter converter;

    private int inputSampleRate;

    private int inputChannels;

    private int outputSampleRate;

    private int outputChannels;

    /**
     * Long.MIN_VALUE until the first non-empty buffer is taken; afterwards shifted by each
     * detected discontinuity so that it plus queued durations matches incoming timestamps.
     */
    private long firstPresentationTimeUs;

    /**
     * The last raw head position and the number of times it went backwards together extend the
     * track's 32-bit frame counter to 64 bits.
     */
    private long lastPlaybackHeadPosition;

    private long playbackHeadWraps;

    private long latencyUs;

    /**
     * Counts only bytes sent through writeToAudioTrackIfPossible, so the silence priming write is
     * excluded.
     */
    private long bytesWritten;

    private int bufferSize;

    private byte[] inputBuffer;

    private int inputBufferFill;

    /**
     * Converted PCM. Bytes from outputOffset to outputSize still have to be written to the track.
     */
    private byte[] outputBuffer;

    private int outputOffset;

    private int outputSize;

    /**
     * Set when the input format changes while a converter exists; blocks new input until the old
     * converter is drained and replaced.
     */
    private boolean needsReconfigure;

    public AudioSink() {
        Log.v(TAG, "AudioSink()");
        inputSampleRate = 0;
        outputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        inputChannels = 0;
        // If no count from 8 down to 1 can open a track, this is 0 and the next line throws.
        outputChannels = findSupportedChannelCount(outputSampleRate);
        int channelMask = channelCountToMask(outputChannels);
        bufferSize = AudioTrack.getMinBufferSize(outputSampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT);
        // Set buffer size to be 4 times the minimum
        bufferSize *= 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outputSampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        setVolume(0);

        try {
            // Looked up by reflection; if lookup or invocation fails, latency is taken as 0.
            Integer lat = (Integer) AudioTrack.class.getMethod("getLatency", (Class[]) null)
                    .invoke(audioTrack, (Object[]) null);
            latencyUs = lat;
            // getLatency reports milliseconds, and subtracting the buffer's own duration leaves
            // the extra latency. For example, 100 ms with a 15360-byte stereo buffer at 48000 Hz
            // (3840 frames, 80000 us) gives 20000 us, clamped at 0.
            latencyUs *= 1000;
            latencyUs -= bytesToDurationUs(bufferSize, outputSampleRate, outputChannels);
            latencyUs = Math.max(latencyUs, 0);
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException ignored) {
            latencyUs = 0;
        }
        Log.i(TAG, "Output parameters: sampleRate= " + outputSampleRate +
                "Hz, numberOfChannels=" + outputChannels +
                ", latency=" + latencyUs + "us");

        lastPlaybackHeadPosition = 0;
        playbackHeadWraps = 0;
        bytesWritten = 0;
        firstPresentationTimeUs = Long.MIN_VALUE;

        // inputSampleRate is still 0, so this creates the converter and buffers; primeWithSilence
        // below needs outputBuffer to exist.
        configure(outputSampleRate, outputChannels);
        primeWithSilence();
    }

    /**
     * Writes one buffer of silence to the AudioTrack and cycles it through play, pause and flush.
     */
    private void primeWithSilence() {
        Log.v(TAG, "primeWithSilence()");
        // Goes straight to audioTrack, so bytesWritten and the head-wrap counters stay untouched.
        Arrays.fill(outputBuffer, (byte) 0);
        audioTrack.write(outputBuffer, 0, outputBuffer.length);
        audioTrack.play();
        audioTrack.pause();
        audioTrack.flush();
    }

    /**
     * Only allowed while stopped; afterwards every public call throws through checkNotReleased.
     */
    public void release() {
        Log.v(TAG, "release()");
        checkNotReleased();
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            throw new IllegalStateException("AudioSink is running");
        }

        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
        converter.release();
        converter = null;
    }

    /**
     * Once a converter exists, a format change only sets needsReconfigure; the swap happens inside
     * later write calls after buffered data has been converted and written.
     */
    public void configure(int sampleRate, int numberOfChannels) {
        Log.v(TAG, "configure(), sampleRate=" + sampleRate + ", numberOfChannels=" + numberOfChannels);
        checkNotReleased();
        if (inputSampleRate != sampleRate || inputChannels != numberOfChannels) {
            inputSampleRate = sampleRate;
            inputChannels = numberOfChannels;
            Log.i(TAG, "Input parameters: sampleRate=" + inputSampleRate +
                    "Hz, numberOfChannels=" + inputChannels);
            if (converter == null) {
                configureAudioConverterAndBuffers();
            } else {
                needsReconfigure = true;
            }
        }
    }

    public long getPlaybackPositionUs() {
        checkNotReleased();
        // Returns 0 until data has been taken. Otherwise head frames become microseconds rounded
        // to nearest, e.g. 48000 frames at 48000 Hz give 1000000 us, plus the first timestamp
        // minus latencyUs.
        return firstPresentationTimeUs == Long.MIN_VALUE ?
                0 : (getPlaybackHeadPositionLong() * 1000000 + outputSampleRate / 2)
                / outputSampleRate + firstPresentationTimeUs - latencyUs;
    }

    private long getPlaybackHeadPositionLong() {
        // The int head position is read as unsigned, and any drop below the previous value counts
        // as one wrap, so a wrap is seen only if this runs at least once per 2^32 frames.
        long headPosition = 0xFFFFFFFFL & audioTrack.getPlaybackHeadPosition();
        if (lastPlaybackHeadPosition > headPosition) {
            ++playbackHeadWraps;
        }
        lastPlaybackHeadPosition = headPosition;
        return headPosition + (playbackHeadWraps << 32);
    }

    public void setVolume(double volume) {
        Log.v(TAG, "setVolume(), volume=" + volume);
        checkNotReleased();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume((float) volume);
        } else {
            audioTrack.setStereoVolume((float) volume, (float) volume);
        }
    }

    public void start() {
        Log.v(TAG, "start()");
        checkNotReleased();
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            throw new IllegalStateException("AudioSink already running");
        }
        audioTrack.play();
    }

    public void stop() {
        Log.v(TAG, "stop()");
        checkNotReleased();
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            throw new IllegalStateException("AudioSink not running");
        }
        // pause keeps queued data in the track, so start resumes from it.
        audioTrack.pause();
    }

    /**
     * A false result means the caller must pass the same dataBuffer again; its offset, size and
     * timestamp have already been advanced past what was taken.
     */
    public boolean write(SampleDecoder.DataBuffer dataBuffer) {
        Log.v(TAG, "write(), dataBuffer=" + dataBuffer);
        checkNotReleased();
        // Returns whether dataBuffer was consumed completely.
        boolean ret = writeToInputBufferIfPossible(dataBuffer);
        // Each call advances at most one conversion or reconfiguration step and one track write,
        // so draining relies on repeated write calls.
        convertIfPossible();
        writeToAudioTrackIfPossible();
        return ret;
    }

    private boolean writeToInputBufferIfPossible(SampleDecoder.DataBuffer dataBuffer) {
        Log.v(TAG, "writeToInputBufferIfPossible(), dataBuffer=" + dataBuffer);
        // An empty buffer, such as the end of stream, holds nothing to take and is consumed.
        if (dataBuffer.info.size == 0) {
            return true;
        }
        boolean result = false;

        // While reconfiguring, no input is taken and false is returned, so the caller keeps
        // resubmitting until the new converter exists.
        if (!needsReconfigure) {
            if (firstPresentationTimeUs == Long.MIN_VALUE) {
                firstPresentationTimeUs = dataBuffer.info.presentationTimeUs;
            }

            // The expected timestamp of the next byte is the first timestamp plus the durations of
            // data sent to the track, waiting in inputBuffer, held in the converter and pending in
            // outputBuffer. Only inputBuffer is measured at the input format.
            long presentationTimeDeltaUs = firstPresentationTimeUs
                    + bytesToDurationUs(bytesWritten, outputSampleRate, outputChannels)
                    + bytesToDurationUs(inputBufferFill, inputSampleRate, inputChannels)
                    + bytesToDurationUs(converter.getBufferedDataSize(), outputSampleRate,
                    outputChannels)
                    + bytesToDurationUs(outputSize - outputOffset, outputSampleRate,
                    outputChannels);
            long discontinuityUs = dataBuffer.info.presentationTimeUs - presentationTimeDeltaUs;
            // Jumps above 1 ms move the time base instead of dropping data, e.g. expected 1000000
            // and actual 1500000 add 500000 to firstPresentationTimeUs.
            if (Math.abs(discontinuityUs) > 1000) {
                Log.w(TAG, "Presentation time discontinuity detected: expected="
                        + presentationTimeDeltaUs + ", actual=" + dataBuffer.info.presentationTimeUs);
                firstPresentationTimeUs += discontinuityUs;
            }

            int bytesToCopy = Math.min(inputBuffer.length - inputBufferFill, dataBuffer.info.size);
            if (bytesToCopy > 0) {
                dataBuffer.data.get(inputBuffer, inputBufferFill, bytesToCopy);
                inputBufferFill += bytesToCopy;
                if (bytesToCopy == dataBuffer.info.size) {
                    result = true;
                } else {
                    dataBuffer.info.offset += bytesToCopy;
                    dataBuffer.info.size -= bytesToCopy;
                    // Advancing by the copied duration (3840 bytes of 48000 Hz stereo is 20000 us)
                    // keeps the resubmitted remainder from looking like a discontinuity.
                    dataBuffer.info.presentationTimeUs += bytesToDurationUs(bytesToCopy,
                            inputSampleRate, inputChannels);
                }
            }
        }
        return result;
    }

    private void convertIfPossible() {
        Log.v(TAG, "convertIfPossible()");
        // Conversion overwrites outputBuffer, so it waits until every converted byte has gone to
        // the track.
        if (outputOffset == outputSize) {
            // Draining takes up to three calls: convertPart the partial inputBuffer, then flush
            // what the converter still holds, then release it and build one for the new format.
            if (needsReconfigure) {
                if (inputBufferFill > 0) {
                    outputSize = converter.convertPart(inputBufferFill, inputBuffer, outputBuffer);
                    outputOffset = 0;
                    inputBufferFill = 0;
                } else if (converter.getBufferedDataSize() > 0) {
                    outputSize = converter.flush(outputBuffer);
                    outputOffset = 0;
                } else {
                    converter.release();
                    configureAudioConverterAndBuffers();
                    needsReconfigure = false;
                }
            } else if (inputBufferFill == inputBuffer.length) {
                outputSize = converter.convert(inputBuffer, outputBuffer);
                outputOffset = 0;
                inputBufferFill = 0;
            }
        }
    }

    private void writeToAudioTrackIfPossible() {
        Log.v(TAG, "writeToAudioSinkIfPossible()");
        // samplesPlayed is in bytes (head frames times 2 bytes times channels), so it can be
        // subtracted from bytesWritten.
        long samplesPlayed = getPlaybackHeadPositionLong() * 2L * outputChannels;
        int samplesPending = (int) (bytesWritten - samplesPlayed);
        // Keeps at most bufferSize bytes queued, e.g. bufferSize 15360 with 12000 pending and 3528
        // converted bytes left writes 3360.
        int bytesToWrite = Math.min(bufferSize - samplesPending, outputSize - outputOffset);
        if (bytesToWrite > 0) {
            int bytesWritten = audioTrack.write(outputBuffer, outputOffset, bytesToWrite);
            if (bytesWritten != bytesToWrite) {
                throw new RuntimeException("Not all data written to audio sink: bytesToWrite="
                        + bytesToWrite + ", bytesWritten=" + bytesWritten);
            }
            this.bytesWritten += bytesWritten;
            outputOffset += bytesWritten;
        }
    }

    /**
     * Samples are 2 bytes. The arrays are reused when their lengths already match the new
     * capacities, since the converter accepts only exact-length arrays.
     */
    private void configureAudioConverterAndBuffers() {
        Log.v(TAG, "configureAudioConverterAndBuffers()");
        converter = new AudioConverter(2, inputSampleRate, outputSampleRate,
                inputChannels, outputChannels);
        if (inputBuffer == null ||
                inputBuffer.length != converter.getInputBufferCapacity()) {
            inputBuffer = new byte[converter.getInputBufferCapacity()];
        }
        if (outputBuffer == null ||
                outputBuffer.length != converter.getOutputBufferCapacity()) {
            outputBuffer = new byte[converter.getOutputBufferCapacity()];
        }
    }

    private void checkNotReleased() {
        if (audioTrack == null) {
            throw new IllegalStateException("AudioSink released");
        }
    }

    // Assumes 16-bit samples.
    private static long bytesToDurationUs(long bytes, int sampleRate, int numberOfChannels) {
        // Partial frames are dropped before scaling and the result is rounded to the nearest
        // microsecond, e.g. 3840 stereo bytes at 48000 Hz are 960 frames, or 20000 us.
        return (bytes / (numberOfChannels * 2) * 1000000 + sampleRate / 2) / sampleRate;
    }

    /**
     * Any count outside 1..8 throws RuntimeException. For 8 channels, API 21 and later get the 7.1
     * mask and older releases get CHANNEL_OUT_DEFAULT.
     */
    private static int channelCountToMask(int numberOfChannels) {
        int channelMask = 0;
        switch (numberOfChannels) {
            case 1:
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 3:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 4:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 5:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 6:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 7:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT
                        | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            case 8:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    channelMask = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    channelMask = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                } else {
                    channelMask = AudioFormat.CHANNEL_OUT_DEFAULT;
                }
                break;
            default:
                throw new RuntimeException("Unsupported number of channels: " + numberOfChannels);
        }
        return channelMask;
    }

    /**
     * Opens and immediately releases a trial track for 8, 7 and fewer channels, returning the
     * first count whose construction does not throw, or 0 if none succeed.
     */
    private static int findSupportedChannelCount(int sampleRate) {
        int numberOfChannels = 8;
        while (numberOfChannels > 0) {
            try {
                int channelMask = channelCountToMask(numberOfChannels);
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                        AudioTrack.MODE_STREAM);
                track.release();
                break;
            } catch (Exception err) {
                --numberOfChannels;
            }
        }
        return numberOfChannels;
    }

}
