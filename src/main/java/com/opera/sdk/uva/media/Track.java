package com.opera.sdk.uva.media;

import android.media.MediaFormat;

/**
 * Source of one stream's format, duration and samples, read one at a time.
 */
interface Track {

    String getName();

    void setSelected(boolean selected);

    long getDurationUs();

    MediaFormat getFormat();

    boolean hasMoreSamples();

    Sample readSample();

    DownloadableFontInfo[] getFontInfos();

}
