/*
 * Reads and writes application version records on disk, where each record is filled in place by
 * FilesManager from an XML file. There are three stores: a shared list file in the client
 * directory, one file per application id, and a JSON alias-to-id dictionary in the app's internal
 * files directory. getAppIdByAlias searches the on-disk list first and falls back to the
 * dictionary, which only saveAppAlias fills. Read failures are logged and turned into null, and
 * write failures are logged and swallowed.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.responses.AppVersionListResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Needed because JsonHelper.fromJson with HashMap.class yields a raw HashMap that is assigned to
 * HashMap<String, String>.
 */
@SuppressWarnings("unchecked")
public class ApplicationManager {

    /**
     * Returns null when the list file cannot be read, and callers such as getAppIdByAlias must
     * check for that.
     */
    public static ArrayList<ApplicationVersion> getApplicationsListFromDisk() {
        String path = Global.getClientDir();
        ArrayList<ApplicationVersion> applicationVersions = null;
        String fileName = "apps.xml";
        AppVersionListResponse response;
        try {
            response = new AppVersionListResponse();
            FilesManager.loadObjectFromFile(path + fileName, response);
            applicationVersions = response.getAppVersions();
        } catch (IOException ioExp) {
            AMPLogManager.warn(ioExp.getLocalizedMessage());
            ioExp.printStackTrace();
        }
        return applicationVersions;
    }

    /**
     * An IOException is only logged, so the caller cannot tell whether the file was written.
     */
    public static void saveAppTodisk(ApplicationVersion app) {
        String path = getApplicationPath(app.getIdApplication().getString());
        try {
            FilesManager.saveObjectToFile(path, app);
        } catch (IOException ioExp) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado de aplicación en disco", ioExp));
            ioExp.printStackTrace();
        }
    }

    public static ApplicationVersion loadAppFromDisk(String appId) {
        String appPath = getApplicationPath(appId);
        ApplicationVersion app = null;
        try {
            app = new ApplicationVersion();
            FilesManager.loadObjectFromFile(appPath, app);
        } catch (IOException ioExp) {
            // Resets the partly filled object so that a failed load returns null instead of an
            // incomplete record.
            app = null;
            AMPLogManager.warn(ioExp.getLocalizedMessage());
            ioExp.printStackTrace();
        }
        return app;
    }

    public static ApplicationVersion loadAppFromDisk(long appId) {
        // The id becomes its decimal string, so 42 reads the same file as "42".
        return loadAppFromDisk(String.valueOf(appId));
    }

    /**
     * Returns the first match in the disk list, then the dictionary entry, and otherwise -1. A
     * dictionary value that is not numeric makes Long.parseLong throw.
     */
    public static long getAppIdByAlias(Context context, String alias) {
        // Carga los apps del disco y busca por alias
        ArrayList<ApplicationVersion> apps = getApplicationsListFromDisk();
        if (apps != null) {
            for (ApplicationVersion app : apps) {
                // Aliases are compared case-sensitively, and apps without an alias are skipped;
                // when two apps share an alias, the earlier one in the list wins.
                if (app.getAlias() != null && app.getAlias().equals(alias)) {
                    return app.getIdApplication().getLong();
                }
            }
        }

        // Carga el diccionario de alias/id de app
        HashMap<String, String> dictionary = loadAppAlias(context);
        if (dictionary != null) {
            if (dictionary.containsKey(alias)) {
                return Long.parseLong(dictionary.get(alias));
            }
        }

        return -1;
    }

    public static void saveAppAlias(Context context, ApplicationVersion app) {
        // Does nothing unless the app has a layout definition with a non-empty alias.
        if (app.getLayout() != null && app.getLayout().getLayouDefinition() != null) {
            String alias = app.getLayout().getLayouDefinition().getAlias();

            if (! TextUtils.isEmpty(alias)) {
                try {
                    File file = new File(context.getFilesDir(), "appalias.json");
                    // The file is created empty so the read below has something to open; the null
                    // check after parsing then starts a fresh map.
                    if (!file.exists()) file.createNewFile();

                    HashMap<String, String> dictionary = JsonHelper.fromJson(FilesUtil.readTextFile(file.getPath()), HashMap.class);
                    if (dictionary == null) dictionary = new HashMap<>();
                    // Overwrites any earlier id for the same alias, so the most recently saved app
                    // owns it.
                    dictionary.put(alias, app.getIdApplication().getString());

                    // Guarda los resultados en almacenamiento interno
                    FilesUtil.saveTextFile(file, JsonHelper.toJson(dictionary));
                } catch (IOException ex) {
                    AMPLogManager.warn(Global.getStackTraceLog("saveAppAlias", ex));
                }
            }
        }
    }

    /**
     * Returns null both when the file is absent and when it cannot be read.
     */
    public static HashMap<String, String> loadAppAlias(Context context) {
        File file = new File(context.getFilesDir(), "appalias.json");
        if (file.exists()) {
            try {
                return JsonHelper.fromJson(FilesUtil.readTextFile(file.getPath()), HashMap.class);
            } catch (IOException ex) {
                AMPLogManager.warn(Global.getStackTraceLog("loadAppAlias", ex));
                return null;
            }
        }
        return null;
    }

    private static String getApplicationPath(String appId) {
        // For appId "42" this is Path.getApplicationDir("42") followed by "42.xml".
        return String.format("%s%s.xml", Path.getApplicationDir(appId), appId);
    }

}
