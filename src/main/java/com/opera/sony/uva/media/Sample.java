/*
 * Declares one unit of media: a type code from the constants below, its data size and presentation
 * time, crypto info, a method that fills a given buffer, and recycling.
 */
package com.opera.sony.uva.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

interface Sample {
    int TYPE_UNKNOWN = 0;
    int TYPE_VIDEO = 1;
    int TYPE_AUDIO = 2;
    int TYPE_FORMAT_CHANGE = 3;
    int TYPE_END_OF_STREAM = 4;

    int getType();
    int getDataSize();
    long getPresentationTime();
    @TargetApi(Build.VERSION_CODES.KITKAT)
    MediaCodec.CryptoInfo getCryptoInfo();
    void getData(ByteBuffer output);
    void recycle();
}
