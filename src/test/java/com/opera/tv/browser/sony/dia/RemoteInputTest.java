/*
 * Feeds remote keys, gamepad buttons, touch, mouse, joystick and touch-pad gestures to the
 * activity. It checks which of them reach the page, when the virtual cursor shows or hides, and
 * how zoom toggles. Assertions read the engine log, which press() clears before each key.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.opera.sdk.OperaBrowserUiView;
import com.sony.dtv.remotetouchpad.gesture.UXGestureDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemoteInputTest {
    private SonyBrowserUiActivity activity;
    private OperaBrowserUiView view;

    @Before
    public void start() throws Exception {
        activity = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/"))).get();
        Launch.idle();
        view = activity.getOperaBrowserUiView();
    }

    private boolean press(int keyCode) {
        ShadowLog.clear();
        // The down event's result says whether the activity took the key. The up event is sent
        // too, so each press is complete before the looper is idled.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Launch.idle();
        return handled;
    }

    private static MotionEvent motion(int source) {
        // A down event at 10,10 in which only the input source varies between callers.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        event.setSource(source);
        return event;
    }

    @Test
    public void remoteMovesHistoryShowsCursorAndTogglesZoom() {
        activity.getOperaBrowserUiView().loadUrlInCurrentTab("http://b.example/");
        Launch.idle();
        // With two pages in the tab, the yellow key is expected to go back and the blue key
        // forward.
        press(KeyEvent.KEYCODE_PROG_YELLOW);
        assertTrue(Launch.engineLog().contains("history -1 to http://a.example/"));
        press(KeyEvent.KEYCODE_PROG_BLUE);
        assertTrue(Launch.engineLog().contains("history +1 to http://b.example/"));

        // Touch hides the cursor, and a D-pad key brings it back.
        activity.dispatchTouchEvent(motion(InputDevice.SOURCE_TOUCHSCREEN));
        assertFalse(view.isVirtualCursorVisible());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(view.isVirtualCursorVisible());

        // Double taps on the touch pad toggle the zoom between 1.0 and 1.5.
        UXGestureDetector.doubleTap();
        Launch.idle();
        assertEquals(1.5, view.getZoomFactor(), 1e-9);
        UXGestureDetector.doubleTap();
        Launch.idle();
        assertEquals(1.0, view.getZoomFactor(), 1e-9);
    }

    @Test
    public void gamepadButtonsReachThePageAsNavigationKeys() {
        int[][] remap = {
                {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER},
                {KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK},
                {KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_DEL},
                {KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_SPACE},
                {KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_MENU}};
        for (int[] keys : remap) {
            press(keys[0]);
            // Each button must reach the page as exactly one key line naming the key it maps to.
            assertEquals("key " + KeyEvent.keyCodeToString(keys[1]) + "\n", Launch.engineLog());
        }
    }

    @Test
    public void systemKeysAreLeftToAndroid() {
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_SEARCH}) {
            // Volume, mute and search keys are not taken, so Android can act on them, and nothing
            // of them reaches the page.
            assertFalse(press(key));
            assertEquals("", Launch.engineLog());
        }
    }

    @Test
    public void joystickMotionIsIgnoredAndOtherMotionHidesCursor() {
        assertFalse(activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK)));
        assertFalse(activity.dispatchTouchEvent(motion(InputDevice.SOURCE_JOYSTICK)));
        // Joystick motion is refused by both dispatch paths and leaves the cursor as start-up left
        // it, while mouse motion hides it.
        assertTrue(view.isVirtualCursorVisible());
        activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_MOUSE));
        assertFalse(view.isVirtualCursorVisible());
    }

    @Test
    public void touchPadPausesWhileKeyboardShows() {
        // The on-screen keyboard takes the bottom of the window: the root view reaches below the
        // visible frame.
        View root = activity.findViewById(R.id.root_view);
        // Growing the root 300 pixels past its frame and dispatching a global layout mimics the
        // keyboard showing, and a double tap must then not zoom. Shrinking the root back ends the
        // pause.
        root.layout(0, 0, root.getWidth(), root.getHeight() + 300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        UXGestureDetector.doubleTap();
        Launch.idle();
        assertEquals(1.0, view.getZoomFactor(), 1e-9);

        root.layout(0, 0, root.getWidth(), root.getHeight() - 300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        UXGestureDetector.doubleTap();
        Launch.idle();
        assertEquals(1.5, view.getZoomFactor(), 1e-9);
    }
}
