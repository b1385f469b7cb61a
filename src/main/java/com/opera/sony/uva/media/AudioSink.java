package com.opera.sony.uva.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.opera.sony.uva.util.Log;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Provides basic implementation of a single-buffered audio track.
 */
class AudioSink
{
    private static final String TAG = "media_" + AudioSink.class.getSimpleName();

    /** Try to keep the buffer 'x' times larger than the minimum size to avoid blocking writes */
    private static final int MIN_BUFFER_SIZE_MULTIPLIER = 4;

    /** Any larger discontinuity in the stream between written samples is reset */
    private static final long MAX_ALLOWED_PTS_DISCONTINUITY_US = 1000;

    private AudioTrack mAudioTrack;
    private long mLatencyUs;
    private int mBufferSize;
    /**
     * Bytes per frame. Example: stereo 16-bit gives 4.
     */
    private int mFrameSize;

    // variables used to keep track of submitted and played audio data
    // for position estimation of received pts values
    private long mLastPlaybackHeadPosition;
    private long mPlaybackHeadPositionWrapCount;
    private long mSubmittedBytes;
    /**
     * Long.MIN_VALUE means no sample has been written yet, and getPositionUs returns 0.
     */
    private long mBasePositionUs;

    // internal buffer used for writing
    private byte[] mBuffer;

    public AudioSink(int sampleRate, int numberOfChannels)
    {
        Log.v(TAG, "AudioSink(), sampleRate=" + sampleRate + ", numberOfChannels="
                + numberOfChannels);

        int channelConfig = numberOfChannelsToChannelConfig(numberOfChannels);
        int format = AudioFormat.ENCODING_PCM_16BIT;
        mFrameSize = numberOfChannels * 2; // 16b PCM: 2 bytes per channel
        mBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, format);
        mBufferSize *= MIN_BUFFER_SIZE_MULTIPLIER;

        // 16 bit PCM streaming track on the music stream
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                format, mBufferSize, AudioTrack.MODE_STREAM);

        // Try to get latency information through reflection
        try
        {
            // getLatency is called by reflection and reports milliseconds that include the track
            // buffer. Example at 44100 Hz stereo: 150 ms minus a 17640-byte buffer (100000 us)
            // gives 50000 us. The result is clamped at 0.
            Method getLatencyMethod = AudioTrack.class.getMethod("getLatency");
            mLatencyUs = ((Number) getLatencyMethod.invoke(mAudioTrack)).longValue();
            // convert ms to us and
            mLatencyUs *= 1000;
            // subtract the buffer duration to get a better estimate
            mLatencyUs -= bytesToDurationUs(mBufferSize);
            mLatencyUs = Math.max(mLatencyUs, 0);
        }
        catch (Exception e)
        {
            // fall back to making no latency adjustment
            mLatencyUs = 0;
        }
        Log.i(TAG, "Detected audio latency: " + mLatencyUs + "us");

        // zero position on creation
        mLastPlaybackHeadPosition = 0;
        mPlaybackHeadPositionWrapCount = 0;
        mSubmittedBytes = 0L;
        mBasePositionUs = Long.MIN_VALUE;
    }

    public void release()
    {
        Log.v(TAG, "release()");
        throwIfReleased();
        // Releasing is only allowed when the track is not playing.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            throw new IllegalStateException("AudioSink is running");

        mAudioTrack.flush();
        mAudioTrack.release();
        mAudioTrack = null;
    }

    public long getPositionUs()
    {
        throwIfReleased();
        if (mBasePositionUs == Long.MIN_VALUE)
            return 0;

        int samplingRate = mAudioTrack.getSampleRate();
        // round the played frames to microseconds
        final long playedUs = (getPlaybackHeadPosition() * 1000000L + (samplingRate / 2))
                / samplingRate;
        return mBasePositionUs + playedUs - mLatencyUs;
    }

    private long getPlaybackHeadPosition()
    {
        // the mask treats the int head position as an unsigned 32 bit value
        long rawPlayState = 0xFFFFFFFFL & mAudioTrack.getPlaybackHeadPosition();
        // Any decrease of the raw position counts as one wrap. The position must therefore be
        // polled at least once per 2^32 frames.
        if (mLastPlaybackHeadPosition > rawPlayState)
        {
            // wrap around detected
            mPlaybackHeadPositionWrapCount += 1L;
        }
        mLastPlaybackHeadPosition = rawPlayState;
        // concatenate the raw value and the wrap count
        final long playbackHeadPosition = (mPlaybackHeadPositionWrapCount << 32) + rawPlayState;

        return playbackHeadPosition;
    }

    public void setVolume(double volume)
    {
        Log.v(TAG, "setVolume(), volume=" + volume);
        throwIfReleased();
        // setVolume(float) needs Lollipop; older releases set both stereo channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mAudioTrack.setVolume((float) volume);
        else
            mAudioTrack.setStereoVolume((float) volume, (float) volume);
    }

    public void start()
    {
        Log.v(TAG, "start()");
        throwIfReleased();
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            throw new IllegalStateException("AudioSink already running");

        mAudioTrack.play();
    }

    public void stop()
    {
        Log.v(TAG, "stop()");
        throwIfReleased();
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            throw new IllegalStateException("AudioSink not running");

        mAudioTrack.pause();
    }

    /**
     * Wirtes the data to the AudioSink. The written data is removed from the buffer.
     *
     * @param dataBuffer The data to write
     * @return true if the entire buffer was written. false otherwise
     */
    public boolean write(SampleDecoder.DataBuffer dataBuffer)
    {
        Log.v(TAG, "write(), dataBuffer=" + dataBuffer);
        throwIfReleased();

        // use the first written samples pts as the base
        if (mBasePositionUs == Long.MIN_VALUE)
            mBasePositionUs = dataBuffer.info.presentationTimeUs;

        // estimate the expected position and compare with actual: allow for some scheduling jitter
        // without resets (e.g. 1ms)
        final long expectedPosUs = mBasePositionUs + bytesToDurationUs(mSubmittedBytes);
        final long discontinuityUs = dataBuffer.info.presentationTimeUs - expectedPosUs;
        // On a jump beyond 1 ms, the base is shifted by the difference so the reported position
        // follows the new timestamps.
        if (Math.abs(discontinuityUs) > MAX_ALLOWED_PTS_DISCONTINUITY_US) {
            Log.w(TAG, "Presentation time discontinuity detected: expected=" + expectedPosUs +
                    ", actual=" + dataBuffer.info.presentationTimeUs);
            // sample timestamps do not coincide with an expected value so we must reset the base
            // position as if we had just flushed + restarted
            mBasePositionUs += discontinuityUs;
        }

        // compute so-called "available space" to avoid blocking write
        final long playedBytes = getPlaybackHeadPosition() * mFrameSize;
        // Space is the buffer size minus bytes submitted but not yet played. Capping writes at
        // that space keeps them from blocking.
        final int usedBytes = (int) (mSubmittedBytes - playedBytes);
        final int availableSpaceBytes = mBufferSize - usedBytes;
        final int bytesToWrite = Math.min(availableSpaceBytes, dataBuffer.info.size);

        if (bytesToWrite <= 0)
        {
            // no space left
            return false;
        }

        // OPT: presumably we could pass direct buffer directly to native as well avoiding
        // crossing the JNI barrier via byte array
        if (mBuffer == null || mBuffer.length < dataBuffer.data.capacity())
        {
            mBuffer = new byte[dataBuffer.data.capacity()];
        }
        // Copied from the start of the buffer whatever its position, since the offset counts from
        // there, so a retry after a partial write copies the same bytes again.
        ByteBuffer data = dataBuffer.data.duplicate();
        ((Buffer) data).clear();
        data.get(mBuffer, 0, data.capacity());

        int bytesWritten = mAudioTrack.write(mBuffer, dataBuffer.info.offset, bytesToWrite);
        if (bytesWritten != bytesToWrite)
            Log.w(TAG, "Not all data written to audio sink, playback smoothness may be affected");

        mSubmittedBytes += bytesWritten;
        // check if all data of the buffer was written
        if (bytesWritten < dataBuffer.info.size)
        {
            dataBuffer.info.offset += bytesWritten;
            dataBuffer.info.size -= bytesWritten;
            dataBuffer.info.presentationTimeUs += bytesToDurationUs(bytesWritten);
            return false;
        }

        return true;
    }

    /**
     * Partial frames are dropped before converting. Example: 176400 bytes of stereo 16-bit at
     * 44100 Hz is 44100 frames, or 1000000 us.
     */
    private long bytesToDurationUs(long lengthBytes)
    {
        lengthBytes /= mFrameSize;
        int samplingRate = mAudioTrack.getSampleRate();

        // account for rounding: duration = (frames + SR/2) / SR
        return (1000000L * lengthBytes + samplingRate / 2) / samplingRate;
    }

    private void throwIfReleased()
    {
        if (mAudioTrack == null)
            throw new IllegalStateException("AudioSink released");
    }

    private static int numberOfChannelsToChannelConfig(int numberOfChannels)
    {
        switch (numberOfChannels)
        {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                // 7.1 surround exists only from Lollipop. Older releases, and counts outside 1 to
                // 8, get the default layout.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        AudioFormat.CHANNEL_OUT_7POINT1_SURROUND : AudioFormat.CHANNEL_OUT_DEFAULT;
            default:
                return AudioFormat.CHANNEL_OUT_DEFAULT;
        }
    }
}
