// Stand-in for the browser engine's Java part (see README): the engine's tracing, which the
// stand-in does not record.
package org.chromium.content.browser;

import android.content.Context;

public class TracingControllerAndroid {
    public TracingControllerAndroid(Context context) {
    }

    public void registerReceiver(Context context) {
    }
}
