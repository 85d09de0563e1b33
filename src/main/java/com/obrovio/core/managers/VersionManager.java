/*
 * Runs upgrade work at start-up, driven by the app and core version codes saved in preferences.
 * loadVersionCodes has to run before makeChanges, because makeChanges writes the new codes while
 * its migration checks still need the old ones, which stay in the static fields. On a first run it
 * records the current codes and recreates the app directory; otherwise it runs each step gated on
 * the previous core version. Several steps reload the bundled config.xml asset and copy selected
 * parts into Global._Config before saving it.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.os.Handler;

import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.NotificationHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;

import java.io.IOException;
import java.io.InputStream;

public class VersionManager
{
    /**
     * These are the preference keys under which the installed versions and the first-run flag are
     * kept.
     */
    static final String APP_VERSION_NAME = "appVersion";
    static final String CORE_VERSION_CODE = "coreVersionCode";
    static final String APP_VERSION_CODE = "appVersionCode";
    static final String FIRST_RUN_PREFERENCE = "firstrun";
    //Toda vez que se agreguen cambios en el Core, se debe incrementar esta variable
    static final int    CURRENT_CORE_VERSION_CODE = 100;
    /**
     * These are read once by loadVersionCodes and are not updated when new codes are written, so
     * later checks keep comparing against what was installed before.
     */
    static int mPreviousCoreVersion;
    static int mPreviousAppVersion;
    /**
     * Set by showProgressDialog and cleared by the task that dismissProgressDialog posts.
     */
    static Handler mHandler;

    public static void loadVersionCodes(Context context)
    {
        // A missing key reads as 0, so an install that never stored a code is treated as older
        // than every gated step.
        mPreviousAppVersion = getInstalledAppVersion(context);
        mPreviousCoreVersion = getInstalledCoreVersion(context);
    }

    public static void makeChanges(Context context)
    {
        // The flag defaults to true when absent and is set to false in makeFirstRunOperations, so
        // later calls take the else branch.
        if (checkIfFirstRun(context))
        {
            AMPLogManager.info("Primera ejecución");
            makeFirstRunOperations(context);
        }
        else
        {
            // The stored codes are updated first; the checks below still see the old value through
            // mPreviousCoreVersion.
            checkCoreUpdate(context, mPreviousCoreVersion);
            checkAppUpdate(context, mPreviousAppVersion);

            // Steps using "<" run for every older version, and steps using "==" only for that
            // exact one. A previous version of 84 runs the channel cleanup and updateUrlConfigList
            // but not addAskForVehicleParam, while 50 runs the steps for below 51, 67, 84 and 100.
            if (mPreviousCoreVersion < 47) {PreferencesManager.removePreference(context, "sendEntityNames");}
            if (mPreviousCoreVersion < 51){addUrlConfigList(context);}
            if (mPreviousCoreVersion < 67){removeRootDirectoryPreference(context);}
            if (mPreviousCoreVersion < 84) {addAskForVehicleParam(context);}
            if (mPreviousCoreVersion == 84) {deleteOldMessagingNotificationChannel(context);}
            if (mPreviousCoreVersion == 92) {PushManager.removeToken(context);}
            if (mPreviousCoreVersion < 100) {updateUrlConfigList(context);}
        }
    }

    public static void makeDatabaseChanges(Context context)
    {
        // A value of 0 may mean loadVersionCodes has not been called yet, so the codes are read
        // here; a stored 0 stays 0.
        if (mPreviousCoreVersion == 0) {loadVersionCodes(context);}
        // Versions below 47 lose two internal tables and the last synchro date for RESOURCE, and
        // then initDB runs after the drops; failures there are printed, not thrown.
        if (mPreviousCoreVersion < 47)
        {
            DatabaseManager dbm;

            dbm = Global.getDatabaseManager();

            dbm.dropTable("_Resources_List");
            dbm.dropTable("_Application_State");

            dbm.deleteLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE);

            // The three field-service tables are dropped only when upgrading from 33 or 34.
            if (mPreviousCoreVersion == 33 || mPreviousCoreVersion == 34)
            {
                dbm.dropTable("_FieldServicesTemplates");
                dbm.dropTable("_FieldServicesTasks");
                dbm.dropTable("_FieldServicesAttachments");
            }

            try {dbm.initDB(context);}
            catch (Exception e) {e.printStackTrace();}
        }

        // This is checked after the block above, so a version below 47 gets both changes.
        if (mPreviousCoreVersion < 79) {addOperationIdColumn();}
    }

    private static void checkAppUpdate(Context context, int previousAppVersion)
    {
        int currentAppVersionCode = Global.getAppVersionCode(context);
        // Only a higher current code is stored and sets Global.UPDATED; an equal or lower one
        // leaves everything as it is.
        if (previousAppVersion < currentAppVersionCode)
        {
            PreferencesManager.putIntPreference(context, APP_VERSION_CODE, currentAppVersionCode);
            Global.UPDATED = true;
            AMPLogManager.info("Actualización de la aplicación");
        }
    }

    private static void checkCoreUpdate(Context context, int previousCoreVersion)
    {
        // Writing only when the stored code is older means a higher stored code is never lowered.
        if (previousCoreVersion < CURRENT_CORE_VERSION_CODE)
        {
            PreferencesManager.putIntPreference(context, CORE_VERSION_CODE, CURRENT_CORE_VERSION_CODE);
        }
    }

    private static int getInstalledCoreVersion(Context context)
    {
        return PreferencesManager.getIntPreference(context, CORE_VERSION_CODE, 0);
    }

    private static int getInstalledAppVersion(Context context)
    {
        return PreferencesManager.getIntPreference(context, APP_VERSION_CODE, 0);
    }

    private static boolean checkIfFirstRun(Context context)
    {
        return PreferencesManager.getBooleanPreference(context, FIRST_RUN_PREFERENCE, true);
    }

    private static void makeFirstRunOperations(Context context)
    {
        // The flag is cleared first; then both version codes are stored, and the app directory is
        // deleted and created again along with the data directory.
        PreferencesManager.putBooleanPreference(context, FIRST_RUN_PREFERENCE, false);
        
        int currentAppVersion = Global.getAppVersionCode(context);
        PreferencesManager.putIntPreference(context, CORE_VERSION_CODE, CURRENT_CORE_VERSION_CODE);
        PreferencesManager.putIntPreference(context, APP_VERSION_CODE, currentAppVersion);
        FilesUtil.deleteDirectory(Path.getAppDir());
        FilesUtil.createDirectory(Path.getAppDir(), false);
        FilesUtil.createDirectory(Path.getDataDir(), true);
        Global.FIRST_RUN = true;
    }

    /**
     * Only the URL list is taken from the bundled config, and other stored settings are kept; if
     * the asset cannot be opened, the error is logged and nothing is saved.
     */
    private static void addUrlConfigList(Context context)
    {
        try
        {
            // Se pisa el configuration
            InputStream is = context.getResources().getAssets().open("config.xml");
            Configuration newConfig = new Configuration();
            newConfig.loadData(is);
            Global._Config.setUrls(newConfig.getUrls());
            Global.saveConfig(context);
        }
        catch(IOException e)            // Caso de no poder abrir el asset/config.xml...
        {
            AMPLogManager.error("[addUrlConfigList] " + e.getMessage());
        }
    }

    /**
     * Drops the stored root directory name preference, run for previous versions below 67.
     */
    public static void removeRootDirectoryPreference(Context context)
    {
        String sharedprefName = "rootDirectoryName";
        PreferencesManager.removePreference(context, sharedprefName);
    }

    private static void addOperationIdColumn()
    {
        // Adds a TEXT column named $operation_id to entities, run for previous versions below 79.
        ColumnDefinition operationIdColumn = new ColumnDefinition(
                "$operation_id",
                ColumnDefinition.ColumnType.TEXT, "", false, false,
                false, false, 0);

        EntityManager.addNewEntityColumns(new ColumnDefinition[]{operationIdColumn});
    }

    /**
     * Copies only the askForVehicle setting from the bundled config, logging the error and
     * skipping the save if the asset fails to open.
     */
    private static void addAskForVehicleParam(Context context)
    {
        try
        {
            // Se pisa el configuration
            InputStream is = context.getResources().getAssets().open("config.xml");
            Configuration newConfig = new Configuration();
            newConfig.loadData(is);
            Global._Config.setAskForVehicle(newConfig.isAskForVehicle());
            Global.saveConfig(context);
        }
        catch (IOException e)            // Caso de no poder abrir el  asset/config.xml...
        {
            AMPLogManager.error("[addAskForVehicleParam] " + e.getMessage());
        }
    }

    private static void deleteOldMessagingNotificationChannel(Context context)
    {
        NotificationHelper.deleteOldMessagingNotificationChannel(context);
    }

// region URL Asignado

    private static void updateUrlConfigList(Context context)
    {
        // Finds the name of the URL in use by comparing addresses without regard to case, replaces
        // the list, and then points services at the entry with that name. If the current address
        // matches an entry named X whose address differs in the new list, the services URL becomes
        // the new address; if no name was found, or the name is missing from the new list, the URL
        // stays.
        try
        {
            String currentUrlName = "";
            String currentUrl = Global._Config.getURLServices().toLowerCase();

            for (UrlConfig cfg : Global._Config.getUrls())
            {
                if (cfg.getUrl().toLowerCase().equals(currentUrl))
                {
                    currentUrlName = cfg.getName();
                    break;
                }
            }

            // Se actualiza la lista de URLs disponibles.
            InputStream is = context.getResources().getAssets().open("config.xml");
            Configuration newConfig = new Configuration();
            newConfig.loadData(is);
            Global._Config.setUrls(newConfig.getUrls());

            // Se actualiza la URL asignada siempre que se lea del XML el nombre
            // de la URL asignada anteriormente.
            if(currentUrlName.length()>0)
            {
                for (UrlConfig cfg : newConfig.getUrls())
                {
                    if(cfg.getName().equals(currentUrlName))
                    {
                        Global._Config.setURLSevices(cfg.getUrl());
                        break;
                    }
                }
            }

            Global.saveConfig(context);
        }
        catch (IOException e)   // Caso de no poder abrir el asset/config.xml...
        {
            AMPLogManager.error("[updateUrlConfigList] " + e.getMessage());
        }
    }

// endregion

    private static void showProgressDialog(final Context context, final String title, final String message)
    {
        // new Handler() binds to the looper of the calling thread, so the dialog is shown on that
        // thread.
        mHandler = new Handler();
        mHandler.post(new Runnable()
        {
            public void run()
            {
                UIHelper.showProgressDialog(context, title, message);
            }
        });
    }

    private static void dismissProgressDialog()
    {
        // Relies on the mHandler created by showProgressDialog; it is cleared inside the posted
        // task, after the dialog is dismissed.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                UIHelper.dismissProgressDialog();
                mHandler = null;
            }
        });
    }
}
