/*
 * Copies two asset trees into the app's data directory on a background AsyncTask, redoing the copy
 * only when the APK's modification time differs from the one saved in SharedPreferences. init must
 * run first, because it loads the ApplicationInfo that every path getter needs. The task clears
 * the OPERA_DIR copy, copies both trees through AssetFiler and reports progress, completion, error
 * or abort to InitCallback on the UI thread. A static flag tracks whether a task is running.
 */
package com.opera.tv.browser.sony.dia.res;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

/**
 * Class for initializing the file system area.
 *
 */
public class FileSystem {

    /**
     * Each name is both an asset directory and the name of its copy directly under the app's data
     * directory.
     */
    private static final String OPERA_HOME = "opera_home";
    private static final String OPERA_DIR = "opera_dir";
    private static final String PREFS_NAME = "FileSystemPrefs";
    private static final String PREFS_KEY_VERSION = "version";

    /**
     * This static is used to keep track of the global state of the init
     * task.
     */
    private static boolean sAsyncTaskActive = false;

    public interface InitCallback {

        public abstract void onProgressUpdate(String statusString);

        public abstract void onComplete();

        public abstract void onError(Exception ex);

        /**
         * Called from the init async task if the init task was canceled.
         */
        public abstract void onAbort();
    }

    private ApplicationInfo mApplicationInfo;
    private WeakReference<Context> mContext;
    private InitCallback mInitCallback;
    private InitAsyncTask mInitTask;

    /**
     * If the package cannot be found, onError is called and no task starts. Otherwise a new task
     * starts even when the static flag shows one already running; in that case the only difference
     * is a progress message sent first.
     */
    public void init(Context context, InitCallback initCallback) {
        mContext = new WeakReference<Context>(context);
        mInitCallback = initCallback;

        PackageManager pm = context.getPackageManager();
        try {
            mApplicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (initCallback != null) {
                initCallback.onError(e);
            }
            return;
        }

        // The flag is static, so it is set under the class lock that the task also takes when it
        // clears the flag.
        synchronized (FileSystem.class) {
            if (sAsyncTaskActive) {
                if (mInitCallback != null) {
                    mInitCallback.onProgressUpdate("Initializing file system");
                }
            } else {
                sAsyncTaskActive = true;
            }
        }

        mInitTask = new InitAsyncTask();
        mInitTask.execute();
    }

    /**
     * Cancels without interrupting: the AssetFiler callback checks isCancelled before each asset,
     * so the copy stops between files.
     */
    public void abort() {
        if (mInitTask != null) {
            mInitTask.cancel(false);
        }
    }

    public String getOperaHome() {
        return mApplicationInfo == null ? null : mApplicationInfo.dataDir + File.separator + OPERA_HOME;
    }

    public String getOperaDir() {
        return mApplicationInfo == null ? null : mApplicationInfo.dataDir + File.separator + OPERA_DIR;
    }

    public String getLibraryDir() {
        return mApplicationInfo == null ? null : mApplicationInfo.nativeLibraryDir;
    }

    /**
     * Returns the last modification time of the application package.
     *
     * @return Timestamp in milliseconds.
     */
    public long getApkUpdateTime() {
        // The task compares this with the stored version. A missing preference reads as -1, which
        // differs from the APK's modification time, so a first run copies.
        return mApplicationInfo == null ? -1 : new File(mApplicationInfo.sourceDir).lastModified();
    }

    public class InitAsyncTask extends AsyncTask<Void, String, Exception> {

        @Override
        protected Exception doInBackground(Void... params) {
            SharedPreferences preferences = mContext.get().getSharedPreferences(PREFS_NAME, 0);
            if (preferences.getLong(PREFS_KEY_VERSION, -1) != getApkUpdateTime()) {
                try {
                    copyFilesystem();
                } catch (Exception e) {
                    // Failures, including the callback's CancellationException, are returned
                    // rather than thrown and leave the version unsaved, so the next init copies
                    // again.
                    return e;
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(PREFS_KEY_VERSION, getApkUpdateTime());
                editor.commit();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (mInitCallback != null) {
                mInitCallback.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            synchronized (FileSystem.class) {
                sAsyncTaskActive = false;
            }
            if (mInitCallback != null) {
                if (exception != null) {
                    mInitCallback.onError(exception);
                } else {
                    mInitCallback.onComplete();
                }
            }
            mInitTask = null;
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel was requested, so an aborted
         * run reports onAbort even though doInBackground returned an exception.
         */
        @Override
        protected void onCancelled() {
            synchronized (FileSystem.class) {
                sAsyncTaskActive = false;
            }
            if (mInitCallback != null) {
                mInitCallback.onAbort();
            }
            mInitTask = null;
        }

        private void copyFilesystem() throws IOException {
            // Only the OPERA_DIR copy is removed first; files under the OPERA_HOME copy are
            // overwritten in place.
            deleteRecursive(new File(getOperaDir()));

            AssetFiler.Callback callback = new AssetFiler.Callback() {
                @Override
                public void onStoreAsset(String srcPath, String dstPath) {
                    if (isCancelled()) {
                        throw new CancellationException();
                    }
                    publishProgress("Creating " + dstPath);
                }
            };

            AssetFiler filer = new AssetFiler(mContext.get().getAssets(), callback);
            filer.store(OPERA_HOME, getOperaHome());
            filer.store(OPERA_DIR, getOperaDir());
        }

        /**
         * Children go first because File.delete fails on a non-empty directory; any failed delete
         * ends the copy with an IOException.
         */
        private void deleteRecursive(File fileOrDirectory) throws IOException {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    File[] files = fileOrDirectory.listFiles();
                    for (File child : files) {
                        deleteRecursive(child);
                    }
                }

                publishProgress("Removing " + fileOrDirectory);

                if (!fileOrDirectory.delete()) {
                    throw new IOException("Unable to delete " + fileOrDirectory);
                }
            }
        }

    }
}
