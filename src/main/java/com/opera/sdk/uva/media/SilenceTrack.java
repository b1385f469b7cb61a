/*
 * Supplies an endless stream of zero-filled raw audio, 44100 Hz stereo, for as long as the track
 * is selected. One shared sample is reused, and its timestamp moves 30000 us forward on each read.
 * setSelected() gates readSample() and hasMoreSamples(), and setVolume() resets the timestamp
 * base. Name, source id and the sample's MIME type are unsupported and throw.
 */
package com.opera.sdk.uva.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

class SilenceTrack implements Track {
        private final MediaFormat mFormat = MediaFormat.createAudioFormat(
                        "audio/raw", 44100, 2);

        private final SilenceSample mSilenceSample = new SilenceSample();
        private boolean mEnabled = false;

        public SilenceTrack() {
        }

        @Override
        public String getName() {
                throw new UnsupportedOperationException();
        }

        @Override
        public long getSourceId() {
                throw new UnsupportedOperationException();
        }

        @Override
        public MediaFormat getFormat() {
                return mFormat;
        }

        @Override
        public DownloadableFontInfo[] getFontInfos() {
                return null;
        }

        @Override
        public Sample readSample() {
                // An unselected track returns null instead of a sample.
                if (!mEnabled) {
                        return null;
                }
                // The same object comes back every time, already advanced, so a caller must finish
                // with one result before reading again; starting from 0, reads return 30000, then
                // 60000, and so on.
                mSilenceSample.setPresentationTimeUs(
                                mSilenceSample.getTimestampUs() + 30000L);
                return mSilenceSample;
        }

        @Override
        public boolean hasMoreSamples() {
                // Tied to selection alone, so a selected track never runs out.
                return mEnabled;
        }

        @Override
        public void setSelected(boolean enabled) {
                mEnabled = enabled;
        }

        
        /**
         * @param value Expressed in seconds
         */
        public void setVolume(double value) {
                // Sets the shared sample's timestamp to value seconds in microseconds; for
                // example, 1.5 gives 1500000, so the next readSample() returns 1530000.
                mSilenceSample.setPresentationTimeUs((long)(value * 1000000d));
        }
        
        
        private static final class SilenceSample implements Sample {
                private final byte[] mData;
                private long mPresentationTimeUs;

                public SilenceSample() {
                        // Java zero-fills the array, and readInto() copies all of it, so every
                        // read delivers the same fixed-size block of zeros.
                        mData = new byte[5292];
                        mPresentationTimeUs = 0;
                }

                @Override
                public int getFlags() {
                        return 2;
                }

                @Override
                public void readInto(ByteBuffer buffer) {
                        // The target buffer needs at least getSampleSize() bytes remaining, or
                        // ByteBuffer.put throws BufferOverflowException.
                        buffer.put(mData);
                }

                @Override
                public String getMimeType() {
                        throw new UnsupportedOperationException();
                }

                @Override
                public int getSampleSize() {
                        return mData.length;
                }

                @Override
                public long getTimestampUs() {
                        return mPresentationTimeUs;
                }

                @Override
                public double getDurationSeconds() {
                        // No duration is reported; the 30000 us step in readSample() sets the
                        // spacing.
                        return 0;
                }

                @Override
                public MediaCodec.CryptoInfo getCryptoInfo() {
                        return null;
                }

                @Override
                public void release() {
                }

                public void setPresentationTimeUs(long presentationTimeUs) {
                        mPresentationTimeUs = presentationTimeUs;
                }
        }
}
