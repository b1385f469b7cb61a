/*
 * Browser activity for a TV that adds touch-pad remote and colour-key handling on top of the base
 * browser activity. When the gesture detector class exists at runtime, a double tap toggles zoom.
 * A layout listener also pauses the detector while the on-screen keyboard is shown, unless the
 * activity itself is paused. onNewIntent maps custom action strings to navigation, history,
 * reload, stop and zoom calls, reading numeric arguments from an extra or else from the data
 * string. The yellow and blue keys step back and forward in history.
 */
package com.opera.tv.browser.sony.dia;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.opera.sdk.OperaBrowserUiView;
import com.opera.sdk.OperaCookieManager;
import com.sony.dtv.remotetouchpad.gesture.DoubleTapEvent;
import com.sony.dtv.remotetouchpad.gesture.UXGestureDetector;

public class SonyBrowserUiActivity extends OperaBrowserUiActivity {

    private static final String TAG = SonyBrowserUiActivity.class.getSimpleName();

    private static final double DEFAULT_ZOOM_STEP = 0.1;
    private static final double MIN_ZOOM_STEP = 0.1;
    private static final double MAX_ZOOM_STEP = 2;

    private static final String START_URL = "about:blank";

    private static final int GO_BACKWARD = -1;
    private static final int GO_FORWARD = 1;

    private UXGestureDetector mGestureDetector;
    private double mZoomStep;
    private boolean mActivityPaused;

    /**
     * Probes by class name so the activity still runs on devices without the touch-pad library.
     * When the class is missing, mGestureDetector stays null and the keyboard listener is never
     * installed.
     */
    private static boolean hasSonyGestureDetector() {
        try {
            Class.forName("com.sony.dtv.remotetouchpad.gesture.UXGestureDetector");
            return true;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class com.sony.dtv.remotetouchpad.gesture.UXGestureDetector not found - Touch Pad remote support disabled!!!");
            return false;
        }
    }

    private void setupKeyboardListener() {
        // workaround to detect IME open/close
        final View rootView = findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The state starts as unknown, so the first layout always reports a visibility; after
            // that only changes are reported.
            private static final int KEYBOARD_VISIBLE = 1, KEYBOARD_HIDDEN = 2, KEYBOARD_UNKNOWN = 0;
            private int mKeyboardState = KEYBOARD_UNKNOWN;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // Any height missing from the visible frame counts as keyboard visible, and a
                // difference of 0 counts as hidden.
                int heightDiff = rootView.getHeight() - r.height();
                int recentKeyboardState = heightDiff > 0 ? KEYBOARD_VISIBLE : KEYBOARD_HIDDEN;
                if (mKeyboardState != recentKeyboardState) {
                    mKeyboardState = recentKeyboardState;
                    onVirtualKeyboardVisible(mKeyboardState == KEYBOARD_VISIBLE);
                }
            }
        });
    }

    private void onVirtualKeyboardVisible(boolean virtualKeyboardVisible) {
        // While the activity is paused, onPause has already paused the detector and onResume will
        // resume it, so keyboard changes are ignored here.
        if (!mActivityPaused) {
            if (virtualKeyboardVisible) {
                mGestureDetector.onPause();
            } else {
                mGestureDetector.onResume();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent onCreateIntent = getIntent();
        String onCreateAction = onCreateIntent.getAction();
        // A plain launch with no URL gets about:blank as its data.
        if (Intent.ACTION_MAIN.equals(onCreateAction) && onCreateIntent.getData() == null) {
            onCreateIntent.setData(Uri.parse(START_URL));
        }
        if (hasSonyGestureDetector()) {
            mGestureDetector = new UXGestureDetector(this);
            mGestureDetector.setOperationMode(UXGestureDetector.OperationMode.FREE_POINTER);
            mGestureDetector.setOnDoubleTapListener(new UXGestureDetector.OnDoubleTapListener() {
                @Override
                public void onDoubleTap(final DoubleTapEvent event) {
                    Log.d(TAG, "Touch pad: DoubleTap - toggle zoom");
                    // The zoom change is posted to the UI thread rather than run directly inside
                    // the detector callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleZoom();
                        }
                    });
                }
            });

            setupKeyboardListener();
        }
    }

    /**
     * A factor within MIN_ZOOM_STEP of 1.0 counts as unzoomed and goes to 1.5; any other factor
     * resets to 1.0. For example, 1.05 becomes 1.5, while 1.5 or 0.8 becomes 1.0.
     */
    private void toggleZoom() {
        OperaBrowserUiView browserUiView = getOperaBrowserUiView();
        double zoomFactor = browserUiView.getZoomFactor();
        browserUiView.zoom(Math.abs(zoomFactor - 1.0) < MIN_ZOOM_STEP ? 1.5 : 1.0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPaused = false;
        if (mGestureDetector != null) {
            mGestureDetector.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityPaused = true;
        if (mGestureDetector != null) {
            mGestureDetector.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy(), removing all session cookies");
        // Session cookies are dropped every time the activity is destroyed.
        OperaCookieManager.getInstance().removeSessionCookies(null);

        mGestureDetector = null;
    }

    @Override
    public void onOperaInitialized() {
        super.onOperaInitialized();
        // Each engine initialization resets the step, discarding any value set earlier by
        // SET_ZOOM_STEP.
        mZoomStep = DEFAULT_ZOOM_STEP;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        String intentData = intent.getDataString();

        final OperaBrowserUiView operaBrowserUiView = getOperaBrowserUiView();

        // Without the extra, NAVIGATE_URL opens a new tab; NAVIGATE_URL_CURRENT_TAB ignores this
        // flag.
        boolean openInNewTab = intent.getBooleanExtra(EXTRA_OPEN_IN_NEW_TAB, true);

        if ("opera.intent.action.NAVIGATE_URL".equals(action)) {
            loadUrl(intentData, openInNewTab);
        } else if ("opera.intent.action.NAVIGATE_URL_CURRENT_TAB".equals(action)) {
            loadUrl(intentData, false);
        } else if ("opera.intent.action.BACK".equals(action)) {
            operaBrowserUiView.goBackOrForward(GO_BACKWARD);
        } else if ("opera.intent.action.FORWARD".equals(action)) {
            operaBrowserUiView.goBackOrForward(GO_FORWARD);
        } else if ("opera.intent.action.NAVIGATE_HISTORY".equals(action)) {
            // A negative count goes back and a positive one goes forward. A count of 0, which is
            // also the result for an absent or unparsable value, does nothing.
            int steps = valueFromIntentOrData(intent, intentData, "steps", 0);
            if (steps != 0) {
                operaBrowserUiView.goBackOrForward(steps);
            }
        } else if ("opera.intent.action.SET_ZOOM_STEP".equals(action)) {
            // Clamped to the range 0.1 to 2, so a request of 5 becomes 2 and 0.05 becomes 0.1.
            // With no extra and unparsable data, the default 0.1 applies.
            mZoomStep = Math.max(MIN_ZOOM_STEP, Math.min(valueFromIntentOrData(intent, intentData, "zoomStep", DEFAULT_ZOOM_STEP), MAX_ZOOM_STEP));
        } else if ("opera.intent.action.RELOAD".equals(action)) {
            operaBrowserUiView.reload();
        } else if ("opera.intent.action.STOP".equals(action)) {
            operaBrowserUiView.stop();
        } else if ("opera.intent.action.ZOOM_OUT".equals(action)) {
            // The step is applied to the current factor as is. With factor 1.0 and step 0.1,
            // ZOOM_OUT asks for 0.9 and ZOOM_IN for 1.1.
            operaBrowserUiView.zoom(operaBrowserUiView.getZoomFactor() - mZoomStep);
        } else if ("opera.intent.action.ZOOM_IN".equals(action)) {
            operaBrowserUiView.zoom(operaBrowserUiView.getZoomFactor() + mZoomStep);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean consumeKeyToSkipSearch = true;
        OperaBrowserUiView operaBrowserUiView = getOperaBrowserUiView();
        // Until the browser view exists, every key goes to the default handling.
        if (operaBrowserUiView == null) {
            return super.dispatchKeyEvent(keyEvent);
        }

        switch (keyEvent.getKeyCode()) {
            // Both the down and the up events of the yellow and blue keys return true, so they
            // never reach the default handling. History moves only on the down event, so once per
            // press.
            case KeyEvent.KEYCODE_PROG_YELLOW:
                moveInHistoryOnKeyDown(keyEvent, operaBrowserUiView, GO_BACKWARD);
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                moveInHistoryOnKeyDown(keyEvent, operaBrowserUiView, GO_FORWARD);
                break;
            default:
                consumeKeyToSkipSearch = super.dispatchKeyEvent(keyEvent);
                break;
        }
        return consumeKeyToSkipSearch;
    }

    private void moveInHistoryOnKeyDown(final KeyEvent keyEvent, final OperaBrowserUiView operaBrowserUiView, int direction) {
        if (isActionDown(keyEvent)) {
            operaBrowserUiView.goBackOrForward(direction);
        }
    }

    private boolean isActionDown(final KeyEvent keyEvent) {
        return keyEvent.getAction() == KeyEvent.ACTION_DOWN;
    }

    /**
     * An extra under the key wins over the data string; otherwise the data string is parsed.
     * Double.parseDouble throws NullPointerException for null data, hence the second exception
     * type in the catch.
     */
    private double valueFromIntentOrData(Intent intent, String intentData, String key, double defaultValue) {
        double retVal;
        if (intent.hasExtra(key)) {
            retVal = intent.getDoubleExtra(key, defaultValue);
        } else {
            try {
                retVal = Double.parseDouble(intentData);
            } catch (NumberFormatException | NullPointerException e) {
                retVal = defaultValue;
            }
        }
        return retVal;
    }

    /**
     * Same lookup for integers. Integer.parseInt reports null data as a NumberFormatException, so
     * one catch covers both bad and absent data.
     */
    private int valueFromIntentOrData(Intent intent, String intentData, String key, int defaultValue) {
        int retVal;
        if (intent.hasExtra(key)) {
            retVal = intent.getIntExtra(key, defaultValue);
        } else {
            try {
                retVal = Integer.parseInt(intentData);
            } catch (NumberFormatException e) {
                retVal = defaultValue;
            }
        }
        return retVal;
    }
}
