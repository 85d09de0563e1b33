/*
 * Runs a one-off resource sync. It reads the last sync dates for the platform, language and client
 * resource groups and normalizes them. It asks ServiceManager for an update package URL, then
 * downloads the package and unpacks it through PackageProcessManager. Each group it finds is saved
 * in parallel on a three-thread pool, and the group's new date is recorded. download() does all of
 * this on the caller's thread and reports the result through the callback set beforehand. cancel()
 * shuts the pool down with shutdownNow when it has not terminated.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.Addon;
import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.inspector.v2.ResourceInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InitDownloadManager {

    /**
     * Date used when no last sync date is stored. It is the earliest value in the
     * yyyy-MM-dd'T'HH:mm:ss form that convertDateIfNecessary also produces.
     */
    private static final String MIN_DATE_NET = "1970-01-01T00:00:00";

    /**
     * Invoked on the thread that called download(), after the pool has finished or failed.
     */
    public interface OnDownloadCallback {

        void onSuccess();

        void onError(Exception e);
    }

    private Context mContext;
    private OnDownloadCallback mOnDownloadCallback;
    private ThreadPoolExecutor mExecutor;

    /**
     * Builds a fresh instance on every call and caches nothing. The callback and executor
     * therefore belong to that one instance.
     */
    public static InitDownloadManager getInstance(Context context) {

        return new InitDownloadManager(context);
    }

    InitDownloadManager(Context context) {

        this.mContext = context;
    }

    public void setOnDownloadCallback(OnDownloadCallback callback) {

        this.mOnDownloadCallback = callback;
    }

    public void download() {
        downloadResources();
    }

    /**
     * Interrupts the save tasks of a running download and drops the pool reference. A call made
     * before download() has created the pool does nothing.
     */
    public void cancel() {

        if (mExecutor != null) {
            if (!mExecutor.isTerminated()) {
                mExecutor.shutdownNow();
            }
            mExecutor = null;
        }
    }

    /**
     * Builds one ResourceInspector per group, each carrying the date from which changes are asked
     * for. The three date lookups all follow the same rule: null becomes MIN_DATE_NET, and any
     * other value is passed through convertDateIfNecessary.
     */
    private void downloadResources() {

        ResourcesInspectorGroup inspectors = new ResourcesInspectorGroup();
        String amPlusDate = LastSynchroDateManager.getLastSynchroDateForAMPlusResources();
        if (amPlusDate == null) {
            amPlusDate = MIN_DATE_NET;
        } else {
            amPlusDate = convertDateIfNecessary(amPlusDate);
        }
        inspectors.setPlatformResources(new ResourceInspector(amPlusDate));
        String languageDate = LastSynchroDateManager.getLastSynchroDateForLanguageResources();
        if (languageDate == null) {
            languageDate = MIN_DATE_NET;
        } else {
            languageDate = convertDateIfNecessary(languageDate);
        }
        inspectors.setLanguageResources(new ResourceInspector(languageDate));
        // Null name and path select the client resources row, as opposed to the fixed keys used
        // for the other two groups.
        String clientDate = LastSynchroDateManager.getLastSynchroDateForResources(null, null);
        if (clientDate == null) {
            clientDate = MIN_DATE_NET;
        } else {
            clientDate = convertDateIfNecessary(clientDate);
        }
        inspectors.setClientResources(new ResourceInspector(clientDate));
        try {
            // A null or empty URL means there is no package to fetch, so the code skips straight
            // to sendOnSuccess.
            String url = ServiceManager.getUpdateFile(null, inspectors, 1);
            if (!TextUtils.isEmpty(url)) {
                // A millisecond-stamped subfolder keeps separate runs from unpacking into the same
                // directory. The same folder is handed to every save task.
                File dir = new File(Path.getTemporaryDir(), String.valueOf(System.currentTimeMillis()));
                File file = FilesUtil.downloadFile(url, dir.getAbsolutePath());
                PackageProcessManager packageProcessManager = PackageProcessManager.getInstance(mContext);
                // After process() the getters return each resource group from the package. A group
                // that comes back null is not submitted below.
                packageProcessManager.process(dir, file);
                final PkgResource platformResources = packageProcessManager.getPlatformResources();
                final PkgLanguageResource languageResources = packageProcessManager.getLanguageResources();
                final PkgResource clientResources = packageProcessManager.getClientResources();
                final ResourcesManagerNew resourcesManager = ResourcesManagerNew.getInstance(mContext);
                // Three threads, one per possible group, so every submitted save starts at once.
                // The pool is kept in a field so that cancel() can reach it.
                mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
                final List<Future<?>> futures = new ArrayList<>();
                if (platformResources != null) {
                    futures.add(mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            savePlatformResources(resourcesManager, platformResources, dir);
                            // When the settings flag is on, the add-on download runs on a plain
                            // thread outside the pool. awaitTermination does not wait for it, and
                            // its outcome never reaches the callback.
                            if (AppSettingsManager.getInstance(mContext).getSettings().isCamScanner()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadCamScanner();
                                    }
                                }).start();
                            }
                        }
                    }));
                }

                if (languageResources != null) {
                    futures.add(mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            saveLanguageResources(resourcesManager, languageResources, dir);
                        }
                    }));
                }
                if (clientResources != null) {
                    futures.add(mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            saveClientResources(resourcesManager, clientResources, dir);
                        }
                    }));
                }
                // shutdown() accepts no further tasks but lets the submitted ones finish. If they
                // take longer than five minutes, a TimeoutException goes to sendOnError.
                mExecutor.shutdown();
                if (!mExecutor.awaitTermination(5, TimeUnit.MINUTES)) {
                    throw new TimeoutException();
                }
                // get() rethrows a task's exception wrapped in ExecutionException, so a failed
                // save ends in sendOnError. The first failing future in submission order decides
                // the error, while the other groups may already have saved their data and dates.
                for (Future<?> future : futures) {
                    future.get();
                }
            }
            sendOnSuccess();
        } catch (Exception e) {
            sendOnError(e);
        }
    }

    /**
     * The checked FileNotFoundException is wrapped so it can leave Runnable.run and surface
     * through future.get(). The date is stored only after the files are saved.
     */
    private void savePlatformResources(ResourcesManagerNew resourcesManager, PkgResource resource, File downloadDir) {
        try {
            resourcesManager.savePlatformResources(downloadDir, resource);
            LastSynchroDateManager.saveLastSynchroDateForAMPlusResources(resource.getDate());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The date is written after the save, so an exception from saveLanguageResources leaves the
     * previous date in place.
     */
    private void saveLanguageResources(ResourcesManagerNew resourcesManager, PkgLanguageResource resource, File downloadDir) {
        resourcesManager.saveLanguageResources(downloadDir, resource);
        LastSynchroDateManager.saveLastSynchroDateForLanguageResources(resource.getDate());
    }

    /**
     * Null name and path match the row read by getLastSynchroDateForResources(null, null) in
     * downloadResources.
     */
    private void saveClientResources(ResourcesManagerNew resourcesManager, PkgResource resource, File downloadDir) {
        resourcesManager.saveClientResources(downloadDir, resource);
        LastSynchroDateManager.saveLastSynchroDateForResources(null, null, resource.getDate());
    }

    private void sendOnSuccess() {

        if (mOnDownloadCallback != null) {
            mOnDownloadCallback.onSuccess();
        }
    }

    private void sendOnError(Exception e) {

        if (mOnDownloadCallback != null) {
            mOnDownloadCallback.onError(e);
        }
    }

    /**
     * A day/month/year string with a space-separated time is reordered into year-month-day with a
     * T separator. When it has a one-to-three-digit fraction after the seconds, the second pattern
     * keeps that fraction as .SSS. Any other string, including one already in the target form, is
     * returned unchanged.
     */
    private String convertDateIfNecessary(String date) {
        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", date)) {
            return DateTime.convertDateTime(date, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss");
        } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", date)) {
            return DateTime.convertDateTime(date, "dd/MM/yyyy HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        return date;
    }

    /**
     * Fetches the add-on file into the data directory only when it is missing or DeviceUtil
     * reports it as corrupted. IOExceptions are only logged. The substring keeps the leading
     * slash, which File(parent, child) still resolves under rootDir.
     */
    private void downloadCamScanner() {
        String url = getCamScannerUrl();
        if (!TextUtils.isEmpty(url)) {
            File rootDir = new File(Path.getDataDir());
            String filename = url.substring(url.lastIndexOf("/"));
            File destination = new File(rootDir, filename);
            if (!destination.exists() || (destination.exists() && DeviceUtil.isApkFileCorrupted(destination))) {
                try {
                    AMPLogManager.info("CamScanner - Inicio de descarga");
                    FilesUtil.downloadFile(url, Path.getDataDir());
                    AMPLogManager.info("CamScanner - Descarga OK");
                } catch (IOException e) {
                    AMPLogManager.info("CamScanner - Descarga KO: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns an empty string when no add-on of that name is registered, which downloadCamScanner
     * treats as nothing to fetch.
     */
    private String getCamScannerUrl() {
        Addon camScanner = AddonsManager.getAddonByName("CamScanner");
        if (camScanner != null) {
            return camScanner.getUrl();
        }
        return "";
    }
}
