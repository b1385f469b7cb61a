/*
 * Runs work on two fixed threads: the Android main thread and one HandlerThread for backend work.
 * init must run once on the main thread before any other method, because it creates the handlers
 * and the backend thread that every post, run and check uses. Runnables are posted to a thread's
 * handler, or run inline when the caller is already on that thread. The call methods wrap the work
 * in a FutureTask so the caller can wait for the result. Integer task ids travel as empty
 * messages, and RunTaskHandler passes their what field to nativeRun.
 */
package com.opera.sony.uva.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class ThreadUtils {

    /**
     * Throws unless called on the main thread. Later calls do nothing because sInitialized is set,
     * so the backend thread is started only once.
     */
    public static void init() {
        throwIfNotOnMainThread();

        if (!sInitialized) {
            sMainThreadHandler = new RunTaskHandler(Looper.getMainLooper());
            sBackendThread = new HandlerThread("uva-backend-thread");
            sBackendThread.start();
            sBackendThreadHandler = new RunTaskHandler(sBackendThread.getLooper());
            sInitialized = true;
        }
    }

    public static void postToMainThread(final Runnable task) {
        sMainThreadHandler.post(task);
    }

    public static void postToMainThread(final Runnable task, final long delayMillis) {
        sMainThreadHandler.postDelayed(task, delayMillis);
    }

    /**
     * Sends the id as an empty message, which RunTaskHandler.handleMessage receives and hands to
     * nativeRun.
     */
    private static void postToMainThread(final int taskId) {
        sMainThreadHandler.sendEmptyMessage(taskId);
    }

    /**
     * Runs the task synchronously when already on the main thread and queues it otherwise, so on
     * the main thread it can run before tasks posted earlier.
     */
    public static void runOnMainThread(final Runnable task) {
        if (isOnMainThread()) {
            task.run();
        } else {
            postToMainThread(task);
        }
    }

    private static void runOnMainThread(final int taskId) {
        if (isOnMainThread()) {
            nativeRun(taskId);
        } else {
            sMainThreadHandler.sendEmptyMessage(taskId);
        }
    }

    /**
     * Blocks the caller until the main thread has run the callable; on the main thread it runs
     * inline and get returns at once. A failure inside the callable or an interruption while
     * waiting is rethrown wrapped in a RuntimeException.
     */
    public static <T> T callOnMainThread(final Callable<T> callable) {
        final FutureTask<T> futureTask = new FutureTask<>(callable);
        runOnMainThread(futureTask);
        try {
            return futureTask.get();
        } catch (final ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void throwIfNotOnMainThread() {
        if (!isOnMainThread()) {
            throw new RuntimeException("Method called from non-main thread: id=" + Thread.currentThread().getId() + ", name=" + Thread.currentThread().getName());
        }
    }

    private static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void postToBackendThread(final Runnable task) {
        sBackendThreadHandler.post(task);
    }

    public static void postToBackendThread(final Runnable task, final long delayMillis) {
        sBackendThreadHandler.postDelayed(task, delayMillis);
    }

    private static void postToBackendThread(final int taskId) {
        sBackendThreadHandler.sendEmptyMessage(taskId);
    }

    public static void runOnBackendThread(final Runnable task) {
        if (isOnBackendThread()) {
            task.run();
        } else {
            postToBackendThread(task);
        }
    }

    private static void runOnBackendThread(final int taskId) {
        if (isOnBackendThread()) {
            nativeRun(taskId);
        } else {
            sBackendThreadHandler.sendEmptyMessage(taskId);
        }
    }

    /**
     * Works like callOnMainThread but targets the backend thread, blocking the caller until that
     * thread finishes the callable.
     */
    public static <T> T callOnBackendThread(final Callable<T> callable) {
        final FutureTask<T> futureTask = new FutureTask<>(callable);
        runOnBackendThread(futureTask);
        try {
            return futureTask.get();
        } catch (final ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void throwIfNotOnBackendThread() {
        if (!isOnBackendThread()) {
            throw new RuntimeException("Method called from non-backend thread: id=" + Thread.currentThread().getId() + ", name=" + Thread.currentThread().getName());
        }
    }

    /**
     * Compares against the backend looper, so init must already have created sBackendThread.
     */
    private static boolean isOnBackendThread() {
        return Looper.myLooper() == sBackendThread.getLooper();
    }

    private static native void nativeRun(final int taskId);

    /**
     * Handler runs the Runnables posted through it directly, so only the empty messages carrying a
     * task id reach handleMessage.
     */
    private static class RunTaskHandler extends Handler {
        public RunTaskHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            nativeRun(msg.what);
        }
    }

    private static RunTaskHandler sMainThreadHandler;
    private static HandlerThread sBackendThread;
    private static RunTaskHandler sBackendThreadHandler;
    /**
     * Keeps init from creating a second backend thread; these statics are written only by init on
     * the main thread.
     */
    private static boolean sInitialized;
}
