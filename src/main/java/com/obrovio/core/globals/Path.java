/*
 * Builds every file-system path the app uses from a single configurable root, APP_DIR, plus a few
 * other roots. Most getters append fixed folder names to getDataDir(), which is itself APP_DIR
 * plus "Data/". A later call to setAppDir therefore moves every derived path at once. The database
 * paths come from the Context's private database location instead. Blob, application and gallery
 * paths are built from Global.getClientDir() or the public external path and do not depend on
 * APP_DIR.
 */
package com.obrovio.core.globals;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.obrovio.core.util.FilesUtil;

import java.io.File;

public class Path {

    private static final String DATA_DIR = "Data/";
    private static final String DATABASE_DIR = "Database/";
    private static final String DATABASE_NAME = "OBROVIO.sqlite";
    private static final String LOG_DIR = "log/";
    private static final String LANGUAGE_DIR = "lang/";
    private static final String LIB_DIR = "lib/";
    private static final String SCREENS_DIR = "lib/layout/screens/movil/" ;
    private static final String THUMBNAIL_DIR = "thumbnails/";
    public static final String BLOBS_DIR_NAME = "blobs/";
    public static final String BLOBS_FIELD_SERVICES_DIR_NAME = "fieldservices";
    public static final String TMP_DIR = "tmp/";
    public static final String ADDONS_FILE = "addons.xml";
    public static final String SAVED_STATE_DIR = "savedState/";
    public static final String PROFILE_NAME = "profile.js";
    public static final String LOGIN_FILE = "loginScreen.html";
    public static final String APPLIST_FILE = "appListScreen.html";
    public static final String LANGUAGE_FILE = "language.xml";
    /**
     * Folder name last passed to setAppDir, with its slashes removed; it stays empty until that
     * call.
     */
    private static String APP_DIR_NAME = "";
    /**
     * Evaluated at class load, when APP_DIR_NAME is still empty, so until setAppDir runs the root
     * is just FilesUtil.getExternalPath().
     */
    private static String APP_DIR = FilesUtil.getExternalPath() + APP_DIR_NAME;

    public static String getAppDirName() {
        return APP_DIR_NAME;
    }

    public static String getAppDir() {
        return APP_DIR;
    }

    /**
     * Sets the root that all Data/-based getters use, so it must run before they are called for
     * their results to point at the chosen folder.
     */
    public static void setAppDir(Context context, String dir, boolean onlyAppDir) {
        // Every slash is removed, not only leading or trailing ones: "my/app/" becomes "myapp",
        // which is stored and later returned by getAppDirName.
        dir = dir.replace("/", "");
        APP_DIR_NAME = dir;

        // An empty name or onlyAppDir selects the app-specific external files directory; otherwise
        // the folder is created under the shared external path. Both forms end in "/" so that the
        // plain concat calls in the getters below produce valid paths.
        if (TextUtils.isEmpty(dir) || onlyAppDir)
            APP_DIR = context.getExternalFilesDir(null).getPath().concat("/");
        else
            APP_DIR = FilesUtil.getExternalPath().concat(APP_DIR_NAME.concat("/"));
    }

    public static String getDataDir(){
        return APP_DIR.concat(DATA_DIR);
    }

    /**
     * Uses the app's internal database location from Context.getDatabasePath, which is separate
     * from APP_DIR; getExternalDataBaseDir gives the copy location under APP_DIR.
     */
    public static String getDataBaseDir(Context context) {
        return context.getDatabasePath(DATABASE_NAME).getParent();
    }

    public static String getDataBasePath(Context context) {
        return context.getDatabasePath(DATABASE_NAME).getPath();
    }

    public static String getExternalDataBaseDir() {
        return APP_DIR.concat(DATABASE_DIR);
    }

    public static String getExternalDataBasePath() {
        return getExternalDataBaseDir().concat(DATABASE_NAME);
    }

    public static String getLanguageDir(){
        return getDataDir().concat(LANGUAGE_DIR);
    }

    public static String getScreensDir() {
        return getDataDir().concat(SCREENS_DIR);
    }

    /**
     * Example: client dir "/x/C/" and application "A" give "/x/C/A/blobs/". The client dir is
     * expected to end with a slash, because nothing is inserted before the application name.
     */
    public static String getBlobsDir(String application) {
        return String.format("%s%s/%s", Global.getClientDir(), application, BLOBS_DIR_NAME);
    }

    public static String getTemporaryDir() {
        return getDataDir().concat(TMP_DIR);
    }

    /**
     * Despite the name, this returns the full path of the addons.xml file inside the data
     * directory, not a folder.
     */
    public static String getAddonsDir() {
        return getDataDir().concat(ADDONS_FILE);
    }

    public static String getSavedStateDir() {
        return getDataDir().concat(SAVED_STATE_DIR);
    }

    public static String getProfilePath() {
        return getDataDir().concat(LIB_DIR).concat(PROFILE_NAME);
    }

    public static String getApplicationDir(String applicationName) {
        return Global.getClientDir().concat(applicationName).concat("/");
    }

    public static String getLogDir() { return getDataDir().concat(LOG_DIR); }
    public static String getThumbnailDirByPath(String filePath) {
        File file = new File(filePath);
        return file.getParent() + "/" + THUMBNAIL_DIR;
    }

    /**
     * Example: "/x/y/photo.png" gives "/x/y/thumbnails/photo.png.jpg"; the original extension is
     * kept and ".jpg" is appended.
     */
    public static String getThumbnailPath(String filePath) {
        File file = new File(filePath);
        return file.getParent() + "/" + THUMBNAIL_DIR + file.getName() + ".jpg";
    }

    /**
     * Places "fieldservices" inside the application's blobs folder; unlike getBlobsDir, the result
     * has no trailing slash.
     */
    public static String getBlobsFieldServicesDir(String application) {
        return String.format("%s%s/%s/%s", Global.getClientDir(), application, BLOBS_DIR_NAME, BLOBS_FIELD_SERVICES_DIR_NAME);
    }

    public static String getLibDir() {
        return getDataDir().concat(LIB_DIR);
    }

    /**
     * Always uses the public external path and DCIM, whatever setAppDir chose, and falls back to
     * the package name for the subfolder.
     */
    public static String getGalleryDir(Context context) {
        String appDirName;
        // Si utilizan solo APP_DIR no hay en nombre de la app para
        // crear el directorio en DCIM.
        if (TextUtils.isEmpty(getAppDirName()))
            appDirName = context.getPackageName();
        else appDirName = getAppDirName();

        // Return "<external path>/DCIM/<package/app name>/"
        return String.format("%s/%s/%s/",
                FilesUtil.getExternalPath(),Environment.DIRECTORY_DCIM, appDirName);
    }
}
