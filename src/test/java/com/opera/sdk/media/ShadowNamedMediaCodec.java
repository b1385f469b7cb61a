/*
 * Gives each Robolectric codec its own codec info. native_setup records the name the codec was
 * created with, and getCodecInfo looks that name up in the codec list. Because installDecoders
 * names each codec after its MIME type, a decoder created for a type finds the matching entry. A
 * name with no entry makes getCodecInfo throw IllegalStateException.
 */
package com.opera.sdk.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec, which knows its codec's info as a device's codec does: the codec in
 * the codec list named after the type it was made for (EngineMedia.installDecoders names them so).
 */
@DoNotInstrument
@Implements(MediaCodec.class)
public class ShadowNamedMediaCodec extends ShadowMediaCodec {
    private String mName;

    @Implementation
    protected void native_setup(String name, boolean nameIsType, boolean encoder, int pid, int uid) {
        // Keeps only the name; the type flag and the other arguments are ignored, so a name and a
        // type are matched the same way.
        mName = name;
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        // Takes the first codec in the list whose name equals mName exactly.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            if (MediaCodecList.getCodecInfoAt(i).getName().equals(mName)) {
                return MediaCodecList.getCodecInfoAt(i);
            }
        }
        throw new IllegalStateException("No codec " + mName);
    }
}
