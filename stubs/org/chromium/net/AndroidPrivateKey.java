// Stand-in for the browser engine's Java part (see README): a client certificate's key as the
// engine holds it.
package org.chromium.net;

public interface AndroidPrivateKey {
}
