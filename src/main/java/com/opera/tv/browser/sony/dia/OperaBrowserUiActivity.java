/*
 * Runs the full Opera browser UI on top of the engine and media setup in OperaActivity. Once the
 * engine is ready, onOperaInitialized binds the OperaBrowserUiView, applies the intent's start URL
 * and content size, and makes the view's exit request finish the activity. Later MAIN or VIEW
 * intents with a URL open it in a new tab by default or in the current one. D-pad keys show the
 * view's virtual cursor, touch and non-joystick motion events hide it, and joystick-class events
 * are dropped.
 */
package com.opera.tv.browser.sony.dia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.opera.sdk.DefaultBrowserUiClient;
import com.opera.sdk.OperaBrowserUiView;
import com.opera.sdk.OperaViewBase;

public class OperaBrowserUiActivity extends OperaActivity {
    public static final String EXTRA_OPEN_IN_NEW_TAB = "openInNewTab";
    private static final String TAG = "OperaBrowserUiActivity";

    private OperaBrowserUiView mOperaBrowserUiView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_browserui);
    }

    @Override
    public void onDestroy() {
        if (mOperaBrowserUiView != null) {
            // The view is released before super.onDestroy tears down the file system and media
            // client.
            mOperaBrowserUiView.dispose();
            mOperaBrowserUiView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // super applies the media settings and stores this intent first.
        super.onNewIntent(intent);
        final String action = intent.getAction();
        final String url = intent.getDataString();
        // The tab choice defaults to true when the extra is absent.
        final boolean openUrlInNewTab = intent.getBooleanExtra(EXTRA_OPEN_IN_NEW_TAB, true);
        if (url != null && isMainOrViewAction(action)) {
            loadUrl(url, openUrlInNewTab);
        }
    }

    protected OperaBrowserUiView getOperaBrowserUiView() {
        return mOperaBrowserUiView;
    }

    private static boolean isMainOrViewAction(String action) {
        return Intent.ACTION_MAIN.equals(action) || Intent.ACTION_VIEW.equals(action);
    }

    /**
     * Uses mOperaBrowserUiView, which is assigned only in onOperaInitialized.
     */
    protected void loadUrl(String url, boolean openUrlInNewTab) {
        if (openUrlInNewTab) {
            mOperaBrowserUiView.loadUrlInNewTab(url);
        } else {
            mOperaBrowserUiView.loadUrlInCurrentTab(url);
        }
    }

    @Override
    protected void onOperaInitialized() {
        final Intent intent = getIntent();

        mOperaBrowserUiView = (OperaBrowserUiView) findViewById(R.id.opera_browserui_view);
        // A data URI on the launching intent becomes the view's start URL, set before init below.
        setStartUrlIfProvided(intent);

        // Content size comes from string extras; a missing or non-numeric value, e.g. "wide",
        // falls back to the view's default size.
        final int width = getIntFromIntent(getIntent(), CONTENT_WIDTH, OperaViewBase.DEFAULT_CONTENT_WIDTH);
        final int height = getIntFromIntent(getIntent(), CONTENT_HEIGHT, OperaViewBase.DEFAULT_CONTENT_HEIGHT);

        mOperaBrowserUiView.init(width, height);
        mOperaBrowserUiView.requestFocus();
        mOperaBrowserUiView.setOperaViewClient(new SimpleViewClient());
        mOperaBrowserUiView.setOperaChromeClient(new SimpleChromeClient());
        mOperaBrowserUiView.setBrowserUiClient(new DefaultBrowserUiClient() {
            @Override
            public void onExit() {
                OperaBrowserUiActivity.this.finish();
            }
        });
    }

    protected void onPause() {
        super.onPause();
        pauseIfNotNull(mOperaBrowserUiView);
    }

    protected void onResume() {
        super.onResume();
        resumeIfNotNull(mOperaBrowserUiView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the original key codes are checked here; gamepad buttons are remapped later in
        // OperaActivity.dispatchKeyEvent, so button A shows no cursor even though it becomes
        // DPAD_CENTER.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mOperaBrowserUiView != null && !mOperaBrowserUiView.isVirtualCursorVisible()) {
                    Log.d(TAG, "showVirtualCursor()");
                    mOperaBrowserUiView.showVirtualCursor();
                }
                break;
            default:
                break;
        }

        // The event continues through OperaActivity's remapping and normal dispatch whether or not
        // the cursor was shown.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Any bit of the joystick source class marks the event; returning false drops it without
        // hiding the cursor or dispatching it.
        if ((e.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            // joystick input is ignored
            return false;

        }
        hideVirtualCursor();
        return super.dispatchGenericMotionEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            // joystick input is ignored
            return false;

        }
        hideVirtualCursor();
        return super.dispatchTouchEvent(e);
    }

    private void hideVirtualCursor() {
        if (mOperaBrowserUiView != null && mOperaBrowserUiView.isVirtualCursorVisible()) {
            Log.d(TAG, "hideVirtualCursor()");
            mOperaBrowserUiView.hideVirtualCursor();
        }
    }

    private void setStartUrlIfProvided(Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            mOperaBrowserUiView.setStartUrl(url);
        }
    }
}
