// Stand-in for the browser engine's Java part (see README): the engine's resources, of which the
// stand-in has none.
package org.chromium.content;

public final class R {
}
