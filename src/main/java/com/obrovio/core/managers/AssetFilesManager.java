/*
 * Copies the asset files named in two XML manifests bundled in the APK into the app's data
 * directory, on a background thread, and then notifies a listener. getInstance keeps one weakly
 * held instance, while the Activity and the listener sit in static fields that every instance
 * shares. init stores the listener and starts InitApp, which loads and merges both manifests. When
 * Global.UPDATED is set, it first deletes files under the lib directory that no manifest lists. It
 * then copies each listed asset and finally calls onInit on that worker thread.
 */
package com.obrovio.core.managers;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.obrovio.core.data.AssetFilesCollection;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class AssetFilesManager {
    /**
     * Only weakly held, so once the instance is collected the next getInstance call builds a new
     * one and replaces the static activity.
     */
    private static WeakReference<AssetFilesManager> INSTANCE;
    /**
     * Static and set only by the constructor, so an activity passed to getInstance while the
     * instance is still alive is ignored.
     */
    private static Activity mActivity;
    private static final String TAG = "AssetFilesManager";
    private static final String ASSETFILESCOLLECTION_NAME = "assetFilesCollection.xml";
    private static final String CUSTOM_ASSETFILESCOLLECTION_NAME = "custom_files.xml";
    private static OnInitListener mInitListener;

    private AssetFilesManager(Activity activity) {
        mActivity = activity;
    }

    public static AssetFilesManager getInstance(Activity activity) {
        if (INSTANCE == null || INSTANCE.get() == null)
            INSTANCE = new WeakReference<>(new AssetFilesManager(activity));
        return INSTANCE.get();
    }

    public void init(OnInitListener listener) {
        mInitListener = listener;
        // Each call starts its own thread running InitApp; the caller returns at once and learns
        // of completion only through the listener.
        new Thread(InitApp).start();
    }

    private Runnable InitApp = new Runnable() {
        @Override
        public void run() {
            // Any exception from loading, pruning or copying lands in the catch below, and then
            // onInit is not called.
            try {
                AssetFilesCollection assetFilesCollection = getAssetFiles(ASSETFILESCOLLECTION_NAME);
                AssetFilesCollection custom_filesCollection = getAssetFiles(CUSTOM_ASSETFILESCOLLECTION_NAME);
                // The custom manifest's entries are merged into the main collection, so pruning
                // and copying both see the combined list.
                assetFilesCollection.addFiles(custom_filesCollection);

                // Pruning runs before copying and compares against the merged list, so a listed
                // file is never removed by it.
                if (Global.UPDATED)
                    deleteDeprecatedLibFiles(assetFilesCollection);
                copyFiles(assetFilesCollection);

                // onInit runs on the worker thread, not the UI thread.
                if (mInitListener != null)
                    mInitListener.onInit();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    };

    /**
     * If the asset cannot be opened, the IOException is swallowed and the freshly constructed
     * collection comes back without loaded entries; the stream is closed either way.
     */
    private AssetFilesCollection getAssetFiles(String filename) {
        AssetFilesCollection assetFilesCollection = new AssetFilesCollection();
        InputStream xml = null;
        try {
            xml = mActivity.getAssets().open(filename);
            FilesManager.loadObjectFromStream(xml, assetFilesCollection);
        } catch (IOException ioException) {
        } finally {
            IOUtils.closeQuietly(xml);
        }
        return assetFilesCollection;
    }

    private boolean isExternalPathAvailable() {
        File external = new File(FilesUtil.getExternalPath());
        return external.exists() && external.canRead();
    }

    private void copyFiles(AssetFilesCollection assetFilesCollection) {
        // A collection whose file list is null copies nothing.
        if (assetFilesCollection.getFiles() != null) {
            AssetManager assetManager = mActivity.getAssets();
            String localFilePath;
            for (String filename : assetFilesCollection.getFiles()) {
                localFilePath = getLocalFilePath(filename);
                // The parent directory is everything before the last '/'; an entry whose directory
                // cannot be created is skipped without logging.
                if (FilesUtil.createDirectory(localFilePath.substring(0, localFilePath.lastIndexOf('/')), false, true)) {
                    File file = new File(localFilePath);
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(filename);
                        // Copy when missing, when the size differs or after an app update
                        if (!file.exists() || file.length() != in.available() || Global.UPDATED) {
                            Log.d(TAG, filename);
                            out = new FileOutputStream(localFilePath);
                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                            out.flush();
                            out.close();
                        }
                        in.close();
                    } catch (Exception e) {
                        Log.e("tag", "Copy failed: " + filename, e);
                        // The output was opened, so the partly written file is removed; the next
                        // run then finds it missing and copies it again.
                        if (out != null) {
                            IOUtils.closeQuietly(out);
                            file.delete();
                        }
                    } finally {
                        IOUtils.closeQuietly(out);
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        }
    }

    /**
     * Walks the lib directory recursively and deletes every file whose path string exactly matches
     * no mapped manifest entry, keeping .nomedia files and profile.js.
     */
    private void deleteDeprecatedLibFiles(AssetFilesCollection assetFilesCollection) throws IOException {
        File libDir = new File(Path.getLibDir());
        if (libDir.exists() && libDir.isDirectory()) {
            Collection<File> localFiles = FileUtils.listFiles(libDir, new IOFileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.getPath().endsWith(".nomedia") && !file.getName().equals("profile.js");
                }

                @Override
                public boolean accept(File file, String s) {
                    return false;
                }
            }, TrueFileFilter.INSTANCE);

            String localFilePath;
            boolean itsOk;
            // With a null collection or file list, no file is deleted.
            if (assetFilesCollection != null && assetFilesCollection.getFiles() != null) {
                for (File localFile : localFiles) {
                    localFilePath = localFile.getPath();
                    itsOk = false;
                    for (String filename : assetFilesCollection.getFiles()) {
                        if (localFilePath.equals(getLocalFilePath(filename))) {
                            itsOk = true;
                        }
                    }
                    if (!itsOk) {
                        localFile.delete();
                        Log.d(TAG, "Delete: " + localFilePath);
                    }
                }
            }
        }
    }

    /**
     * Strips only a leading "www/", then appends the rest directly to the data dir. For example,
     * "www/js/app.js" becomes getDataDir() + "js/app.js", while "lib/x.js" keeps its prefix.
     */
    private String getLocalFilePath(String filename) {
        String relativePath = filename;
        if (relativePath.startsWith("www/")) {
            relativePath = relativePath.replaceFirst("www/", "");
        }
        return Path.getDataDir().concat(relativePath);
    }

    public interface OnInitListener {
        void onInit();
    }
}
