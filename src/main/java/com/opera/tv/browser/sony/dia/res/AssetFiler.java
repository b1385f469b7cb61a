package com.opera.tv.browser.sony.dia.res;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for copying the contents of an Android asset directory to the
 * app's file system.
 *
 */
public class AssetFiler {

    /**
     * A callback that is notified every time that this class stores an asset.
     * It is meant for monitoring and terminating the asset store operation.
     */
    public interface Callback {

        /**
         * Called before storing an asset.
         *
         * @param srcPath Source asset.
         * @param dstPath Target asset.
         * @throws CancellationException Allows the callback to abort the asset
         * store operation.
         */
        public void onStoreAsset(String srcPath, String dstPath);
    }

    /**
     * Buffer size for copying files.
     */
    private static final int BUFFER_SIZE = 8192;

    private final AssetManager mAssetManager;
    private final Callback mCallback;
    /**
     * One buffer is reused for every file copy, so a single AssetFiler must not copy on two
     * threads at once.
     */
    private final byte[] mBuffer;

    public AssetFiler(AssetManager assetManager, Callback callback) {
        mAssetManager = assetManager;
        mCallback = callback;
        mBuffer = new byte[BUFFER_SIZE];
    }

    /**
     * Copies an asset or an asset directory to a target file system location.
     *
     * @param srcPath Source.
     * @param dstPath Target.
     * @throws CancellationException if the operation was aborted.
     * @throws IOException if something went wrong.
     */
    public void store(String srcPath, String dstPath) throws IOException {
        // The callback runs before each directory and file is handled. If it throws, the walk
        // stops before anything is written for this path, and files already copied are left in
        // place.
        mCallback.onStoreAsset(srcPath, dstPath);

        if (isAssetDirectory(srcPath)) {
            storeAssetDirectory(srcPath, dstPath);
        } else {
            storeAssetFile(srcPath, dstPath);
        }
    }

    /**
     * Creates a directory or does nothing if the directory already exists.
     *
     * @param dir Target directory.
     * @return {@code true} if the directory was created or already exists
     * successfully.
     */
    private boolean createDirectory(String dir) {
        File file = new File(dir);
        // mkdirs() returns false when the directory already exists, so isDirectory() makes an
        // existing directory count as success. A regular file at that path still fails.
        return (file.mkdirs() || file.isDirectory());
    }

    /**
     * A wrapper around AssetManager#list.
     *
     * @param srcPath Source path.
     * @return A list of asset files or an empty array if the asset does not
     * exist or is a regular file.
     * @throws IOException if the asset could not be listed.
     */
    private String[] getAssetList(String srcPath) throws IOException {
        return mAssetManager.list(srcPath);
    }

    /**
     * @param srcPath Source path.
     * @return {@code true} if {@code srcPath} is named a directory.
     * @throws IOException if the source path could not be listed.
     */
    private boolean isAssetDirectory(String srcPath) throws IOException {
        // list() gives an empty array for a regular file, a missing path and an empty directory
        // alike. All three therefore go to storeAssetFile().
        return getAssetList(srcPath).length > 0;
    }

    /**
     * Copies a directory from the asset catalog.
     *
     * @param srcPath Source path.
     * @param dstPath Destination path in regular file space.
     * @throws IOException On IO exception.
     */
    private void storeAssetDirectory(String srcPath, String dstPath) throws IOException {
        if (!createDirectory(dstPath)) {
            throw new IOException("Unable to create " + dstPath);
        }

        // Each entry goes back through store(), so the callback fires for every nested file and
        // directory.
        for (String file : getAssetList(srcPath)) {
            store(srcPath + File.separator + file, dstPath + File.separator + file);
        }
    }

    /**
     * Copies a single file from the asset catalog.
     *
     * @param srcPath Source file in the asset catalog.
     * @param dstPath Target.
     * @throws IOException on file copy error.
     */
    private void storeAssetFile(String srcPath, String dstPath) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(mAssetManager.open(srcPath), BUFFER_SIZE);
            out = new BufferedOutputStream(new FileOutputStream(dstPath), BUFFER_SIZE);
            // read() returns -1 at end of stream and may fill only part of the buffer, so only the
            // first n bytes are written.
            for (int n; (n = in.read(mBuffer)) != -1;) {
                out.write(mBuffer, 0, n);
            }
            // Flushing here lets write errors surface as IOException, rather than being swallowed
            // by closeSilently() in the finally block.
            out.flush();

        } finally {
            // Either stream may still be null if opening failed. The output is closed first.
            closeSilently(out);
            closeSilently(in);
        }
    }

    /**
     * Closes the given closeable.
     *
     * @param closeable Resource.
     */
    private void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // Ignore
            }
        }
    }

}
