/*
 * Runs application startup in two stages. initialize(context) reads the configuration file through
 * AppSettingsManager and validates it. It then copies the values into static state held by Global,
 * Path, PushManager, LanguageManager and both Configuration classes. If that succeeds, it loads
 * preferences, the database and language resources. run(activity) applies version changes, copies
 * asset files, downloads initial resources and then opens AmplusActivity. The mSettingsLoaded flag
 * decides whether anything after loadSettings runs. loadSettings must set the app directory before
 * initDB creates it.
 */
package com.obrovio.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.AssetFilesManager;
import com.obrovio.core.managers.InitDownloadManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.VersionManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.NotificationHelper;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.Configuration;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Init
{
    /**
     * Replaced on every showAlertDialog call. The no-argument Handler constructor binds to the
     * calling thread's Looper, so that thread must have one.
     */
    static Handler mHandler;

    /**
     * Becomes true only when loading, validation and every setter have finished without throwing.
     * initialize reads it to decide whether to continue with preferences, the database and
     * resources.
     */
    private static boolean mSettingsLoaded;

    /**
     * Carga los ajustes de la aplicacion establecidos en el fichero de 
     * configuracion.
     * 
     * @param context Contexto de la aplicacion.
     */
    public static void loadSettings(Context context)
    {
        // Reset first so that a failed reload cannot leave a true value from an earlier successful
        // call.
        mSettingsLoaded = false;

        try 
        {
            AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(context);
            AppSettings settings = appSettingsManager.load();
            // Global._Context is set before validation, so it is assigned even when checkSettings
            // rejects the settings.
            setContext(context);

            try 
            {
                // A validation failure shows the exception's own message and returns before any
                // other setting is applied.
                checkSettings(settings);
            }
            catch (Exception ex) 
            {
                AMPLogManager.error(ex.getMessage());
                showAlertDialog(context, "Error de configuración", ex.getMessage(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // The dismiss listener only closes the screen when the context is an
                        // Activity. With an application context, dismissing the dialog does
                        // nothing more.
                        if (context instanceof Activity)
                        {
                            ((Activity)context).finish();
                        }
                    }
                });
                // Returning here bypasses the outer catch, so mSettingsLoaded stays false and no
                // second dialog is shown.
                return;
            }
            
            // Path.setAppDir must run before initDB, which creates the directory returned by
            // Path.getAppDir().
            setRootDirectoryName(context, settings.getDirectoryName(), settings.isInDataDir());
            setDbEncrypted(settings.isDbEncrypted());
            setOrientation(settings.getOrientation());
            setAppCode(settings.getAppCode());
            setPushSenderId(settings.getPushSenderId());
            setNonDeleteEntities(settings.getNonDeleteEntities());
            setDefaultClient(settings.getDefaultClient());
            setUseDatetimeOffset(settings.isUseDatetimeOffset());
            setUseDatetimeOffsetGet(settings.isUseDatetimeOffsetGet());
            setUiVersion(settings.getUiVersion());
            setDefaultLanguageId(settings.getDefaultLanguageId());
            setWithAntiFilter(settings.isWithAntiFilter());

            // The device id goes into Global and also into Crashlytics as a custom key; see
            // setDeviceId.
            String deviceId = DeviceUtil.getDeviceID(context);
            setDeviceId(deviceId);

            setConnectionParams(settings.getConnectionParams());

            // Reached only if no call above threw.
            mSettingsLoaded = true;
        }
        catch (Exception ex) 
        {
            // Catches failures from loading the settings and from any setter after validation,
            // logging the full stack trace.
            AMPLogManager.error(Global.getStackTraceLog("Ocurrió un error al leer el fichero de configuración inicial", ex));
            showAlertDialog(context, "Error de configuración", "Ocurrió un error al leer el fichero de configuración inicial", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (context instanceof Activity)
                    {
                        ((Activity)context).finish();
                    }
                }
            });
        }
    }

    /**
     * Carga la configuracion del cliente y los idiomas, y configura el
     * idioma de la aplicacion.
     * 
     * @param context El contexto de la aplicacion.
     * @throws IOException 
     */
    public static void loadResources(Context context) throws IOException
    {
        // Configuration and the language list are loaded before checkLanguage and configureLocale,
        // which come last.
        Global.loadConfig(context);
        Global.loadLanguages();
        Global.checkLanguage(context);
        Global.configureLocale(context);
    }

    /**
     * Ejecuta acciones anteriores a la carga de la actividad principal de la
     * aplicacion.
     * 
     * @param activity La actividad raiz de la aplicacion.
     */
    public static void run(Activity activity)
    {
        // Version handling uses the application context. Asset copying gets the activity itself
        // because its callback starts a new activity and finishes this one.
        configureVersion(activity.getApplicationContext());
        copyAssetFiles(activity);
    }

    /**
     * Inicializa la aplicacion: si se tienen los permisos necesarios carga
     * ajustes, preferencias, base de datos y recursos; despues crea los
     * canales de notificacion.
     * 
     * @param context El contexto de la aplicacion.
     */
    public static void initialize(Context context)
    {        
        // Without the required permissions, settings, preferences, the database and resources are
        // all skipped. The log line and notification channels below still run.
        if (hasPermissions(context))
        {
            loadSettings(context);
            if (mSettingsLoaded)
            {
                loadPreferences(context);
                initDB(context);
                ApplicationStateManager.init(context);
                try 
                {
                    // An IOException is only logged. Initialization is not rolled back and
                    // mSettingsLoaded stays true.
                    loadResources(context);
                }
                catch (IOException ex) 
                {
                    AMPLogManager.error(ex.getMessage());
                }
            }
        }

        AMPLogManager.info("Inicialización del proceso");

        // The channels are created on every call, whatever happened with permissions or settings.
        NotificationHelper.createMessagingNotificationChannel(context);
        NotificationHelper.createTrackingNotificationChannel(context);
        NotificationHelper.createRecordingNotificationChannel(context);
        NotificationHelper.createSyncNotificationChannel(context);
    }

    private static boolean hasPermissions(Context context)
    {
        boolean hasPermissions = true;

        // READ_PHONE_STATE is required only below Android 10 (Q). On Q and later this method
        // always returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            hasPermissions &= PermissionHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        }

        return hasPermissions;
    }

    private static void checkSettings(AppSettings settings) throws Exception
    {      
        // Every check throws a plain Exception whose message is shown to the user. Orientation
        // must lie within -1 to 14 inclusive, so 15 or -2 is rejected. The string fields must be
        // neither null nor empty.
        if (settings.getDirectoryName() == null || settings.getDirectoryName().length() == 0) throw new Exception("El parámetro directoryName no puede estar vacío.");

        if (settings.getOrientation() < -1 || settings.getOrientation() > 14) throw new Exception("El parámetro orientation ha de tener un valor entre -1 y 14");

        if (settings.getAppCode() == null || settings.getAppCode().length() == 0) throw new Exception("El parámetro appCode no puede estar vacío.");

        if (settings.getPushSenderId() == null || settings.getPushSenderId().length() == 0) throw new Exception("El parámetro pushSenderId no puede estar vacío.");
    }

    private static void showAlertDialog(Context context, final String title, final String message, final DialogInterface.OnDismissListener dismissListener)
    {
        // The dialog is posted rather than shown directly, so it appears after the current work on
        // this thread's Looper finishes.
        mHandler = new Handler();
        mHandler.post(new Runnable() 
        {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = UIHelper.createDialog(context);

                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setOnDismissListener(dismissListener);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    private static void initDB(Context context)
    {
        // The native library is loaded before database initialization. A missing library raises
        // UnsatisfiedLinkError, which is an Error, so the catch blocks in this class do not handle
        // it.
        System.loadLibrary("sqliteX");

        //Crea el directorio de la aplicacion
        FilesUtil.createDirectory(Path.getAppDir(), false);

        // The directory is created before the database manager initializes.
        Global.getDatabaseManager().initDB(context);
    }

    private static void configureVersion(Context context)
    {
        VersionManager.loadVersionCodes(context);

        VersionManager.makeChanges(context);

        // On the first run, database changes are skipped and the flag is cleared. Later runs apply
        // them after makeChanges.
        if (!Global.FIRST_RUN)
        {
            VersionManager.makeDatabaseChanges(context);
        }
        else
        {
            Global.FIRST_RUN = false;
        }
    }

    private static void copyAssetFiles(final Activity activity)
    {
        // The resource download starts only after the asset manager reports that its
        // initialization is complete.
        AssetFilesManager.getInstance(activity).init(new AssetFilesManager.OnInitListener() {
            @Override
            public void onInit()
            {
                // Recursos de plataforma, idiomas y cliente antes del login; se sigue aunque falle la descarga
                InitDownloadManager downloadManager = InitDownloadManager.getInstance(activity);
                downloadManager.setOnDownloadCallback(new InitDownloadManager.OnDownloadCallback() {
                    @Override
                    public void onSuccess()
                    {
                        // Finishing the launching activity after starting AmplusActivity removes
                        // it from the back stack.
                        Intent intent = new Intent(activity, AmplusActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        AMPLogManager.error(Global.getStackTraceLog("Error al descargar los recursos", e));
                        onSuccess();
                    }
                });
                // The callback is registered before download() is called, so both outcomes reach
                // it.
                downloadManager.download();
            }
        });
    }

    private static void setContext(Context context)
    {
        Global._Context = context;
    }

    private static void setRootDirectoryName(Context context, String directoryName, boolean isInDataDir)
    {
        Path.setAppDir(context, directoryName, isInDataDir);
    }

    private static void setDbEncrypted(boolean isDbEncrypted)
    {
        Global.DB_ENCRYPTED = isDbEncrypted;
    }

    private static void setPushNotificationEnabled(boolean pushNotificationEnabled)
    {
        Global.PUSH_NOTIFICATION_ENABLED = pushNotificationEnabled;
    }

    private static void setOrientation(int orientation)
    {
        Global.ORIENTATION = orientation;
    }

    private static void setAppCode(String appCode)
    {
        Global.APP_CODE = appCode;
    }

    private static void setNonDeleteEntities(String[] entities)
    {
        // A null array becomes an empty one, so readers of Global._StaticEntities can iterate
        // without a null check.
        Global._StaticEntities = (entities != null ? entities : new String[0]);
    }

    private static void setPushSenderId(String pushSenderId)
    {
        PushManager.SENDER_ID = pushSenderId;
    }

    private static void setDefaultClient(String defaultClient)
    {
        Global._DefaultClient = defaultClient;
    }

    private static void setUseDatetimeOffset(boolean useDatetimeOffset)
    {
        Configuration.setUseDatetimeOffset(useDatetimeOffset);
    }

    private static void setUseDatetimeOffsetGet(boolean useDatetimeOffsetGet)
    {
        Configuration.setUseDatetimeOffsetGet(useDatetimeOffsetGet);
    }

    private static void setWithAntiFilter(boolean withAntiFilter)
    {
        Global._WithAntiFilter = withAntiFilter;
    }

    private static void setDeviceId(String deviceId)
    {
        Global._DeviceId = deviceId;

        try 
        {
            // If Crashlytics fails, only a warning is logged. Global._DeviceId has already been
            // set by then.
            Crashlytics.setCustomKey("DeviceId", deviceId);
        }
        catch (Exception ex) 
        {
            AMPLogManager.warn("Crashlytics - setDeviceId: " + ex.getMessage());
        }
    }

    private static void setUiVersion(int uiVersion)
    {
        // Only 1 and 2 are accepted; any other value becomes 2. For example, 0 becomes 2 and 3
        // becomes 2.
        if (uiVersion < 1 || uiVersion > 2) uiVersion = 2;

        Global.setUiVersion(uiVersion);
    }

    private static void setDefaultLanguageId(long defaultLanguageId)
    {
        LanguageManager.DEFAULT_LANGUAGE_ID = defaultLanguageId;
    }

    private static void setConnectionParams(AppSettings.ConnectionParams connectionParams)
    {
        // When the settings have no connection block, the webservice Configuration keeps its
        // existing timeouts and certificate setting.
        if (connectionParams != null)
        {
            com.obrovio.webservice.Configuration.setConnectionTimeout(connectionParams.getConnectionTimeout());
            com.obrovio.webservice.Configuration.setReadTimeout(connectionParams.getReadTimeout());
            com.obrovio.webservice.Configuration.setTrustAllCerts(connectionParams.isTrustAllCerts());
        }
    }

    private static void moveAppDir(Context context)
    {
        File origin;

        // The source depends on isInDataDir. When it is true, the source is the Data folder under
        // the app directory name on external storage. Otherwise it is the Data folder under the
        // app's external files directory.
        if (AppSettingsManager.getInstance(context).getSettings().isInDataDir())
        {
            origin = new File(FilesUtil.getExternalPath(), Path.getAppDirName() + "/Data");
        }
        else
        {
            origin = new File(context.getExternalFilesDir(null), "Data");
        }

        if (origin.exists())
        {
            try 
            {
                // The existing destination is deleted first, so the moved directory replaces it
                // instead of being merged into it.
                File destination = new File(Path.getDataDir());

                //Borramos el destino si existe
                FilesUtil.deleteDirectory(destination);

                FileUtils.moveDirectory(origin, destination);

                // File.delete removes a directory only when it is empty, so the parent is left in
                // place if anything else remains in it.
                origin.getParentFile().delete();

                AMPLogManager.info(String.format("Cambio de directorio - Origen: %s Destino: %s", origin.getPath(), destination.getPath()));
            }
            catch (Exception ex) 
            {
                // Any failure in deleting or moving is only logged. The origin may have been
                // partly moved by then.
                AMPLogManager.error("Cambio de directorio - Error: " + ex.getMessage());
            }
        }
    }

    private static void loadPreferences(Context context)
    {
        // "1.0" is used when the backofficeVersion preference has never been stored.
        Global.BACKOFFICE_VERSION = PreferencesManager.getStringPreference(context, "backofficeVersion", "1.0");
    }
}
