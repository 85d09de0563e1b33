/*
 * Synchronises the user's applications from a remote service to local storage.
 * downloadApplications() fetches the applications changed since the last stored sync date,
 * downloads full definitions for new or updated ones, reloads every application from disk and
 * writes the stripped list and the new sync date. downloadApplications(list, isForced) then runs
 * downloadApp for each application on a five-thread pool. Each task creates database tables,
 * describes what the device already holds, polls the service for a package URL, then downloads and
 * unpacks the package and saves resources and entity data on further pools. Progress goes to
 * OnProcessDownloadListener instances, per-application outcome to OnDownloadCallback instances and
 * the end of a batch to one OnDownloadCompleteCallback, all from worker threads. mExecutor and
 * mIsCancelDownload are the state shared by the batch, cancelDownload and isRunning.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.data.PackageInfo;
import com.obrovio.core.data.pkg.PkgEntity;
import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.inspector.PackageUrlStatus;
import com.obrovio.data.services.inspector.v2.AppVersionResource;
import com.obrovio.data.services.inspector.v2.ApplicationEntities;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspectorBase;
import com.obrovio.data.services.inspector.v2.FilterVariable;
import com.obrovio.data.services.inspector.v2.LayoutResource;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.AppVersionListResponse;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;
import com.obrovio.webservice.responses.GetUpdateFileUrlResponse;
import com.obrovio.webservice.responses.fault.Fault;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;

public class ApplicationDownloadManager {

    /**
     * Held weakly, so the manager lives only while some caller keeps a strong reference to it;
     * once it is collected, getInstance builds a fresh one with no listeners and no executor.
     */
    private static WeakReference<ApplicationDownloadManager> INSTANCE;

    /**
     * Fallback sync date sent when nothing is stored. It is also the date saved for an entity
     * whose package pages carried no rows.
     */
    private static final String MIN_DATE_NET = "1970-01-01T00:00:00";

    private Context mContext;
    private PackageStoreManager packageStoreManager;

    /**
     * Created on first add; copy-on-write iteration works on a snapshot, so worker threads can
     * dispatch while another thread adds a listener.
     */
    private CopyOnWriteArrayList<OnProcessDownloadListener> mOnProcessDownloadListeners;
    private CopyOnWriteArrayList<OnDownloadCallback> mOnDownloadCallbacks;
    /**
     * Single slot: a later call to the setter replaces the earlier callback.
     */
    private OnDownloadCompleteCallback mOnDownloadCompleteCallback;

    /**
     * Pool of the running batch; null when no batch has started or after release, and both
     * isRunning and the completion checks read it.
     */
    private ThreadPoolExecutor mExecutor;

    /**
     * Set by cancelDownload and checked only between submissions, so tasks already queued are
     * stopped through shutdownNow, not by this flag.
     */
    private boolean mIsCancelDownload = false;

    /**
     * Sync date returned by the last application list request; it is persisted only after the
     * whole list has been written.
     */
    private String mUtcSyncDate = MIN_DATE_NET;

    /**
     * Package-private so callers go through getInstance; the PackageStoreManager built here keeps
     * the pending package keys that getUpdateFileByApp polls.
     */
    ApplicationDownloadManager(Context context) {
        mContext = context;
        packageStoreManager = new PackageStoreManager(mContext);
    }

    /**
     * Returns the live instance or builds a new one bound to the given context; while the first
     * instance is alive, the context passed to later calls is ignored.
     */
    public static ApplicationDownloadManager getInstance(Context context) {
        if (INSTANCE == null || INSTANCE.get() == null) {
            INSTANCE = new WeakReference<>(new ApplicationDownloadManager(context));
        }

        return INSTANCE.get();
    }

    /**
     * Listeners are never removed by this class; each added listener gets every progress event of
     * every later batch, and adding the same one twice makes it receive each event twice.
     */
    public void addOnProcessDownloadListener(OnProcessDownloadListener listener) {
        if (mOnProcessDownloadListeners == null) {
            mOnProcessDownloadListeners = new CopyOnWriteArrayList<>();
        }

        mOnProcessDownloadListeners.add(listener);
    }

    /**
     * Same rules as the progress listeners: a callback added twice gets each outcome twice.
     */
    public void addOnDownloadCallback(OnDownloadCallback callback) {
        if (mOnDownloadCallbacks == null) {
            mOnDownloadCallbacks = new CopyOnWriteArrayList<>();
        }

        mOnDownloadCallbacks.add(callback);
    }

    public void setOnDownloadCompleteCallback(OnDownloadCompleteCallback callback) {
        mOnDownloadCompleteCallback = callback;
    }

    /**
     * Returns every application the service lists for the user, loaded from disk and sorted by id.
     * When the service lists none, nothing is saved and an empty list comes back. The returned
     * objects have their bindings, schema and layout cleared by saveApplicationsList. Failures of
     * the list request or of a full download propagate and leave the stored sync date unchanged.
     */
    public ArrayList<ApplicationVersion> downloadApplications() throws
            SoapException, IOException, TokenException {
        final ArrayList<ApplicationVersion> apps = new ArrayList<>();

        GetUpdateAppVersionListResponse response = getUserApplicationsFromDate();

        long[] allIds = response.getAllAppIds();
        long[] updatedIds = response.getUpdateAppIds();
        // Kept before any download so that the date saved at the end is the one matching this
        // list.
        mUtcSyncDate = response.getUtcSyncDate();

        AMPLogManager.info(
                String.format(Locale.ENGLISH, "Aplicaciones - Descarga de aplicaciones. N\u00ba de aplicaciones: %d Actualizadas: %d",
                        allIds.length, updatedIds.length));

        if (allIds.length > 0) {
            // Updated ids plus ids that are listed by the service but absent from the local list;
            // see getAllUpdateIds.
            long[] appIds = getAllUpdateIds(allIds, updatedIds);

            downloadApplications(appIds);

            // Disk reads run ten at a time; the result list is guarded by its own monitor because
            // ArrayList itself does no locking.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);

            for (final long appId : allIds) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationVersion application = ApplicationManager.loadAppFromDisk(appId);
                        synchronized (apps) {
                            apps.add(application);
                        }
                    }
                });
            }

            // shutdown lets queued reads finish. awaitTermination then blocks this thread until
            // all reads end or five minutes pass, and the sort and save use whatever the list
            // holds at that point.
            executor.shutdown();

            try {
                executor.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // Sorting before saving keeps both apps.xml and the returned list in ascending id
            // order.
            reorderApps(apps);
            saveApplicationsList(apps);
            // Saved last, so an exception above keeps the previous date, and the next call asks
            // again from it.
            LastSynchroDateManager.saveLastSynchroDateForApplications(mUtcSyncDate);
        }

        return apps;
    }

    /**
     * Starts a background batch and returns at once; the end of the batch is reported through
     * OnDownloadCompleteCallback. A null or empty list fires onComplete synchronously on the
     * calling thread.
     */
    public void downloadApplications(final ArrayList<ApplicationVersion> applications, final boolean isForced) {
        if (applications != null && applications.size() > 0) {

            // Reset so that a cancel from an earlier batch does not stop this one.
            mIsCancelDownload = false;

            mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

            // Starts at one as a guard held by this thread, so tasks cannot bring the count to
            // zero before every submission is done. With three applications the count rises 1, 2,
            // 3, 4 during submission. The three tasks and the final decrement after the loop take
            // it back to 0, and whichever decrement reaches 0 sends onComplete and releases the
            // pool.
            final AtomicInteger pendingTasks = new AtomicInteger(1);

            for (int i = 0; i < applications.size(); i++) {
                final ApplicationVersion applicationVersion = applications.get(i);

                pendingTasks.incrementAndGet();
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An exception for one application is reported to
                            // OnDownloadCallback.onError and does not stop the other tasks.
                            downloadApp(applicationVersion,isForced);
                        } catch (Exception ex) {
                            sendOnError(applicationVersion, ex);
                        }

                        // After cancelDownload the field is null, so the condition short-circuits
                        // before decrementing and onComplete is not sent for the cancelled batch.
                        if (mExecutor != null && pendingTasks.decrementAndGet() == 0) {
                            sendOnComplete();
                            releaseExecutor();
                        }
                    }
                });

                // Checked after each submission; a cancel stops further applications from being
                // queued.
                if (mIsCancelDownload) {
                    break;
                }
            }

            // Releases the guard taken at creation; if every task has already finished, completion
            // is sent from the calling thread.
            if (mExecutor != null && pendingTasks.decrementAndGet() == 0) {
                sendOnComplete();
                releaseExecutor();
            }
        } else {
            sendOnComplete();
        }
    }

    /**
     * shutdownNow interrupts running tasks. The interrupt reaches blocking calls such as the sleep
     * in getUpdateFileByApp, which then ends that application with an InterruptedIOException
     * reported through onError.
     */
    public void cancelDownload() {
        mIsCancelDownload = true;

        releaseExecutor();
    }

    /**
     * True from the start of a batch until it is released by completion or cancel; after release
     * the field is null and this returns false.
     */
    public boolean isRunning() {
        return mExecutor != null && !mExecutor.isTerminated();
    }

    private boolean isUpdated(ApplicationVersion version, long[] appIds) {
        for (int i = 0; i < appIds.length; i++) {
            if (version.getIdApplication().getLong() == appIds[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Nulling the field is what the completion checks and isRunning rely on; shutdownNow is
     * skipped when the pool is already shut down.
     */
    private void releaseExecutor() {
        if (mExecutor != null) {
            if (!mExecutor.isShutdown()) {
                mExecutor.shutdownNow();
            }

            mExecutor = null;
        }
    }

    /**
     * Runs one application end to end on a batch thread and sends onSuccess only when every step
     * returns. Any exception thrown here reaches the task in downloadApplications, which reports
     * it through onError.
     */
    private void downloadApp(final ApplicationVersion applicationVersion, boolean isForced) throws SoapException, IOException, PackageProcessManager.PackageNotProcessedException, TokenException {
        long appId = applicationVersion.getIdApplication().getLong();
        sendOnBeginDownloadApp(applicationVersion);

        // A copy saved by downloadApplications() is reused; otherwise the full version is fetched
        // and saved, which also writes its icon and its entity file.
        ApplicationVersion application = ApplicationManager.loadAppFromDisk(appId);

        if (application == null) {
            application = ServiceManager.getFullLastApplicationVersion(appId, 2);

            saveApplication(application);
        }

        // Copied into a final local because the progress listener below is an anonymous class and
        // can capture only effectively final variables, while application is reassigned above.
        final ApplicationVersion finalApplication = application;

        // Tables must exist before entity data from the package is saved into them.
        createAllEntities(application.getSchemaVersion());

        sendOnFinishDownloadApp(application);

        final long appVersionId = application.getIdApplicationVersion().getLong();
        final long layoutId = application.getLayout().getId().getLong();

        AppVersionResource appVersion = null;
        LayoutResource layout = null;

        // Forced mode sends a fixed far-future date literal for the application and layout
        // resources instead of the stored dates. Otherwise a resource without a stored date gets
        // no entry and is left out of the group.
        if (isForced) {
            appVersion = new AppVersionResource(appVersionId, "3000-01-01T00:00:00");
        } else {
            String lastSyncroDateResources = LastSynchroDateManager.getLastSynchroDateForResources(String.valueOf(appId), null);
            if (lastSyncroDateResources != null) {
                // Stored dates may be in day/month/year form and are normalised to the
                // yyyy-MM-dd'T'HH:mm:ss form before being sent.
                lastSyncroDateResources = convertDateIfNecessary(lastSyncroDateResources);

                appVersion = new AppVersionResource(appVersionId, lastSyncroDateResources);
            }
        }

        if (isForced) {
            layout = new LayoutResource(layoutId, "3000-01-01T00:00:00");
        } else {
            String lastSyncroDateLayouts = LastSynchroDateManager.getLastSynchroDateForResources(String.valueOf(appId), String.valueOf(layoutId));
            if (lastSyncroDateLayouts != null) {
                lastSyncroDateLayouts = convertDateIfNecessary(lastSyncroDateLayouts);

                layout = new LayoutResource(layoutId, lastSyncroDateLayouts);
            }
        }

        ResourcesInspectorGroup resourcesInspectorGroup = new ResourcesInspectorGroup();

        if (appVersion != null) {
            resourcesInspectorGroup.setAppVersionResources(new AppVersionResource[]{appVersion});
        }

        if (layout != null) {
            resourcesInspectorGroup.setAppLayoutResources(new LayoutResource[]{layout});
        }

        EntityUpdateInspectorBase[] entitiesUpdateInspector = getEntitiesUpdateInspector(application);

        ApplicationEntities[] applicationEntities = new ApplicationEntities[1];
        applicationEntities[0] = new ApplicationEntities();
        applicationEntities[0].setAppId(appId);
        applicationEntities[0].setEntities(entitiesUpdateInspector);

        // Each system variable named in a default filter is paired with its current value; $_AppId
        // is resolved from this application, and every other name through
        // SystemVariables.getVariable.
        String[] systemVariables = getSystemVariables(application);

        FilterVariable[] filterVariables = new FilterVariable[systemVariables.length];

        for (int i = 0; i < systemVariables.length; i++) {
            String variable = systemVariables[i];

            String value = (variable.equals("$_AppId")) ?
                    SystemVariables.getAppId(application) :
                    SystemVariables.getVariable(variable);

            filterVariables[i] = new FilterVariable(variable, value);
        }

        ApplicationsInspector inspector = new ApplicationsInspector(applicationEntities, filterVariables, 1000);
        sendOnBeginGetPackage(application);

        // The inspector text is logged before the request, so the log shows what was asked for
        // even when the request then fails.
        final String logMesage = String.format("Inspector %s: %s", application.getName(), inspector.toString());
        AMPLogManager.info(logMesage);

        // Blocks until the service has built the package or failed. An empty result means there is
        // no package, and the method goes straight to onSuccess.
        String packageUrl = getUpdateFileByApp(application, inspector, resourcesInspectorGroup);
        sendOnFinishGetPackage(application);

        if (!TextUtils.isEmpty(packageUrl)) {
            sendOnBeginDownloadPackage(application);
            // The directory name combines the current time in milliseconds with the app id, so
            // tasks for different applications unpack into separate directories.
            File dir = new File(Path.getTemporaryDir(), System.currentTimeMillis() + "_" + appId);
            File pkgFile = FilesUtil.downloadFile(packageUrl,
                    dir.getAbsolutePath(), new FilesUtil.DownloadFileProgress() {
                        @Override
                        public void onProgress(long current, long length) {
                            // Percent is computed as a float: 512 of 2048 bytes gives 25.0.
                            sendOnProgressDownloadPackage(finalApplication, current * 100.0f / length);
                        }
                    });

            sendOnFinishDownloadPackage(application);

            final PackageProcessManager packageProcessManager = PackageProcessManager.getInstance(mContext);
            // Processing must finish before the resource and entity getters below are read.
            packageProcessManager.process(dir, pkgFile);

            final PkgResource applicationResources = packageProcessManager.getApplicationResources(appVersionId);
            final PkgResource layouResources = packageProcessManager.getLayoutResources(layoutId);

            final ResourcesManagerNew resourcesManager = ResourcesManagerNew.getInstance(mContext);

            // Two threads, so application and layout resources are saved in parallel with each
            // other and with the entity data below.
            ThreadPoolExecutor resourceThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);

            if (applicationResources != null) {
                resourceThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveAppVersionResources(resourcesManager, appId, applicationResources, dir);
                    }
                });
            }

            if (layouResources != null) {
                resourceThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveLayoutResources(resourcesManager, appId, layoutId, layouResources, dir);
                    }
                });
            }

            // shutdown here only stops new submissions; the wait comes after the entity data is
            // saved, so both kinds of saving overlap.
            resourceThreadPool.shutdown();

            PkgEntity[] entities = packageProcessManager.getEntities();
            if (entities != null) {
                saveDataOnThreadPool(dir, packageProcessManager, finalApplication, entities, 5);
            }

            // Waits at most five minutes for the resource tasks, and onSuccess follows whether or
            // not they have ended.
            try {
                resourceThreadPool.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        sendOnSuccess(application);
    }

    /**
     * Returns the package URL for the application. With a backoffice version accepted by
     * Global.isNewerVersionOrEqual it uses a key-and-poll exchange; otherwise a single service
     * call returns the URL directly.
     */
    private String getUpdateFileByApp(final ApplicationVersion application, ApplicationsInspector inspector, ResourcesInspectorGroup resources) throws TokenException, SoapException, IOException {
        long appId = application.getIdApplication().getLong();

        if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.16")) {
            // A stored entry means a key was already requested for this application, so polling
            // resumes on that key instead of asking for another package.
            PackageInfo packageInfo = packageStoreManager.getPackageInfo(appId);
            String guid = null;

            if (packageInfo == null) {
                guid = ServiceManager.getUpdateFileKeyByApp(
                        inspector,
                        resources,
                        1,
                        2,
                        true,
                        0
                );

                // Stored as Running before polling starts, so an interrupted run can resume later
                // with the same key.
                packageStoreManager.insertPackageInfo(appId, guid, PackageUrlStatus.Running.value);
            } else {
                guid = packageInfo.getGuid();
            }

            GetUpdateFileUrlResponse response = null;

            final long DEFAULT_DELAY = 500;
            final long MAX_DELAY = 1000 * 10;
            long delay = DEFAULT_DELAY;

            // Poll the package status, doubling the wait each time up to the maximum
            do {
                try {
                    // The first status request happens only after the first 500 ms wait.
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // Restores the interrupt flag and throws InterruptedIOException, an
                    // IOException that fits the declared throws. The stored key is kept because
                    // deletePackageInfo is not reached.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Package status polling interrupted");
                }

                response = ServiceManager.getUpdateFileUrl(guid);

                // The stored status follows each response, so a saved entry holds the last code
                // seen.
                packageStoreManager.updatePackageInfo(appId, response.getCode());

                // Delays run 500, 1000, 2000, 4000 and 8000 ms. Doubling to 16000 passes the 10000
                // maximum and restarts at 500, and this cycle repeats until the code leaves
                // Running.
                delay = delay * 2;
                if (delay > MAX_DELAY) {
                    delay = DEFAULT_DELAY;
                }

                // Step progress is forwarded only when the response carries a positive total.
                if (response.getTotal() > 0) {
                    sendOnProgressGetPackage(application, response.getStep(), response.getTotal());
                }
            } while (response.getCode() == PackageUrlStatus.Running.value);

            // Removed once a final code arrives, whether it is success or failure, so the next run
            // requests a new key.
            packageStoreManager.deletePackageInfo(appId);

            if (response != null) {
                // On success the message carries the URL. Any other final code is raised as a
                // SoapException whose fault code is the status value and whose text is the
                // message.
                if (response.getCode() == PackageUrlStatus.Success.value) {
                    return response.getMessage();
                } else {
                    throw new SoapException(new Fault(String.valueOf(response.getCode()), response.getMessage(), null));
                }
            }

            return "";
        } else {
            return ServiceManager.getUpdateFileByApp(
                    inspector,
                    resources,
                    1,
                    2,
                    true,
                    0
            );
        }
    }

    /**
     * Builds one inspector entry for the principal, each child and each master entity that has a
     * stored sync date, in that order; entities with no stored date get no entry. Starting from
     * the empty array, each ArrayUtils.add returns a new array one element longer.
     */
    private EntityUpdateInspectorBase[] getEntitiesUpdateInspector(ApplicationVersion application) {
        EntityUpdateInspectorBase[] entityUpdateInspectorBases = new EntityUpdateInspectorBase[0];

        DefinitionSchema definition = application.getSchemaVersion().getDefinitionSchema();

        EntityWork principal = definition.getPrincipal();
        String synchronization = getLastSynchroDateForEntity(application.getIdApplication().getLong(), principal);

        if (synchronization != null) {
            EntityUpdateInspectorBase inspectorBase = getEntityUpdateInspector(definition, principal, synchronization);
            entityUpdateInspectorBases = ArrayUtils.add(entityUpdateInspectorBases, inspectorBase);
        }

        for (EntityWork children : principal.getChildrens()) {
            synchronization = getLastSynchroDateForEntity(application.getIdApplication().getLong(), children);

            if (synchronization != null) {
                EntityUpdateInspectorBase inspectorBase = getEntityUpdateInspector(definition, children, synchronization);
                entityUpdateInspectorBases = ArrayUtils.add(entityUpdateInspectorBases, inspectorBase);
            }
        }

        for (EntityVersion master : definition.getMasters()) {
            synchronization = getLastSynchroDateForEntity(application.getIdApplication().getLong(), master);

            if (synchronization != null) {
                EntityUpdateInspectorBase inspectorBase = getEntityUpdateInspector(definition, master, synchronization);
                entityUpdateInspectorBases = ArrayUtils.add(entityUpdateInspectorBases, inspectorBase);
            }
        }

        return entityUpdateInspectorBases;
    }

    private EntityUpdateInspectorBase getEntityUpdateInspector(DefinitionSchema definitionSchema, EntityWork entity, String synchronization) {
        return getEntityUpdateInspector(definitionSchema, entity.getEntity(), synchronization);
    }

    /**
     * Entities that are the source of some relation also carry the concatenated primary-key values
     * held locally, set through setRFV; an empty value is not set.
     */
    private EntityUpdateInspectorBase getEntityUpdateInspector(DefinitionSchema definitionSchema, EntityVersion entity, String synchronization) {
        EntityUpdateInspectorBase inspectorBase = new EntityUpdateInspectorBase();

        inspectorBase.setId(entity.getIdentity().getLong());
        inspectorBase.setVersionId(entity.getIdEntityVersion().getLong());
        inspectorBase.setSynchronizationDate(synchronization);

        if (isSourceEntity(definitionSchema, entity)) {
            String inPkValues = getInPkValues(entity);

            if (!TextUtils.isEmpty(inPkValues)) {
                inspectorBase.setRFV(inPkValues);
            }
        }

        return inspectorBase;
    }

    /**
     * Two overloads because the principal and children are EntityWork wrappers while masters are
     * plain EntityVersion. Both read the date stored under the entity name and normalise its
     * format.
     */
    private String getLastSynchroDateForEntity(long appId, EntityVersion entityVersion) {
        String date = LastSynchroDateManager.getLastSynchroDateForEntity(String.valueOf(appId), entityVersion.getName());

        return convertDateIfNecessary(date);
    }

    private String getLastSynchroDateForEntity(long appId, EntityWork entityVersion) {
        String date = LastSynchroDateManager.getLastSynchroDateForEntity(String.valueOf(appId), entityVersion.getEntity().getName());

        return convertDateIfNecessary(date);
    }

    /**
     * Runs on the resource pool. The date from the package is stored only after
     * saveApplicationResources returns, so if it throws, the previous date stays.
     */
    private void saveAppVersionResources(ResourcesManagerNew resourcesManager, long appId, PkgResource applicationResources, File dir) {
        resourcesManager.saveApplicationResources(dir, appId, applicationResources);

        String date = applicationResources.getDate();
        LastSynchroDateManager.saveLastSynchroDateForResources(String.valueOf(appId), null, date);
    }

    /**
     * Same steps as saveAppVersionResources, but the date is stored under the layout id as well as
     * the app id.
     */
    private void saveLayoutResources(ResourcesManagerNew resourcesManager, long appId, long layoutId, PkgResource layouResources, File dir) {
        resourcesManager.saveLayoutResources(dir, appId, layouResources);

        String date = layouResources.getDate();
        LastSynchroDateManager.saveLastSynchroDateForResources(String.valueOf(appId), String.valueOf(layoutId), date);
    }

    /**
     * Saves each package entity in its own task on a pool of numeroThread threads, and blocks
     * until all tasks end or five minutes pass. A failure in one entity is logged and does not
     * affect the others. That entity's sync date then stays unchanged, because the save of the
     * date is skipped.
     */
    private void saveDataOnThreadPool(final File pkgDir, final PackageProcessManager packageProcessManager, final ApplicationVersion application, final PkgEntity[] pkgEntityVersion, int numeroThread) {
        ThreadPoolExecutor executorDatabase = (ThreadPoolExecutor) Executors.newFixedThreadPool(numeroThread);

        final int totalEntidades = pkgEntityVersion.length;

        for (final PkgEntity entity : pkgEntityVersion) {
            executorDatabase.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        EntityVersion entityVersion = EntityManager.getEntity(entity.getId(), application.getSchemaVersion());

                        String lastSynchroDate = ApplicationDownloadManager.MIN_DATE_NET;

                        sendOnBeginSaveData(application, entityVersion, totalEntidades);

                        PkgEntityResponse data = null;

                        // Pages are numbered from 1, and the loop reads pages until getEntityData
                        // returns null, skipping pages that exist but hold no rows. Example: pages
                        // 1 and 2 with rows and null at 3 give two saves, with index accumulating
                        // the rows each save reports and offset ending at 4.
                        int offset = 1;
                        int index = 0;

                        do {
                            data = packageProcessManager.getEntityData(entity.getId(), offset);

                            if (data != null && data.getData() != null && data.getData().getData().length > 0) {
                                index += EntityManager.savePkgEntityData(pkgDir, application.getIdApplication().getLong(), entityVersion, data);

                                // The entity's package date replaces the minimum date only once
                                // some page had rows; with no rows at all, the minimum date is
                                // stored.
                                lastSynchroDate = entity.getDate();

                                int totalRegs = data.getRegCount();

                                sendOnSaveData(application, entityVersion, totalEntidades, totalRegs, index, offset);
                            }

                            offset++;

                        } while (data != null);

                        // Saved only after all pages, so a failure part way through keeps the
                        // earlier date.
                        LastSynchroDateManager.saveLastSynchroDateForEntity(application.getIdApplication().getString(), entityVersion.getName(), lastSynchroDate);

                        sendOnFinishSaveData(application, entityVersion, totalEntidades);
                    } catch (Exception ex) {
                        AMPLogManager.error(Global.getStackTraceLog(String.format(Locale.getDefault(), "%s - Entity: %d", "saveData", entity.getId()), ex));
                    }
                }
            });
        }

        executorDatabase.shutdown();

        try {
            executorDatabase.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes entity.xml, the icon and the application itself. saveApplicationIcon runs before
     * saveAppTodisk because it clears the base64 icon, so the stored application does not hold it.
     * A failure writing entity.xml is logged and the remaining steps still run.
     */
    private void saveApplication(ApplicationVersion applicationVersion) {
        String clave = applicationVersion.getIdApplication().getString();

        EntityVersion principalEntity = applicationVersion.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();

        String appDir = Path.getApplicationDir(clave);

        try {
            FilesManager.saveObjectToFile(appDir, "entity.xml", principalEntity);
        } catch (IOException ex) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de entidad en local", ex));
            ex.printStackTrace();
        }

        saveApplicationIcon(applicationVersion);

        Log.d("Aplicación", "Guardado de aplicación en disco");

        ApplicationManager.saveAppTodisk(applicationVersion);
        ApplicationManager.saveAppAlias(mContext, applicationVersion);
    }

    /**
     * The icon file is written only when the field holds valid Base64 and the client directory
     * exists or can be created. The field is cleared in every case, so any later save of the same
     * object has no icon.
     */
    private void saveApplicationIcon(ApplicationVersion application) {
        String applicationId = application.getIdApplication().getValue().toString();
        String base64Icon = application.getIcon();

        if (base64Icon != null && Base64Helper.isBase64Encoded(base64Icon)) {
            DataBlob icon = new DataBlob(applicationId + ".jpg", base64Icon);

            String iconPath = Global.getClientDir();

            if (FilesUtil.createDirectory(iconPath, false, true)) {
                try {
                    icon.save(iconPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        application.setIcon(null);
    }

    /**
     * Strips bindings, schema and layout from the objects in place before writing apps.xml; the
     * objects passed in are changed, not copies of them. A write failure is logged and not
     * rethrown.
     */
    private void saveApplicationsList(ArrayList<ApplicationVersion> apps) {
        for (int i = 0; i < apps.size(); i++) {
            apps.get(i).setActionBinding(null);
            apps.get(i).setDataBinding(null);
            apps.get(i).setSchemaVersion(null);
            apps.get(i).setLayout(null);
        }

        String path = Global.getClientDir();

        AppVersionListResponse applications = new AppVersionListResponse();
        applications.setAppVersions(apps);

        Log.d("Aplicaciones", "Guardado del fichero de aplicaciones en local");

        try {
            FilesManager.saveObjectToFile(path, "apps.xml", applications);
        } catch (IOException ex) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de aplicaciones en local", ex));
            ex.printStackTrace();
        }
    }

    /**
     * Creates a table for the principal entity, each child and each master through the shared
     * DatabaseManager; downloadApp calls it before any entity data is saved.
     */
    public void createAllEntities(SchemaVersion schemaVersion) {
        DatabaseManager databaseHelper = Global.getDatabaseManager();

        EntityWork principalEntity = schemaVersion.getDefinitionSchema().getPrincipal();
        databaseHelper.createEntity(principalEntity.getEntity());

        for (EntityWork children : principalEntity.getChildrens()) {
            databaseHelper.createEntity(children.getEntity());
        }

        for (EntityVersion master : schemaVersion.getDefinitionSchema().getMasters()) {
            databaseHelper.createEntity(master);
        }
    }

    /**
     * Each dispatcher calls listeners on the thread that raised the event, a batch or save-pool
     * thread, so listeners that touch views must post to the main thread themselves.
     */
    private void sendOnBeginDownloadApp(final ApplicationVersion application) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onBeginDownloadApp(application);
                }
            }
        }
    }

    private void sendOnFinishDownloadApp(final ApplicationVersion application) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onFinishDownloadApp(application);
                }
            }
        }
    }

    private void sendOnBeginGetPackage(final ApplicationVersion application) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onBeginGetPackage(application);
                }
            }
        }
    }

    private void sendOnProgressGetPackage(final ApplicationVersion application, final int step, final int total) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onProgressGetPackage(application, step, total);
                }
            }
        }
    }

    private void sendOnFinishGetPackage(final ApplicationVersion application) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onFinishGetPackage(application);
                }
            }
        }
    }

    private void sendOnBeginDownloadPackage(final ApplicationVersion application) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onBeginDownloadPackage(application);
                }
            }
        }
    }

    /**
     * Receives the float percent from downloadApp, widened to double without loss.
     */
    private void sendOnProgressDownloadPackage(final ApplicationVersion application, final double percent) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onProgressDownloadPackage(application, percent);
                }
            }
        }
    }

    private void sendOnFinishDownloadPackage(final ApplicationVersion application) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onFinishDownloadPackage(application);
                }
            }
        }
    }

    /**
     * Called from save-pool threads, so listeners may receive save events for several entities of
     * one application at once.
     */
    private void sendOnBeginSaveData(final ApplicationVersion application, final EntityVersion entityVersion, final int totalEntidades) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onBeginSaveData(application, entityVersion, totalEntidades);
                }
            }
        }
    }

    private void sendOnSaveData(final ApplicationVersion application, final EntityVersion entityVersion, final int totalEntidades, final int totalRegs, final int index, final int offset) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onSaveData(application, entityVersion, totalEntidades, totalRegs, index, offset);
                }
            }
        }
    }

    private void sendOnFinishSaveData(final ApplicationVersion application, final EntityVersion entityVersion, final int totalEntidades) {
        if (mOnProcessDownloadListeners != null) {
            if (mOnProcessDownloadListeners.size() > 0) {
                for (final OnProcessDownloadListener listener : mOnProcessDownloadListeners) {
                    listener.onFinishSaveData(application, entityVersion, totalEntidades);
                }
            }
        }
    }

    /**
     * Sent at the end of downloadApp, after all saving, from the batch thread running that
     * application.
     */
    private void sendOnSuccess(final ApplicationVersion application) {
        if (mOnDownloadCallbacks != null) {
            if (mOnDownloadCallbacks.size() > 0) {
                for (final OnDownloadCallback callback : mOnDownloadCallbacks) {
                    callback.onSuccess(application);
                }
            }
        }
    }

    private void sendOnError(final ApplicationVersion application, Exception exception) {
        if (mOnDownloadCallbacks != null) {
            if (mOnDownloadCallbacks.size() > 0) {
                for (final OnDownloadCallback callback : mOnDownloadCallbacks) {
                    callback.onError(application, exception);
                }
            }
        }
    }

    /**
     * Does nothing when no completion callback has been set.
     */
    private void sendOnComplete() {
        if (mOnDownloadCompleteCallback != null) {
            mOnDownloadCompleteCallback.onComplete();
        }
    }

    /**
     * Rewrites dd/MM/yyyy HH:mm:ss into yyyy-MM-dd'T'HH:mm:ss, and the same pattern with one to
     * three fractional digits into a form ending in .SSS. Any other string, including one already
     * in the target form, is returned unchanged.
     */
    private String convertDateIfNecessary(String date) {
        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", date)) {
            return DateTime.convertDateTime(date, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss");
        } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", date)) {
            return DateTime.convertDateTime(date, "dd/MM/yyyy HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS");
        } else {
            return date;
        }
    }

    /**
     * Returns the updated ids extended by every listed id that is neither in the local list nor
     * already among the updated ids. Example: all {1,2,3}, updated {2} and local {1,2} give {2,3}.
     * With no local list the updated ids come back as they are, and each append copies the array
     * one element longer.
     */
    private long[] getAllUpdateIds(long[] allAppIds, long[] updatedAppIds) {
        long[] appIds = updatedAppIds;

        ArrayList<ApplicationVersion> applications = ApplicationManager.getApplicationsListFromDisk();

        if (applications != null && applications.size() > 0) {
            long[] localAppIds = new long[applications.size()];

            for (int i = 0; i < applications.size(); i++) {
                localAppIds[i] = applications.get(i).getIdApplication().getLong();
            }

            for (int i = 0; i < allAppIds.length; i++) {
                boolean isFound = false;

                for (int j = 0; j < localAppIds.length; j++) {
                    if (allAppIds[i] == localAppIds[j]) {
                        isFound = true;
                        break;
                    }
                }

                if (!isFound) {
                    for(int j =0; j < appIds.length; j++) {
                        if (allAppIds[i] == appIds[j]) {
                            isFound = true;
                            break;
                        }
                    }

                    if (!isFound) {
                        appIds = Arrays.copyOf(appIds, appIds.length+1);
                        appIds[appIds.length-1] = allAppIds[i];
                    }
                }
            }
        }

        return appIds;
    }

    /**
     * Fetches and saves one application at a time. The first failure propagates and skips the
     * remaining ids, while applications already saved stay on disk.
     */
    private void downloadApplications(long[] appIds) throws SoapException, IOException, TokenException{
        for(int i = 0; i < appIds.length; i++) {
            AMPLogManager.info("Aplicaciones - Descarga de la aplicación con id: " + String.valueOf(appIds[i]));
            ApplicationVersion version = ServiceManager.getFullLastApplicationVersion(appIds[i], 2);
            saveApplication(version);
        }
    }

    /**
     * Orders the list in place by application id, ascending.
     */
    private void reorderApps(ArrayList<ApplicationVersion> arrayList) {
        Collections.sort(arrayList, new Comparator<ApplicationVersion>() {
            @Override
            public int compare(ApplicationVersion o1, ApplicationVersion o2) {
                return o1.getIdApplication().getLong() > o2.getIdApplication().getLong() ? 1 : -1;
            }
        });
    }

    /**
     * Falls back to the minimum date when no date is stored, so a first run still sends a date to
     * the service.
     */
    private GetUpdateAppVersionListResponse getUserApplicationsFromDate() throws TokenException, IOException, SoapException {
        GetUpdateAppVersionListResponse apps = null;

        Log.d("Aplicación", "Cargando aplicación");

        String lastSynchroDate = LastSynchroDateManager.getLastSynchroDateForApplications();

        lastSynchroDate = lastSynchroDate != null ? lastSynchroDate : MIN_DATE_NET;

        AMPLogManager.info("lastSynchroDate: " + lastSynchroDate);

        apps = ServiceManager.getUserApplicationsFromDateByPlatform(lastSynchroDate, 2);

        return apps;
    }

    /**
     * Compares each relation's source entity name with the entity name and returns true on the
     * first match.
     */
    private boolean isSourceEntity(DefinitionSchema definitionSchema, EntityVersion entity) {
        for (RelationSchema relation : definitionSchema.getRelations()) {
            if (relation.getSourceEntity().equals(entity.getName())) {
                return true;
            }
        }

        return false;
    }

    private String getInPkValues(EntityVersion entity) {
        return Global.getDatabaseManager(mContext).getPKValuesConcatenated(entity.getName());
    }

    /**
     * Collects distinct system variable names from the default filters of the principal, each
     * child and each master, in first-seen order; filter values that are not system variables are
     * skipped.
     */
    private String[] getSystemVariables(ApplicationVersion application) {
        DefinitionSchema definition = application.getSchemaVersion().getDefinitionSchema();

        ArrayList<String> systemVariables = new ArrayList<>();

        EntityWork entity = definition.getPrincipal();
        if (entity.getDefaultFilter() != null) {
            fillSystemVariablesFromFilter(systemVariables, entity.getDefaultFilter());
        }

        for (EntityWork children : entity.getChildrens()) {
            if (children.getDefaultFilter() != null) {
                fillSystemVariablesFromFilter(systemVariables, children.getDefaultFilter());
            }
        }

        for (EntityVersion master : definition.getMasters()) {
            if (master.getDefaultFilter() != null) {
                fillSystemVariablesFromFilter(systemVariables, master.getDefaultFilter());
            }
        }

        return systemVariables.toArray(new String[systemVariables.size()]);
    }

    private void fillSystemVariablesFromFilter(ArrayList<String> variables, FilterGroup filterGroup) {
        if (filterGroup != null && filterGroup.getFilters() != null) {
            for (Filter filter : filterGroup.getFilters()) {
                String value = filter.getValue();

                if (value != null && SystemVariables.isSystemVariable(value)) {
                    if (!variables.contains(value)) {
                        variables.add(value);
                    }
                }
            }
        }
    }

    /**
     * Progress events from downloadApp and saveDataOnThreadPool, in the order they occur for one
     * application. Events of different applications and entities interleave, because they run on
     * separate threads.
     */
    public interface OnProcessDownloadListener {
        public void onBeginDownloadApp(ApplicationVersion application);

        public void onFinishDownloadApp(ApplicationVersion application);

        public void onBeginGetPackage(ApplicationVersion application);

        public void onProgressGetPackage(ApplicationVersion application, int step, int total);

        public void onFinishGetPackage(ApplicationVersion application);

        public void onBeginDownloadPackage(ApplicationVersion application);

        public void onProgressDownloadPackage(ApplicationVersion application, double percent);

        public void onFinishDownloadPackage(ApplicationVersion application);

        public void onBeginSaveData(ApplicationVersion application, EntityVersion entityVersion, int totalEntidades);

        /**
         * index is the running count of rows saved so far for the entity, totalRegs the count
         * reported by the current page, and offset the page number just saved.
         */
        public void onSaveData(ApplicationVersion application, EntityVersion entityVersion, int totalEntidades, int totalRegs, int index, int offset);

        public void onFinishSaveData(ApplicationVersion application, EntityVersion entityVersion, int totalEntidades);
    }

    /**
     * onSuccess comes after downloadApp has returned from all its steps; onError carries the
     * exception that ended it.
     */
    public interface OnDownloadCallback {
        public void onSuccess(ApplicationVersion application);

        public void onError(ApplicationVersion application, Exception ex);
    }

    /**
     * Sent once a batch's tasks have all finished, or at once for an empty list; it is not sent
     * for a cancelled batch.
     */
    public interface OnDownloadCompleteCallback {
        public void onComplete();
    }
}
