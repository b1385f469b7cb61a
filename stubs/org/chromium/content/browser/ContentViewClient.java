// Stand-in for the browser engine's Java part (see README): questions the engine asks the
// embedder about a content view.
package org.chromium.content.browser;

import android.graphics.Rect;
import android.view.KeyEvent;

public class ContentViewClient {
    public boolean shouldOverrideKeyEvent(KeyEvent event) {
        // This is always false, unlike Chromium's default, which returns true for system keys such
        // as Back, Home, Menu and the volume keys so that the platform handles them.
        return false;
    }

    public boolean shouldSuppressOnScreenKeyboard() {
        return false;
    }

    public void onCaretBoundsChanged(Rect caretBounds) {
    }
}
