/*
 * Describes a selectable media track: its id, format, selection flag, sample, source id and
 * release.
 */
package com.opera.sony.uva.media;

import android.media.MediaFormat;

interface Track {
    String getId();

    MediaFormat getMediaFormat();

    boolean isSelected();

    void setSelected(boolean selected);

    void release();

    Sample getSample();

    long getSourceId();
}
