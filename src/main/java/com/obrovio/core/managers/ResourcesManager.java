/*
 * Downloads UI resources from a remote service, writes them under a destination directory and
 * records each one as a ResourceRow in the local database. downloadAndStoreResources hands the
 * list to a pool of ten threads. Each task fetches one resource by id through ServiceManager,
 * decodes its Base64 content and injects script tags into HTML pages. It then saves the file and
 * inserts its row. deleteResources removes recorded files whose ids are no longer listed, and
 * getRealPlatformResources maps logical names to real Android paths using a downloaded paths.xml.
 */
package com.obrovio.core.managers;

import android.util.Log;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.resources.Resource;
import com.obrovio.data.services.resources.ResourceFile;
import com.obrovio.data.services.resources.ResourceFilesGroup;
import com.obrovio.data.services.resources.UILanguageResource;
import com.obrovio.data.services.resources.UIResource;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.utils.Base64Util;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ResourcesManager {

    /**
     * Logical name of the resource whose XML content maps resource names to real directories and
     * file names per platform.
     */
    private final static String PATHS_FILENAME = "paths.xml";

    /**
     * Script tags added just before the closing body tag of downloaded HTML pages, but only when
     * the page does not already reference the same script file.
     */
    private static final String SCRIPT_REQUIRE = "<script data-main=\"../../lib/deps\" src = \"../../lib/core/vendors/require-min.js\"></script>";
    private static final String SCRIPT_CORDOVA = "<script src = \"../../lib/core/vendors/platform/cordova.js\"></script>";
    private static final String MIME_HTML = "text/html";

    /**
     * Returns true when resources is null or empty, since there is nothing to download; otherwise
     * returns the combined result of the pool, which runs ten threads.
     */
    public static boolean downloadAndStoreResources(ResourceType type, ArrayList<UIResource> resources, String destinationPath) {
        boolean resourceNullOrZero = true;
        if (resources != null && resources.size() > 0) {
            resourceNullOrZero = downloadAndStoreResourcesOnThreadPool(type, resources, destinationPath, 10);
        } else {
            AMPLogManager.info("No hay recursos de plataforma para descargar.");
            Log.i("Gestor de recursos", "No hay recursos de plataforma para descargar.");
        }
        return resourceNullOrZero;
    }

    /**
     * Each resource becomes one task. The result sits in a one-element array so the anonymous
     * Runnables can clear it. A task that throws or finds no network sets it false, while the
     * other tasks keep running. The caller blocks until all tasks finish or five minutes pass.
     */
    private static boolean downloadAndStoreResourcesOnThreadPool(ResourceType type, ArrayList<UIResource> resources, String destinationPath, int numThreads) {
        ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(numThreads);
        final boolean[] result = {true};

        for (final UIResource uiResource : resources) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Network is checked per task, so a connection lost midway fails only the
                    // tasks that start afterwards.
                    if (NetworkManager.isNetworkAvailable(Global._Context)) {
                        try {
                            downloadAndStoreResource(uiResource, type, destinationPath);
                        } catch (Exception e) {
                            result[0] = false;
                            AMPLogManager.error(Global.getStackTrace(e));
                            e.printStackTrace();
                        }
                    } else {
                        result[0] = false;
                    }
                }
            });
        }

        // shutdown stops new submissions but lets queued tasks run; awaitTermination then waits
        // for them.
        threadPool.shutdown();
        try {
            // On timeout, tasks still running are left to continue, but the method already reports
            // failure.
            if (!threadPool.awaitTermination(5, TimeUnit.MINUTES)) {
                result[0] = false;
            }
        } catch (InterruptedException e) {
            result[0] = false;
            // Restores the interrupt flag so code further up the call stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Only resources flagged isUpdate are fetched; others cause no file or database change. Steps
     * run in order: path check, fetch, subdirectory split, second path check, file write, row
     * insert. An exception at any step means no row is inserted for that resource.
     */
    private static void downloadAndStoreResource(UIResource uiResource, ResourceType type, String destinationPath) throws SoapException, IOException, TokenException {
        if (uiResource.isUpdate()) {
            File baseDirectory = new File(destinationPath);
            // The name is appended directly to destinationPath, and the canonical check rejects
            // names such as "../x" that resolve outside the base directory.
            if (!isInsideDirectory(baseDirectory, new File(destinationPath + uiResource.getName()))) {
                throw new IOException("Ruta de recurso no válida: " + uiResource.getName());
            }
            // The row keeps the full path built from the original name, before any subdirectory
            // split below, plus the type as its enum name.
            ResourceRow resourceRow = new ResourceRow(uiResource.getId(), destinationPath + uiResource.getName(), type.name());
            AMPLogManager.info(String.format(Locale.ENGLISH, "Recursos - Inicio de descarga de recurso - Id: %d Ruta: %s", resourceRow.getId(), resourceRow.getPath()));
            // The request carries only the id; the other fields are empty strings.
            Resource resource = ServiceManager.getResource(new Resource("", Identifier.Long(uiResource.getId()), "", ""));

            // Example: name "css/app/main.css" extends destinationPath with "css/app" and sets the
            // file name to "/main.css", keeping the leading slash, so the file lands at the same
            // combined path.
            if (uiResource.getName().contains("/")) {
                String nameDirectory = uiResource.getName().substring(0, uiResource.getName().lastIndexOf("/"));
                destinationPath = destinationPath + nameDirectory;

                String nameresource = uiResource.getName().substring(uiResource.getName().lastIndexOf("/"));
                resource.setNombre(nameresource);
            }
            // Checked again with the name returned by the service, since that name is the one used
            // for the file when the original name had no slash.
            if (resource != null && resource.getNombre() != null
                    && !isInsideDirectory(baseDirectory, new File(destinationPath + resource.getNombre()))) {
                throw new IOException("Ruta de recurso no válida: " + resource.getNombre());
            }
            // The file is written before the row is inserted, so a failed write throws and leaves
            // no row behind.
            saveResourceToFile(destinationPath, resource);
            saveResourceToDB(resourceRow);
            AMPLogManager.info(String.format("Recursos - Descarga de recurso OK - Id: %d Nombre: %s", uiResource.getId(), uiResource.getName()));
        }
    }

    /**
     * For rows of the given type whose path starts with destinationPath, including subdirectories,
     * any row whose id is absent from resources is removed. When another row shares the same path,
     * the file is kept and only this row is deleted. resources must not be null.
     */
    public static void deleteResources(ResourceType type, String destinationPath, ArrayList<UIResource> resources) {
        ArrayList<ResourceRow> resourceRows = getResourcesList(type);
        for (ResourceRow resourceRow : resourceRows) {
            if (resourceRow.getPath().startsWith(destinationPath)) {
                boolean isResourceValid = true;
                for (UIResource uiResource : resources) {
                    if (uiResource.getId() == resourceRow.getId()) {
                        isResourceValid = false;
                        break;
                    }
                }
                if (isResourceValid) {
                    if (!isResourceDuplicated(resourceRow)) {
                        FilesUtil.deleteFile(resourceRow.getPath());
                        if (type == ResourceType.AMPlus) {
                            // The directory of the deleted file, and then its emptied parents, are
                            // removed for AMPlus resources only.
                            String directory = new File(resourceRow.getPath()).getParent() + "/";
                            deleteEmptyDirectories(directory);
                        }
                    }
                    // The row is removed whether or not the file itself was deleted.
                    deleteResourceFromDb(resourceRow);
                    AMPLogManager.info(String.format("Recursos - Borrado de recurso - Id: %d Ruta: %s", resourceRow.getId(), resourceRow.getPath()));
                }
            }
        }
    }

    /**
     * Returns null for null or empty input. It returns an empty list when no paths.xml is listed
     * or that file has no entries. For each input resource, every Android entry with the same
     * resourceName adds a new UIResource with the same id and update flag but a real path. Inputs
     * with no match are dropped.
     */
    public static ArrayList<UIResource> getRealPlatformResources(ArrayList<UIResource> resources) throws TokenException, IOException, SoapException {
        ArrayList<UIResource> realResources = null;
        if (resources != null && resources.size() > 0) {
            realResources = new ArrayList<UIResource>();
            Resource resourceFile = getPathsResource(resources);
            if (resourceFile != null) {
                ResourceFilesGroup resourceFilesGroup = getResourceFilesGroup(resourceFile);
                if (resourceFilesGroup != null && resourceFilesGroup.getResourceFiles() != null && resourceFilesGroup.getResourceFiles().size() > 0) {
                    for (UIResource uiResource : resources) {
                        for (ResourceFile resourceFileAux : resourceFilesGroup.getResourceFiles()) {
                            if (resourceFileAux.getPlatforms().contains("Android")) {
                                if (resourceFileAux.getResourceName().equals(uiResource.getName())) {
                                    // Directory and real name are joined with no separator added,
                                    // e.g. "js/" plus "app.js" gives "js/app.js".
                                    String realPath = resourceFileAux.getDirectory() + resourceFileAux.getRealName();
                                    UIResource resourceAux = new UIResource(uiResource.getId(), realPath, uiResource.isUpdate());
                                    realResources.add(resourceAux);
                                }
                            }
                        }
                    }
                }
            }
        }
        return realResources;
    }

    /**
     * Returns null for null or empty input and keeps only entries named exactly language.xml,
     * placing each under its language id; language id 3 gives "3/language.xml".
     */
    public static ArrayList<UIResource> getLanguageResources(ArrayList<UILanguageResource> resourceFiles) {
        ArrayList<UIResource> languageResources = null;
        if (resourceFiles != null && resourceFiles.size() > 0) {
            languageResources = new ArrayList<UIResource>();
            for (UILanguageResource resourceFile : resourceFiles) {
                if (resourceFile.getName().equals("language.xml")) {
                    String path = String.valueOf(resourceFile.getLanguageId()) + "/" + resourceFile.getName();
                    UIResource resourceAux = new UIResource(resourceFile.getId(), path, resourceFile.isUpdate());
                    languageResources.add(resourceAux);
                }
            }

        }
        return languageResources;
    }

    /**
     * If createDirectory reports failure, nothing is written and no exception is raised, so the
     * caller still inserts the database row.
     */
    private static void saveResourceToFile(String directory, Resource data) throws IOException {

        if (FilesUtil.createDirectory(directory, false, true)) {
            if (data != null && data.getFichero() != null) {
                Log.d("Recurso", data.getNombre());
                InputStream inputStream = Base64Util.base64ToStream(data.getFichero());
                // Only pages whose MIME type is exactly text/html are rewritten; all other content
                // is saved as decoded.
                if (data.getMime().equals(MIME_HTML)) {
                    inputStream = insertScriptDependencies(inputStream);
                }
                FilesUtil.saveFile(directory + data.getNombre(), inputStream);
                inputStream.close();
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links. The trailing separator
     * keeps "/a/app" from matching "/a/app2/x", and it means the directory itself does not count
     * as inside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Reads the whole page into memory. Before the first closing body tag it inserts the require
     * script and then the cordova script, each only when its file name is not already present.
     * After the require insertion, index moves past it so cordova lands after require:
     * "<body>x</body>" becomes x, require, cordova, then the closing tag.
     */
    private static InputStream insertScriptDependencies(InputStream inputStream) throws IOException {
        String htmlContent = IOUtil.streamToString(inputStream);
        StringBuffer stringBuffer = new StringBuffer(htmlContent);
        String tag = "</body>";
        int index = stringBuffer.indexOf(tag);
        // A tag at position 0 is treated the same as no tag.
        if (index > 0) {
            inputStream.close();

            if (stringBuffer.indexOf("require-min.js") == -1) {
                stringBuffer = stringBuffer.insert(index, SCRIPT_REQUIRE);
                index += SCRIPT_REQUIRE.length();
            }

            if (stringBuffer.indexOf("cordova.js") == -1) {
                stringBuffer = stringBuffer.insert(index, SCRIPT_CORDOVA);
            }

            // The rewritten text is encoded with the platform default charset.
            return new ByteArrayInputStream(stringBuffer.toString().getBytes());

        } else {
            // Without a closing body tag, the original stream is reset and returned instead of a
            // rewritten copy.
            inputStream.reset();
            return inputStream;
        }
    }

    /**
     * Never returns null, so callers can iterate without checking.
     */
    private static ArrayList<ResourceRow> getResourcesList(ResourceType type) {
        ArrayList<ResourceRow> resources = Global.getDatabaseManager().getResourcesList(type.name());
        if (resources == null) {
            resources = new ArrayList<ResourceRow>();
        }
        return resources;
    }

    private static void deleteResourceFromDb(ResourceRow resourceRow) {
        Global.getDatabaseManager().deleteResourceByPath(resourceRow.getPath());
    }

    private static void saveResourceToDB(ResourceRow resourceRow) {
        Global.getDatabaseManager().insertResource(resourceRow);
    }

    /**
     * When the database reports the path as duplicated, deleteResources keeps the file and removes
     * only the row.
     */
    private static boolean isResourceDuplicated(ResourceRow resourceRow) {
        return Global.getDatabaseManager().isResourceDuplicated(resourceRow.getPath());
    }

    /**
     * Returns the first resource named paths.xml after fetching it from the service, or null if
     * none is listed. Fetch errors are printed and rethrown unchanged to the caller.
     */
    private static Resource getPathsResource(ArrayList<UIResource> resources) throws TokenException, IOException, SoapException {
        Resource resourceFileDownloaded = null;
        if (resources != null) {
            for (UIResource uiResource : resources) {
                if (uiResource.getName().equals(ResourcesManager.PATHS_FILENAME)) {
                    try {
                        resourceFileDownloaded = ServiceManager.getResource(new Resource("", Identifier.Long(uiResource.getId()), "", ""));
                        break;
                    } catch (TokenException e) {
                        e.printStackTrace();
                        throw e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    } catch (SoapException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }
        return resourceFileDownloaded;
    }

    /**
     * Decodes the Base64 content, parses it as XML and fills a ResourceFilesGroup from the parsed
     * property list. Returns null when the resource or its content is null, or when closing or
     * deserializing throws; that error is logged as a warning.
     */
    private static ResourceFilesGroup getResourceFilesGroup(Resource resource) {
        ResourceFilesGroup resourceFilesGroup = null;
        if (resource != null && resource.getFichero() != null) {
            InputStream inputStream = Base64Util.base64ToStream(resource.getFichero());
            ResourceFilesGroup resourceFiles = new ResourceFilesGroup();
            Serializer serializer = new Serializer();
            serializer.fromXML(inputStream);
            try {
                inputStream.close();
                resourceFiles.deserialize(serializer.getPropertyList());
                resourceFilesGroup = resourceFiles;
            } catch (IOException e) {
                AMPLogManager.warn(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return resourceFilesGroup;
    }

    /**
     * Deletes the directory when it is empty or holds only a .nomedia file, which is removed
     * first. It then repeats on the parent, stopping at the first directory that still has other
     * content or is not a directory.
     */
    private static void deleteEmptyDirectories(String directory) {
        File dir = new File(directory);
        boolean doDelete = false;
        if (dir.isDirectory()) {
            String[] files = dir.list();
            int numFiles = files.length;
            doDelete = numFiles == 0;
            // If deleting .nomedia fails, doDelete is false and the directory is kept.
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
     * Constant names are stored in and queried from the database as strings, so renaming one stops
     * it matching existing rows.
     */
    public enum ResourceType {
        AMPlus,
        Client,
        Layout,
        Application,
        Language
    }
}
