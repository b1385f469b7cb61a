package com.opera.sdk.uva.media;

import android.media.MediaFormat;

/**
 * Source of one stream's format, source id and samples, read one at a time.
 */
interface Track {

    String getName();

    void setSelected(boolean selected);

    long getSourceId();

    MediaFormat getFormat();

    boolean hasMoreSamples();

    Sample readSample();

    DownloadableFontInfo[] getFontInfos();

}
