// Stand-in for the browser engine's Java part (see README): the engine's UI resources, of which
// the stand-in has none.
package org.chromium.ui;

public final class R {
}
