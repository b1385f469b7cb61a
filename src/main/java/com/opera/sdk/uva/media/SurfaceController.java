/*
 * Drives a MediaClient's SurfaceHolder through a small state machine so the backend thread can
 * request, drop and place a surface without waiting on the main thread. Requests change state at
 * once on the backend thread. The holder work they need is posted to the main thread, and its
 * completion comes back to the backend thread as onSurfaceCreated or onSurfaceRemoved.
 * SurfaceHolder.Callback events arrive on the main thread and are re-posted to the backend as
 * onSurfaceAvailable and onSurfaceLost. A request that overlaps an unfinished hop is recorded in a
 * combined state and replayed when the hop ends, and a position set too early waits in
 * pendingPosition.
 */
package com.opera.sdk.uva.media;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

/**
 * Tracks the lifecycle of the Surface provided by a MediaClient. The SurfaceHolder is first
 * created and registered with a SurfaceHolder.Callback; the Surface then becomes available or is
 * lost as that callback reports it. Availability and loss are passed on through a SurfaceCallback.
 *
 * All public methods of this class must be called on the backend thread.
 */
class SurfaceController {

    private static final String TAG = "media_SurfaceController";

    /**
     * Notified when the Surface becomes available or is lost.
     */
    public interface SurfaceCallback {
        void onAvailable(SurfaceHolder surface);
        void onLost(SurfaceHolder surface);
    }

    /**
     * IDLE has no holder, CREATING waits for the create hop, CREATED has the callback registered
     * but no surface yet, AVAILABLE has a live surface, and REMOVING waits for the remove hop.
     * CREATING_WHILE_REMOVING re-creates once removal finishes, and REMOVING_WHILE_CREATING
     * removes as soon as creation finishes.
     */
    private enum State {
        IDLE,
        CREATING,
        CREATING_WHILE_REMOVING,
        REMOVING,
        REMOVING_WHILE_CREATING,
        CREATED,
        AVAILABLE
    }

    private final MediaClient mediaClient;
    /**
     * The same instance is added in doCreateSurface and removed in doRemoveSurface, so
     * removeCallback matches what was registered; its handlers only forward events to the backend
     * thread.
     */
    private final SurfaceHolder.Callback surfaceCallbackImpl = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
            Log.debug(TAG, "SurfaceHolder.Callback.surfaceCreated(), " +
                    "surfaceHolder=" + surfaceHolder);
            ThreadUtils.throwIfNotOnMainThread();
            // State is only read and written on the backend thread, so the event is handed there
            // instead of being handled on the main thread.
            ThreadUtils.postOnBackendThread(new Runnable() {
                @Override
                public void run() {
                    onSurfaceAvailable(surfaceHolder);
                }
            });
        }

        @Override
        public void surfaceChanged(final SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.debug(TAG, "SurfaceHolder.Callback.surfaceChanged(), " +
                    "surfaceHolder=" + surfaceHolder + ", format=" + format + ", " +
                    "width=" + width + ", height=" + height);
            // Size and format changes are only logged, not passed to the SurfaceCallback.
            ThreadUtils.throwIfNotOnMainThread();
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
            Log.debug(TAG, "SurfaceHolder.Callback.surfaceDestroyed(), " +
                    "surfaceHolder=" + surfaceHolder);
            ThreadUtils.throwIfNotOnMainThread();
            ThreadUtils.postOnBackendThread(new Runnable() {
                @Override
                public void run() {
                    onSurfaceLost(surfaceHolder);
                }
            });
        }
    };

    private State state;
    /**
     * Cleared by removeSurface; onAvailable and onLost are only called in CREATED and AVAILABLE,
     * which removeSurface always leaves.
     */
    private SurfaceCallback surfaceCallback;
    /**
     * Set by onSurfaceCreated and cleared by onSurfaceRemoved; the main-thread tasks in
     * doRemoveSurface and doSetSurfacePosition read it when they run.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Latest position requested before the surface was available, or null when there is none.
     */
    private Rect pendingPosition;

    public SurfaceController(MediaClient mediaClient) {
        Log.debug(TAG, "SurfaceController(), mediaClient=" + mediaClient);
        ThreadUtils.throwIfNotOnBackendThread();

        this.mediaClient = mediaClient;

        this.state = State.IDLE;
        this.surfaceCallback = null;
        this.surfaceHolder = null;
        this.pendingPosition = null;
    }

    /**
     * In REMOVING no hop starts now: the state becomes CREATING_WHILE_REMOVING and
     * onSurfaceRemoved starts creation later. In REMOVING_WHILE_CREATING the create hop is still
     * in flight, so dropping the pending removal is enough. A second call without removeSurface
     * throws.
     */
    public void createSurface(SurfaceCallback surfaceCallback) {
        Log.debug(TAG, "createSurface(), surfaceCallback=" + surfaceCallback);
        ThreadUtils.throwIfNotOnBackendThread();

        this.surfaceCallback = surfaceCallback;

        switch (state) {
            case IDLE:
                state = State.CREATING;
                doCreateSurface();
                break;
            case REMOVING:
                state = State.CREATING_WHILE_REMOVING;
                break;
            case REMOVING_WHILE_CREATING:
                state = State.CREATING;
                break;
            default:
                throw new IllegalStateException("currentState=" + state);
        }
    }

    /**
     * Callback and pending position are dropped first so nothing reaches the old callback. From
     * CREATING the removal waits until onSurfaceCreated delivers a holder; calling it in IDLE or
     * while already removing throws.
     */
    public void removeSurface() {
        Log.debug(TAG, "removeSurface()");
        ThreadUtils.throwIfNotOnBackendThread();

        this.surfaceCallback = null;
        this.pendingPosition = null;

        switch (state) {
            case CREATING:
                state = State.REMOVING_WHILE_CREATING;
                break;
            case CREATING_WHILE_REMOVING:
                state = State.REMOVING;
                break;
            case CREATED:
            case AVAILABLE:
                state = State.REMOVING;
                doRemoveSurface();
                break;
            default:
                throw new IllegalStateException("currentState=" + state);
        }
    }

    /**
     * Width and height become the Rect's right and bottom, e.g. (10, 20, 300, 200) is stored as
     * Rect(10, 20, 310, 220) and turned back by width() and height(). Only the last early position
     * is kept.
     */
    public void setSurfacePosition(int x, int y, int width, int height) {
        Log.debug(TAG, "setSurfacePosition(), x=" + x + ", y=" + y + ", width=" + width + ", " +
                "height=" + height);
        ThreadUtils.throwIfNotOnBackendThread();

        switch (state) {
            case CREATING:
            case CREATING_WHILE_REMOVING:
            case CREATED:
                pendingPosition = new Rect(x, y, x + width, y + height);
                break;
            case AVAILABLE:
                doSetSurfacePosition(x, y, width, height);
                break;
            default:
                throw new IllegalStateException("currentState=" + state);
        }
    }

    /**
     * The onSurfaceCreated task is posted after addCallback in the same main-thread task, so any
     * surfaceCreated event the callback posts later reaches the backend queue behind it and finds
     * the state already CREATED.
     */
    private void doCreateSurface() {
        Log.debug(TAG, "doCreateSurface()");
        ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                SurfaceHolder surfaceHolder = mediaClient.getSurfaceHolder();
                surfaceHolder.addCallback(surfaceCallbackImpl);
                ThreadUtils.postOnBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        onSurfaceCreated(surfaceHolder);
                    }
                });
            }
        });
    }

    /**
     * Only reached once onSurfaceCreated has stored the holder. Removing the callback first stops
     * further availability events before onSurfaceRemoved runs.
     */
    private void doRemoveSurface() {
        Log.debug(TAG, "doRemoveSurface()");
        ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                surfaceHolder.removeCallback(surfaceCallbackImpl);
                mediaClient.setSurfaceHolder(surfaceHolder);
                ThreadUtils.postOnBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        onSurfaceRemoved(surfaceHolder);
                    }
                });
            }
        });
    }

    /**
     * Applied on the main thread to the holder stored when the task runs.
     */
    private void doSetSurfacePosition(final int x, final int y, final int width, final int height) {
        Log.debug(TAG, "doSetSurfacePosition(), x=" + x + ", y=" + y + ", width=" + width + ", " +
                "height=" + height);
        ThreadUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                mediaClient.setSurfaceGeometry(surfaceHolder, x, y, width, height);
            }
        });
    }

    /**
     * The holder is stored before the switch so the REMOVING_WHILE_CREATING branch has a holder
     * for doRemoveSurface to detach from.
     */
    private void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        Log.debug(TAG, "onSurfaceCreated(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        this.surfaceHolder = surfaceHolder;

        switch (state) {
            case REMOVING_WHILE_CREATING:
                state = State.REMOVING;
                doRemoveSurface();
                break;
            case CREATING:
                state = State.CREATED;
                break;
            default:
                throw new IllegalStateException("currentState=" + state);
        }
    }

    /**
     * From CREATING_WHILE_REMOVING a fresh create hop starts, so a create requested during removal
     * is honoured.
     */
    private void onSurfaceRemoved(SurfaceHolder surfaceHolder) {
        Log.debug(TAG, "onSurfaceRemoved(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        this.surfaceHolder = null;

        switch (state) {
            case REMOVING:
                state = State.IDLE;
                break;
            case CREATING_WHILE_REMOVING:
                state = State.CREATING;
                doCreateSurface();
                break;
            default:
                throw new IllegalStateException("currentState=" + state);
        }

        this.surfaceHolder = null;
    }

    /**
     * Outside CREATED, e.g. when a removal is pending, the event is dropped. The callback hears of
     * the surface before any pending position is applied, and clearing it afterwards applies it
     * only once.
     */
    private void onSurfaceAvailable(SurfaceHolder surfaceHolder) {
        Log.debug(TAG, "onSurfaceAvailable(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        switch (state) {
            case CREATED:
                state = State.AVAILABLE;
                surfaceCallback.onAvailable(surfaceHolder);
                if (pendingPosition != null) {
                    doSetSurfacePosition(
                            pendingPosition.left,
                            pendingPosition.top,
                            pendingPosition.width(),
                            pendingPosition.height()
                    );
                    pendingPosition = null;
                }
                break;
            default:
                /* Intentionally ignored. */
        }
    }

    /**
     * Going back to CREATED lets the next surfaceCreated event make the surface available again;
     * events in other states are dropped.
     */
    private void onSurfaceLost(SurfaceHolder surfaceHolder) {
        Log.debug(TAG, "onSurfaceLost(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        switch (state) {
            case AVAILABLE:
                state = State.CREATED;
                surfaceCallback.onLost(surfaceHolder);
                break;
            default:
                /* Intentionally ignored. */
        }
    }

}
