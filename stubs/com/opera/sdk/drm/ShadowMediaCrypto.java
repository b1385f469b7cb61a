// Stand-in for the device's DRM (see README), which Robolectric lacks: the MediaCrypto of the
// schemes the MediaDrm stand-in supports.
package com.opera.sdk.drm;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(MediaCrypto.class)
public class ShadowMediaCrypto {
    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid) {
        return ShadowMediaDrm.SCHEMES.contains(ShadowMediaDrm.uuid(uuid));
    }

    /**
     * The session id passed as initData is ignored here, while Android's MediaCrypto binds to that
     * DRM session.
     */
    @Implementation
    protected void native_setup(byte[] uuid, byte[] initData) throws MediaCryptoException {
        if (!isCryptoSchemeSupportedNative(uuid)) {
            throw new MediaCryptoException("Unsupported scheme");
        }
    }
}
