/*
 * One media sample's timing, MIME type, size, crypto info and flags, with copy into a ByteBuffer
 * and release.
 */
package com.opera.sdk.uva.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

interface Sample {
    long getTimestampUs();
    double getDurationSeconds();
    String getMimeType();
    int getSampleSize();
    MediaCodec.CryptoInfo getCryptoInfo();
    void readInto(ByteBuffer output);
    int getFlags();
    void release();
}
