/*
 * Installs resources from an unpacked package directory into the app's resource directories and
 * records them in the database. Each public save method first deletes recorded resources of its
 * type, in the destination directory, whose ids the package no longer lists. It then copies each
 * update file from dataDir to the destination on ten threads and inserts a row with the file's
 * absolute path. Platform entries are first renamed through paths.xml, which is then dropped from
 * the list. Language entries are reduced to language.xml files placed under their language id.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgLanguageResourceUpdate;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.data.pkg.PkgResourceUpdate;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.AMPLogger;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.resources.ResourceFile;
import com.obrovio.data.services.resources.ResourceFilesGroup;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Instances come only from getInstance, which builds a new object on every call. The context is
 * used only when inserting rows.
 */
public class ResourcesManagerNew {

    private final static String PATHS_FILENAME = "paths.xml";

    private static final String SCRIPT_REQUIRE = "<script data-main=\"../../lib/deps\" src = \"../../lib/core/vendors/require-min.js\"></script>";
    private static final String SCRIPT_CORDOVA = "<script src = \"../../lib/core/vendors/platform/cordova.js\"></script>";
    private static final String MIME_HTML = "text/html";

    private Context mContext;

    private ResourcesManagerNew(Context context) {
        mContext = context;
    }

    public static ResourcesManagerNew getInstance(Context context) {
        return new ResourcesManagerNew(context);
    }

    /**
     * Order matters: renaming reads paths.xml from the update list, so it must run before
     * paths.xml is removed. Removal must happen before copying, or paths.xml itself would be
     * saved. Files go to Path.getDataDir(), not to dataDir, which is only the source.
     * FileNotFoundException is thrown when paths.xml is listed but its file is missing.
     */
    public boolean savePlatformResources(File dataDir, PkgResource platformResource) throws FileNotFoundException {

        //Establecemos los nombres y rutas reales de los resources de plataforma
        changePlatformResources(dataDir, platformResource);

        //Eliminamos el paths.xml para que no se guarde en la plataforma
        removePathsResource(platformResource);

        //Eliminamos los ficheros antiguos
        File destDir = new File(Path.getDataDir());
        // Only rows whose parent directory equals this path exactly are considered for deletion.
        deleteResources(ResourceType.Platform,destDir.getPath(), platformResource.getAllIds());

        return saveResourcesOnThreadPool(dataDir, destDir, platformResource.getResourceUpdates(), ResourcesManagerNew.ResourceType.Platform, 10);
    }

    /**
     * After renaming, non-language.xml entries are gone from the update list, so only language.xml
     * files are copied.
     */
    public boolean saveLanguageResources(File dataDir, PkgLanguageResource languageResources) {

        //Establecemos las rutas reales de los resources de idioma
        changeLanguageResources(languageResources);

        File destDir = new File(Path.getLanguageDir());

        //Eliminamos los ficheros antiguos
        deleteResources(ResourceType.Language,destDir.getPath(), languageResources.getAllIds());

        return saveResourcesOnThreadPool(dataDir, destDir, languageResources.getResourceUpdates(), ResourcesManagerNew.ResourceType.Language, 10);
    }

    /**
     * Client resources go to the client directory and are recorded with type Client.
     */
    public boolean saveClientResources(File dataDir, PkgResource clientResources) {

        File destDir = new File(Global.getClientDir());

        //Eliminamos los ficheros antiguos
        deleteResources(ResourceType.Client,destDir.getPath(), clientResources.getAllIds());

        return saveResourcesOnThreadPool(dataDir, destDir, clientResources.getResourceUpdates(), ResourcesManagerNew.ResourceType.Client, 10);
    }

    /**
     * Shares the destination directory with saveLayoutResources; the two are kept apart in the
     * database only by type.
     */
    public boolean saveApplicationResources(File dataDir, long idApp, PkgResource applicationResources) {

        File destDir = new File(Path.getApplicationDir(String.valueOf(idApp)));

        //Eliminamos los ficheros antiguos
        deleteResources(ResourceType.Application, destDir.getPath(), applicationResources.getAllIds());

        return saveResourcesOnThreadPool(dataDir, destDir, applicationResources.getResourceUpdates(), ResourcesManagerNew.ResourceType.Application, 10);
    }

    /**
     * The application directory for idApp is the destination, the same one used by
     * saveApplicationResources.
     */
    public boolean saveLayoutResources(File dataDir, long idApp, PkgResource layoutResources) {

        File destDir = new File(Path.getApplicationDir(String.valueOf(idApp)));

        //Eliminamos los ficheros antiguos
        deleteResources(ResourceType.Layout, destDir.getPath(), layoutResources.getAllIds());

        return saveResourcesOnThreadPool(dataDir, destDir, layoutResources.getResourceUpdates(), ResourcesManagerNew.ResourceType.Layout, 10);
    }

    /**
     * Each update becomes one task that copies the file and inserts its row only after the copy
     * succeeds. An IOException clears the shared result, and updates with no path are skipped
     * without error. On timeout or interrupt, running tasks are interrupted through shutdownNow
     * and false is returned at once.
     */
    private boolean saveResourcesOnThreadPool(final File dataDir, final File destDir, final PkgResourceUpdate[] resourceUpdates, final ResourceType type, int numThreads) {
        ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(numThreads);
        final boolean[] result = {true};

        for (final PkgResourceUpdate resourceUpdate : resourceUpdates) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = saveResourceFile(dataDir, destDir, resourceUpdate);
                        if(file != null) {
                            ResourceRow resourceRow = new ResourceRow(resourceUpdate.getId(), file.getAbsolutePath(), type.name());
                            ResourcesManagerNew.this.saveResourceDb(resourceRow);
                        }
                    } catch (IOException e) {
                        result[0] = false;
                    }
                }
            });

        }

        threadPool.shutdown();
        try {
            if (!threadPool.awaitTermination(5, TimeUnit.MINUTES)) {
                // shutdownNow interrupts running tasks and discards queued ones.
                threadPool.shutdownNow();
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            threadPool.shutdownNow();
            // Restores the interrupt flag for callers further up the stack.
            Thread.currentThread().interrupt();
            return false;
        }

        return result[0];
    }

    /**
     * Does the same per-file work as the pool variant, but sequentially on the calling thread and
     * with no time limit.
     */
    private boolean saveResources(File dataDir, File destDir, PkgResourceUpdate[] resourceFiles, ResourceType type) {
        boolean result = true;
        for (PkgResourceUpdate resourceUpdate : resourceFiles) {
            try {
                File file = saveResourceFile(dataDir, destDir, resourceUpdate);
                if(file != null) {
                    ResourceRow resourceRow = new ResourceRow(resourceUpdate.getId(), file.getAbsolutePath(), type.name());
                    saveResourceDb(resourceRow);
                }
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns null for a null update or an empty path. Otherwise the source must lie inside
     * dataDir and the destination inside destDir, or IOException is thrown. HTML pages get script
     * tags and __sync.js gets the app id; everything else is copied unchanged. Returns the
     * destination file.
     */
    private File saveResourceFile(File dataDir, File destDir, PkgResourceUpdate resourceFile) throws IOException {
        if(resourceFile == null || TextUtils.isEmpty(resourceFile.getPath()))
            return null;

        // Backslashes in the package path become slashes, so "res\\img\\a.png" resolves as
        // "res/img/a.png" under dataDir.
        File file = new File(dataDir, resourceFile.getPath().replace("\\", "/"));
        // The name may include subdirectories, e.g. "lib/main.js" after platform renaming, which
        // is why parent directories are created below.
        File destFile = new File(destDir, resourceFile.getName());

        if (!isInsideDirectory(dataDir, file)) {
            throw new IOException("Ruta de recurso no válida: " + resourceFile.getPath());
        }
        if (!isInsideDirectory(destDir, destFile)) {
            throw new IOException("Ruta de recurso no válida: " + resourceFile.getName());
        }

        File dir = destFile.getParentFile();
        if(!dir.exists()){
            dir.mkdirs();
        }

        if(resourceFile.getMime().equals(MIME_HTML)) {
            // The source stream can be closed right after the call because the rewrite reads it
            // fully into memory first.
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStream inputStream;
            try {
                inputStream = insertScriptDependencies(fileInputStream);
            } finally {
                fileInputStream.close();
            }
            FilesUtil.saveFile(destFile, inputStream);
        } else if (resourceFile.getName().equals("__sync.js")) {
            // The last path element of destDir serves as the app id substituted into __sync.js.
            String appId = destDir.getName();

            FileInputStream fileInputStream = new FileInputStream(file);
            InputStream inputStream;
            try {
                inputStream = insertSyncAppId(fileInputStream, appId);
            } finally {
                fileInputStream.close();
            }
            FilesUtil.saveFile(destFile, inputStream);

        } else {
            FilesUtil.copyFile(file, destFile);
        }

        return destFile;
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links. The appended separator
     * stops a sibling such as "/a/app2" from matching "/a/app", and it means the directory itself
     * is not inside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Always returns a new in-memory stream; without a closing body tag, or with a tag at position
     * 0, the content is returned unchanged. When needed, require is inserted first and cordova
     * after it.
     */
    private static InputStream insertScriptDependencies(InputStream inputStream) throws IOException {
        String htmlContent = IOUtil.streamToString(inputStream);
        StringBuffer stringBuffer = new StringBuffer(htmlContent);
        String tag = "</body>";
        int index = stringBuffer.indexOf(tag);

        if (index > 0) {
            if (stringBuffer.indexOf("require-min.js") == -1) {
                stringBuffer = stringBuffer.insert(index, SCRIPT_REQUIRE);
                index += SCRIPT_REQUIRE.length();
            }

            if (stringBuffer.indexOf("cordova.js") == -1) {
                stringBuffer = stringBuffer.insert(index, SCRIPT_CORDOVA);
            }
        }

        return new ByteArrayInputStream(stringBuffer.toString().getBytes());

    }
    /**
     * Replaces every literal "$APP_ID" with appId, not as a regular expression; "id='$APP_ID'"
     * with appId "42" becomes "id='42'".
     */
    private static InputStream insertSyncAppId(InputStream inputStream, String appId) throws IOException {
        String htmlContent = IOUtil.streamToString(inputStream);
        htmlContent = htmlContent.replace("$APP_ID", appId);
        return new ByteArrayInputStream(htmlContent.getBytes());
    }

    /**
     * Unlike the other database helpers, this passes the stored context to
     * Global.getDatabaseManager.
     */
    private void saveResourceDb(ResourceRow resourceRow) {
        Global.getDatabaseManager(mContext).insertResource(resourceRow);
    }

    /*
     * Establece el nombre real (directorio + nombre) en cada PkgResourceUpdate.
     */
    private void changePlatformResources(File dataDir, PkgResource platformResources) throws FileNotFoundException {
        // Nothing changes when no paths.xml is listed or it has no entries. Names are replaced in
        // place on the update objects, so later steps copy to the real paths. For an Android entry
        // with directory "lib/" and realName "main.js", the matching update becomes "lib/main.js".
        ResourceFilesGroup resourceFilesGroup = getResourceFilesGroup(dataDir, getPathsResource(platformResources));
        if (resourceFilesGroup != null && resourceFilesGroup.getResourceFiles() != null && resourceFilesGroup.getResourceFiles().size() > 0) {
            PkgResourceUpdate[] pkgResourceUpdates = platformResources.getResourceUpdates();
            for (int i = 0; i < pkgResourceUpdates.length; i++){
                for (ResourceFile resourceFileAux : resourceFilesGroup.getResourceFiles()) {
                    if (resourceFileAux.getPlatforms().contains("Android")) {
                        if (resourceFileAux.getResourceName().equals(pkgResourceUpdates[i].getName())) {
                            pkgResourceUpdates[i].setName(resourceFileAux.getDirectory() + resourceFileAux.getRealName());
                        }
                    }
                }
            }
        }
    }

    /*
     * Obtiene el paths.xml de PkgResource
     */
    private PkgResourceUpdate getPathsResource(PkgResource platformResources) {
        // Returns the first update named paths.xml, or null when there is none or the list is null
        // or empty.
        PkgResourceUpdate resourceFileDownloaded = null;
        if (platformResources != null && platformResources.getResourceUpdates() != null && platformResources.getResourceUpdates().length > 0) {
            for (PkgResourceUpdate uiResource : platformResources.getResourceUpdates()) {
                if (uiResource.getName().equals(ResourcesManagerNew.PATHS_FILENAME)) {
                    resourceFileDownloaded = uiResource;
                    break;
                }
            }
        }
        return resourceFileDownloaded;
    }

    /**
     * Arrays cannot shrink, so ArrayUtils.remove builds a new array without the first paths.xml
     * entry and stores it back on the package.
     */
    private void removePathsResource(PkgResource platformResources) {
        if (platformResources != null && platformResources.getResourceUpdates() != null && platformResources.getResourceUpdates().length > 0) {
            PkgResourceUpdate[] resourceUpdates = platformResources.getResourceUpdates();
            int index = -1;
            for (int i = 0; i < resourceUpdates.length; i++) {
                if(resourceUpdates[i].getName().equals(ResourcesManagerNew.PATHS_FILENAME)) {
                    index = i;
                    break;
                }
            }
            if(index >= 0) {
                platformResources.setResourceUpdates(ArrayUtils.remove(resourceUpdates, index));
            }
        }
    }

    /*
     * Lee el paths.xml y devuelve la lista de rutas de archivos reales
     */
    private ResourceFilesGroup getResourceFilesGroup(File dataDir, PkgResourceUpdate resourceFile) throws FileNotFoundException {
        // Returns null when no paths.xml is given. A missing file throws FileNotFoundException.
        // The stream is closed in finally before deserializing. A parse or deserialize IOException
        // is logged as a warning and yields null.
        if(resourceFile == null || TextUtils.isEmpty(resourceFile.getPath()))
            return null;

        File file = new File(dataDir, resourceFile.getPath().replace("\\", "/"));

        FileInputStream fileInputStream = new FileInputStream(file);

        ResourceFilesGroup resourceFiles = new ResourceFilesGroup();
        Serializer serializer = new Serializer();
        try {
            try {
                serializer.fromXML(fileInputStream);
            } finally {
                fileInputStream.close();
            }
            resourceFiles.deserialize(serializer.getPropertyList());
            return resourceFiles;
        } catch (IOException e) {
            AMPLogger.warn(e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Renames each language.xml entry to "<languageId>/language.xml" and drops every other entry,
     * storing the shorter array back. For [a.png, language.xml with id 2], indexes becomes [0] and
     * the result is just "2/language.xml".
     */
    private void changeLanguageResources(PkgLanguageResource languageResources) {
        if (languageResources != null && languageResources.getResourceUpdates() != null && languageResources.getResourceUpdates().length > 0) {
            PkgLanguageResourceUpdate[] pkgLanguageResourceUpdates = languageResources.getResourceUpdates();
            int[] indexes = new int[]{};
            for (int i = 0; i < pkgLanguageResourceUpdates.length; i++){
                if (pkgLanguageResourceUpdates[i].getName().equals("language.xml")) {
                    String path = String.valueOf(pkgLanguageResourceUpdates[i].getLanguageId()) + "/" + pkgLanguageResourceUpdates[i].getName();
                    pkgLanguageResourceUpdates[i].setName(path);
                } else {
                    // Indexes are collected first and removed in one removeAll call, so earlier
                    // removals cannot shift later ones.
                    indexes = ArrayUtils.add(indexes, i);
                }
            }
            if(indexes.length > 0) {
                pkgLanguageResourceUpdates = ArrayUtils.removeAll(pkgLanguageResourceUpdates, indexes);
                languageResources.setResourceUpdates(pkgLanguageResourceUpdates);
            }
        }
    }

    /**
     * Deletes rows of this type whose file sits directly in destinationPath and whose id is not in
     * allIds. The file is kept when another row shares its path, and the row is deleted either
     * way. For Platform, emptied directories are removed upwards.
     */
    private void deleteResources(ResourceType type, String destinationPath, long[] allIds) {
        ArrayList<ResourceRow> resourceRows = getResourcesList(type);
        for (ResourceRow resourceRow : resourceRows) {
            // Files in subdirectories of destinationPath are not matched here: a row at
            // "/d/x/a.js" has parent "/d/x", which does not equal "/d".
            if (isSameDirectory(resourceRow, destinationPath)) {
                boolean isResourceValid = true;
                for (long id : allIds) {
                    if (id == resourceRow.getId()) {
                        isResourceValid = false;
                        break;
                    }
                }
                if (isResourceValid) {
                    if (!isResourceDuplicated(resourceRow)) {
                        FilesUtil.deleteFile(resourceRow.getPath());
                        if (type == ResourceType.Platform) {
                            String directory = new File(resourceRow.getPath()).getParent() + "/";
                            deleteEmptyDirectories(directory);
                        }
                    }
                    // The row is removed even when the file was kept or could not be deleted.
                    deleteResourceFromDb(resourceRow);
                    AMPLogManager.info(String.format("Recursos - Borrado de recurso - Id: %d Ruta: %s", resourceRow.getId(), resourceRow.getPath()));
                }
            }
        }
    }

    /**
     * Never returns null, so deleteResources can iterate directly.
     */
    private ArrayList<ResourceRow> getResourcesList(ResourceType type) {
        ArrayList<ResourceRow> resources = Global.getDatabaseManager().getResourcesList(type.name());
        if (resources == null) {
            resources = new ArrayList<ResourceRow>();
        }
        return resources;
    }

    private void deleteResourceFromDb(ResourceRow resourceRow) {
        Global.getDatabaseManager().deleteResourceByPath(resourceRow.getPath());
    }

    private void saveResourceToDB(ResourceRow resourceRow) {
        Global.getDatabaseManager().insertResource(resourceRow);
    }

    /**
     * A duplicated path keeps its file on disk during deletion; only the row goes.
     */
    private boolean isResourceDuplicated(ResourceRow resourceRow) {
        return Global.getDatabaseManager().isResourceDuplicated(resourceRow.getPath());
    }

    /**
     * Removes the directory when empty or holding only .nomedia, which is deleted first, then
     * repeats on the parent. It stops at the first directory with other content.
     */
    private static void deleteEmptyDirectories(String directory) {
        File dir = new File(directory);
        boolean doDelete = false;
        if (dir.isDirectory()) {
            String[] files = dir.list();
            int numFiles = files.length;
            doDelete = (numFiles == 0);
            if (numFiles == 1 && files[0].equals(".nomedia")) {
                doDelete = new File(dir, files[0]).delete();
            }
            if (doDelete) {
                dir.delete();
                deleteEmptyDirectories(dir.getParent());
            }
        }
    }

    /**
     * A plain string comparison of the row's parent directory with path. The row path must be
     * built the same way as destDir.getPath() for a match; no canonicalisation is done.
     */
    private boolean isSameDirectory(ResourceRow resourceRow, String path) {
        return new File(resourceRow.getPath()).getParent().equals(path);
    }

    /**
     * Names are written to and queried from the database as strings through type.name().
     */
    public enum ResourceType {
        Platform,
        Client,
        Layout,
        Application,
        Language
    }
}
