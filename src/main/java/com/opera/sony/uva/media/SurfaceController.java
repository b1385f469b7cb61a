/*
 * Keeps track of one video surface that the media client owns. Requests arrive on the backend
 * thread, while the surface work itself has to run on the main thread. createSurface,
 * removeSurface and setSurfacePosition change mCurrentState and post doCreateSurface,
 * doRemoveSurface or doSetSurfacePosition to the main thread. Results and SurfaceHolder.Callback
 * events are posted back to the backend thread, where the onSurface* handlers advance the state
 * and forward events to the registered SurfaceCallback. The *_WHILE_* states record a request that
 * arrives while the opposite operation is still running, so it is carried out when that operation
 * completes.
 */
package com.opera.sony.uva.media;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

class SurfaceController {
    private static final String TAG = "media_" + SurfaceController.class.getSimpleName();

    /**
     * Invoked on the backend thread. onSurfaceAvailable fires only on the CREATED to AVAILABLE
     * step, and onSurfaceLost only on the AVAILABLE to CREATED step.
     */
    public interface SurfaceCallback {
        void onSurfaceAvailable(SurfaceHolder surfaceHolder);

        void onSurfaceLost(SurfaceHolder surfaceHolder);

        void onSurfaceChanged(SurfaceHolder surfaceHolder, int width, int height);
    }

    /**
     * IDLE means no surface. CREATING means a create has been posted. REMOVING means a removal has
     * been posted. The *_WHILE_* states mean the opposite request arrived before the operation in
     * flight finished. CREATED means a holder exists but surfaceCreated has not arrived yet, or
     * the surface was lost. AVAILABLE means the surface is usable.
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

    private final MediaClient mMediaClient;
    /**
     * Each callback checks that it runs on the main thread, then re-posts to the backend thread,
     * so every state change happens on one thread. It is registered in doCreateSurface and
     * unregistered in doRemoveSurface.
     */
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
            Log.v(TAG, "SurfaceHolder.Callback.surfaceCreated(), surfaceHolder=" + surfaceHolder);
            ThreadUtils.throwIfNotOnMainThread();
            ThreadUtils.postToBackendThread(new Runnable() {
                @Override
                public void run() {
                    onSurfaceAvailable(surfaceHolder);
                }
            });
        }

        @Override
        public void surfaceChanged(final SurfaceHolder surfaceHolder, int format, final int width, final int height) {
            Log.v(TAG, "SurfaceHolder.Callback.surfaceChanged(), surfaceHolder=" + surfaceHolder + ", format=" + format +
                    ", width=" + width + ", height=" + height);
            ThreadUtils.throwIfNotOnMainThread();
            ThreadUtils.postToBackendThread(new Runnable() {
                @Override
                public void run() {
                    onSurfaceChanged(surfaceHolder, width, height);
                }
            });
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
            Log.v(TAG, "SurfaceHolder.Callback.surfaceDestroyed(), surfaceHolder=" + surfaceHolder);
            ThreadUtils.throwIfNotOnMainThread();
            ThreadUtils.postToBackendThread(new Runnable() {
                @Override
                public void run() {
                    onSurfaceLost(surfaceHolder);
                }
            });
        }
    };

    private State mCurrentState;
    /**
     * Set by createSurface and cleared by removeSurface. The handlers only use it in CREATED or
     * AVAILABLE, which a removal always leaves.
     */
    private SurfaceCallback mSurfaceCallback;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Holds the latest position requested before the surface was AVAILABLE; a later request
     * overwrites an earlier one.
     */
    private Rect mRequestedSurfacePosition;

    public SurfaceController(MediaClient mediaClient) {
        Log.v(TAG, "SurfaceController(), mediaClient=" + mediaClient);
        ThreadUtils.throwIfNotOnBackendThread();
        mMediaClient = mediaClient;
        mCurrentState = State.IDLE;
        mSurfaceCallback = null;
        mSurfaceHolder = null;
        mRequestedSurfacePosition = null;
    }

    /**
     * Starts a new create only from IDLE. Example: remove and then create before the removal
     * finishes gives REMOVING to CREATING_WHILE_REMOVING, and onSurfaceRemoved then starts the
     * create. From REMOVING_WHILE_CREATING the create is still in flight, so going back to
     * CREATING just cancels the pending remove. A second create without a remove throws.
     */
    public void createSurface(final SurfaceCallback surfaceCallback) {
        Log.v(TAG, "createSurface(), surfaceCallback=" + surfaceCallback);
        ThreadUtils.throwIfNotOnBackendThread();

        mSurfaceCallback = surfaceCallback;

        switch (mCurrentState) {
            case IDLE:
                mCurrentState = State.CREATING;
                doCreateSurface();
                break;
            case REMOVING:
                mCurrentState = State.CREATING_WHILE_REMOVING;
                break;
            case REMOVING_WHILE_CREATING:
                mCurrentState = State.CREATING;
                break;
            default:
                throw new IllegalStateException("currentState=" + mCurrentState);
        }
    }

    /**
     * The callback and any buffered position are cleared first, so nothing from the old surface is
     * forwarded later. From CREATING the removal is deferred until onSurfaceCreated supplies the
     * holder. From CREATING_WHILE_REMOVING the pending create is dropped. Calling this from IDLE,
     * REMOVING or REMOVING_WHILE_CREATING throws.
     */
    public void removeSurface() {
        Log.v(TAG, "removeSurface()");
        ThreadUtils.throwIfNotOnBackendThread();

        mSurfaceCallback = null;
        mRequestedSurfacePosition = null;

        switch (mCurrentState) {
            case CREATING:
                mCurrentState = State.REMOVING_WHILE_CREATING;
                break;
            case CREATING_WHILE_REMOVING:
                mCurrentState = State.REMOVING;
                break;
            case CREATED:
            case AVAILABLE:
                mCurrentState = State.REMOVING;
                doRemoveSurface();
                break;
            default:
                throw new IllegalStateException("currentState=" + mCurrentState);
        }
    }

    public void setSurfacePosition(final int x, final int y, final int width, final int height) {
        Log.v(TAG, "setSurfacePosition(), x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case CREATING:
            case CREATING_WHILE_REMOVING:
            case CREATED:
                // Rect stores the right and bottom edges. Example: (10, 20, 100, 50) becomes
                // Rect(10, 20, 110, 70), and width() and height() later give back 100 and 50.
                mRequestedSurfacePosition = new Rect(x, y, x + width, y + height);
                break;
            case AVAILABLE:
                doSetSurfacePosition(x, y, width, height);
                break;
            default:
                throw new IllegalStateException("currentState=" + mCurrentState);
        }
    }

    /**
     * On the main thread this creates the surface, registers the holder callback so
     * surfaceCreated, surfaceChanged and surfaceDestroyed reach this controller, and then hands
     * the holder to onSurfaceCreated on the backend thread.
     */
    private void doCreateSurface() {
        Log.v(TAG, "doCreateSurface()");
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                final SurfaceHolder surfaceHolder = mMediaClient.createVideoSurface();
                surfaceHolder.addCallback(mSurfaceHolderCallback);
                ThreadUtils.postToBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        onSurfaceCreated(surfaceHolder);
                    }
                });
            }
        });
    }

    /**
     * mSurfaceHolder must already have been set by onSurfaceCreated, since the main-thread
     * runnable reads it. Events posted earlier can still arrive afterwards; the handlers ignore
     * them outside CREATED and AVAILABLE.
     */
    private void doRemoveSurface() {
        Log.v(TAG, "doRemoveSurface()");
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
                mMediaClient.removeVideoSurface(mSurfaceHolder);
                ThreadUtils.postToBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        onSurfaceRemoved(mSurfaceHolder);
                    }
                });
            }
        });
    }

    /**
     * Reads mSurfaceHolder when the runnable runs on the main thread, not when the request is
     * posted.
     */
    private void doSetSurfacePosition(final int x, final int y, final int width, final int height) {
        Log.v(TAG, "doSetSurfacePosition(), x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                mMediaClient.setVideoSurfacePosition(mSurfaceHolder, x, y, width, height);
            }
        });
    }

    private void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "onSurfaceCreated(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        // The holder is stored even when a removal is pending, because doRemoveSurface needs it to
        // unregister and remove the surface.
        mSurfaceHolder = surfaceHolder;

        // We'll always have a pending SurfaceHolder.Callback.surfaceCreated() event,
        // so don't call SurfaceCallback.onSurfaceAvailable() until we have that.
        switch (mCurrentState) {
            case REMOVING_WHILE_CREATING:
                mCurrentState = State.REMOVING;
                doRemoveSurface();
                break;
            case CREATING:
                mCurrentState = State.CREATED;
                break;
            default:
                throw new IllegalStateException("currentState=" + mCurrentState);
        }
    }

    /**
     * Completes a removal. If a create was requested meanwhile (CREATING_WHILE_REMOVING), it
     * starts that create now.
     */
    private void onSurfaceRemoved(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "onSurfaceRemoved(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        mSurfaceHolder = null;

        switch (mCurrentState) {
            case REMOVING:
                mCurrentState = State.IDLE;
                break;
            case CREATING_WHILE_REMOVING:
                mCurrentState = State.CREATING;
                doCreateSurface();
                break;
            default:
                throw new IllegalStateException("currentState=" + mCurrentState);
        }

        mSurfaceHolder = null;
    }

    /**
     * Only CREATED moves to AVAILABLE. Any buffered position is applied after the caller is told,
     * and then cleared so it is sent once.
     */
    private void onSurfaceAvailable(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "onSurfaceAvailable(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case CREATED:
                mCurrentState = State.AVAILABLE;

                // Tell the caller that the current state is AVAILABLE, meaning
                // that the surface is completely usable.
                mSurfaceCallback.onSurfaceAvailable(surfaceHolder);

                // If we got a setSurfacePosition() request, call
                // setVideoSurfacePosition() on the media client now that the
                // surface is available.
                if (mRequestedSurfacePosition != null) {
                    // Converts the stored left, top, right and bottom edges back into x, y, width
                    // and height.
                    doSetSurfacePosition(
                            mRequestedSurfacePosition.left, mRequestedSurfacePosition.top,
                            mRequestedSurfacePosition.width(), mRequestedSurfacePosition.height());
                    mRequestedSurfacePosition = null;
                }
                break;
            default:
                // If createSurface() was called after removeSurface() but before this getting this
                // call, then we might already be in the state CREATING_WHILE_REMOVING or REMOVING.
                // And if removeSurface() was called before we got this call, then we might already be
                // in the state REMOVING.
                // Either way, we can probably ignore the call if the state isn't CREATED
                // (or AVAILABLE, which might happen if SurfaceHolder.Callback.surfaceCreated()
                // is called twice for the same SurfaceHolder).
                break;
        }
    }

    /**
     * Changes are forwarded in CREATED as well. So size updates can reach the caller before
     * onSurfaceAvailable, or after onSurfaceLost.
     */
    private void onSurfaceChanged(SurfaceHolder surfaceHolder, int width, int height) {
        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case CREATED:
            case AVAILABLE:
                // Forward a SurfaceCallback.onSurfaceChanged() call.
                mSurfaceCallback.onSurfaceChanged(surfaceHolder, width, height);
                break;
            default:
                // If createSurface() was called after removeSurface() but before this getting this
                // call, then we might already be in the state CREATING_WHILE_REMOVING or REMOVING.
                // Then we can probably ignore the call.
                break;
        }
    }

    /**
     * Drops back to CREATED, so a later surfaceCreated on the same holder makes it AVAILABLE
     * again. Until then, setSurfacePosition buffers its requests.
     */
    private void onSurfaceLost(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "onSurfaceLost(), surfaceHolder=" + surfaceHolder);
        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case AVAILABLE:
                mCurrentState = State.CREATED;

                // Tell the caller that the current state is CREATED,
                // so don't even touch the surface.
                mSurfaceCallback.onSurfaceLost(surfaceHolder);
                break;
            default:
                // We might already be in states where the surface has been removed or
                // about to be removed soon. Then we can ignore the call.
                break;
        }
    }
}
