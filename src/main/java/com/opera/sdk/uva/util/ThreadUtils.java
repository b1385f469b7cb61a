/*
 * Owns the main thread's handler and a dedicated backend HandlerThread, and lets Java and native
 * code post work to either or check which one they are on. Java work is posted as Runnables;
 * native work travels as an integer id in Message.what, which RunTaskHandler passes back to native
 * code through nativeRun. init must run once on the main thread before any post or backend check,
 * since it creates the thread and handlers those methods use.
 */
package com.opera.sdk.uva.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::util")
public final class ThreadUtils {

    private static class RunTaskHandler extends Handler {

        public RunTaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only reached for id-only messages; posted Runnables are run by Handler itself and
            // never get here.
            nativeRun(msg.what);
        }

    }

    private static RunTaskHandler mainHandler;
    private static HandlerThread backendThread;
    private static RunTaskHandler backendHandler;
    private static boolean initialized;

    public static void init() {
        ThreadUtils.throwIfNotOnMainThread();
        // Repeated calls do nothing, so only one backend thread is ever started.
        if (!initialized) {
            mainHandler = new RunTaskHandler(Looper.getMainLooper());
            backendThread = new HandlerThread("uva-backend-thread");
            backendThread.start();
            backendHandler = new RunTaskHandler(backendThread.getLooper());
            // Posted rather than called so the native side names the thread from the backend
            // thread itself.
            backendHandler.post(new Runnable() {
                @Override
                public void run() {
                    nativeSetThreadName(backendThread.getName());
                }
            });
            initialized = true;
        }
    }

    public static void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @CalledByNative
    private static void postToMainThread(int runnableId) {
        mainHandler.sendEmptyMessage(runnableId);
    }

    /**
     * Runs the task inline when already on the main thread; otherwise it only queues it and
     * returns without waiting.
     */
    @CalledByNative
    private static void runOnMainThread(int runnableId) {
        if (isOnMainThread()) {
            nativeRun(runnableId);
        } else {
            mainHandler.sendEmptyMessage(runnableId);
        }
    }

    @CalledByNative
    public static void throwIfNotOnMainThread() {
        if (!isOnMainThread()) {
            throw new RuntimeException("Method called from non-main thread: " +
                    "id=" + Thread.currentThread().getId() + ", " +
                    "name=" + Thread.currentThread().getName());
        }
    }

    private static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void postOnBackendThread(Runnable runnable) {
        backendHandler.post(runnable);
    }

    public static void postOnBackendThreadDelayed(Runnable runnable, long delayMillis) {
        backendHandler.postDelayed(runnable, delayMillis);
    }

    @CalledByNative
    private static void postToBackendThread(int runnableId) {
        backendHandler.sendEmptyMessage(runnableId);
    }

    /**
     * Same rule as runOnMainThread, applied to the backend thread.
     */
    @CalledByNative
    private static void runOnBackendThread(int runnableId) {
        if (isOnBackendThread()) {
            nativeRun(runnableId);
        } else {
            backendHandler.sendEmptyMessage(runnableId);
        }
    }

    @CalledByNative
    public static void throwIfNotOnBackendThread() {
        if (!isOnBackendThread()) {
            throw new RuntimeException("Method called from non-backend thread: " +
                    "id=" + Thread.currentThread().getId() + ", " +
                    "name=" + Thread.currentThread().getName());
        }
    }

    private static boolean isOnBackendThread() {
        // A thread without a Looper gets null here, which never equals the backend looper, so such
        // threads fail the check.
        return Looper.myLooper() == backendThread.getLooper();
    }

    private static native void nativeRun(int runnableId);

    private static native void nativeSetThreadName(String name);

}
