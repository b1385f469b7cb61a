// Stand-in for the browser engine's Java part (see README): wraps a key for the engine.
package org.chromium.net;

import java.security.PrivateKey;

public class DefaultAndroidKeyStore {
    public AndroidPrivateKey createKey(final PrivateKey javaKey) {
        return new AndroidPrivateKey() {
            @Override
            public String toString() {
                return javaKey.getAlgorithm() + " key";
            }
        };
    }
}
