/*
 * Writes app log messages to one file per day under Path.getLogDir(), keeps at most seven such
 * files, and uploads selected log files to a server entity. Each public log method queues a task
 * on one shared single-thread executor, so tasks run one at a time in the order they were
 * submitted. Each task first runs checkFile, which re-initialises AMPLogger on today's file and
 * prunes older files when the day changes. sendLogFiles logs in with fixed log credentials and
 * fetches the _DEVICE_LOG_FILES entity. It then stages one row per file in the local database and
 * pushes those rows with SynchroThread, clearing the local table afterwards.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.util.AMPLogger;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.entities.Clause;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.utils.DateTime;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AMPLogManager {
    static final String TAG = "AMPLogManager";
    /**
     * Upper bound on .log files kept; pruning triggers only when there are more than this.
     */
    static final int MAX_FILES_NUMBER = 7;
    /**
     * Name of the entity, used both on the server and as the local table cleared before and after
     * each send.
     */
    static final String LOGS_ENTITY_NAME = "_DEVICE_LOG_FILES";
    static final String LOG_FILE_EXTENSION = ".log";
    /**
     * Path of the log file seen by the last checkFile call; it starts empty, so the first call
     * always triggers pruning.
     */
    static String m_CurrentPath = "";
    /**
     * Having a single worker keeps checkFile and AMPLogger writes from running concurrently and
     * preserves the order of messages.
     */
    private static final ExecutorService LOG_EXECUTOR = Executors.newSingleThreadExecutor();

    /***************************************************************************
     * MÉTODOS PÚBLICOS
     **************************************************************************/

    /**
     * Añade un log de Debug.
     */
    public static void debug(final String message) {
        // The message is written on the executor thread, not the caller's; the caller returns once
        // the task is queued and after the 1 ms sleep below.
        LOG_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.debug(message);
            }
        });
        sleep(1);
    }

    /**
     * Añade un log de Info.
     */
    public static void info(final String message) {
        LOG_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.info(message);
            }
        });
        sleep(1);
    }

    /**
     * Añade un log de Warning.
     */
    public static void warn(final String message) {
        LOG_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.warn(message);
            }
        });
        sleep(1);
    }

    /**
     * Añade un log de Error.
     */
    public static void error(final String message) {
        LOG_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.error(message);
            }
        });
        sleep(1);
    }

    /**
     * Añade un log de Fatal.
     */
    public static void fatal(final String message) {
        LOG_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.fatal(message);
            }
        });
        sleep(1);
    }

    /**
     * Añade un log de Trace.
     */
    public static void trace(final String message) {
        LOG_EXECUTOR.execute(new Runnable() {
            public void run() {
                checkFile();
                AMPLogger.trace(message);
            }
        });
        sleep(1);
    }

    /***************************************************************************
     * MÉTODOS PRIVADOS
     **************************************************************************/

    private synchronized static void checkFile() {
        // The file is named after the current day in dd_MM_yyyy form plus ".log", so a new file
        // starts on each date change.
        SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH);
        String fileName = formatter.format(DateTime.getCurrentDate());
        fileName += LOG_FILE_EXTENSION;
        String logFileDir = Path.getLogDir();
        String logFilePath = logFileDir + fileName;

        // AMPLogger is re-initialised on every message whenever the directory exists or can be
        // created; if creation fails, only a Logcat error is emitted, and the message is still
        // passed to AMPLogger.
        if (FilesUtil.createDirectory(Path.getLogDir(), false))
            AMPLogger.init(logFilePath, true);
        else
            Log.e(TAG, "No se pudo crear el directorio: " + Path.getLogDir());

        // The path differs only on the first call or after a date change, so the directory scan
        // runs once per day and not on every message.
        if (!logFilePath.equals(m_CurrentPath)) {
            deleteLogsIfNecessary();
            m_CurrentPath = logFilePath;
        }
    }

    /**
     * A missing log directory yields null and nothing is deleted.
     */
    private static void deleteLogsIfNecessary() {
        // Comprobar si hay más de 7 ficheros y borrar los más antiguos
        File[] files = getLogFiles();

        if (files != null) {
            if (files.length > MAX_FILES_NUMBER)
                deleteOldFiles(files, MAX_FILES_NUMBER);
        }
    }

    /**
     * Sorts oldest first by lastModified and deletes from the front. Example: 10 files with
     * numberFiles 7 delete the 3 oldest; files with equal timestamps keep their listing order.
     */
    private static void deleteOldFiles(File[] files, final int numberFiles) {
        if (files != null && files.length > 0) {
            ArrayList<File> arrayList = new ArrayList<>(Arrays.asList(files));

            Collections.sort(arrayList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified() > o2.lastModified())
                        return 1;
                    else if (o1.lastModified() < o2.lastModified())
                        return -1;
                    else
                        return 0;
                }
            });

            // This count is zero or negative when there are no more files than numberFiles, and
            // then the loop does nothing.
            int quantityToDelete = arrayList.size() - numberFiles;
            for (int i = 0; i < quantityToDelete; i++) {
                File file = arrayList.get(i);
                file.delete();
            }
        }
    }

    /**
     * Returns null when the directory does not exist; otherwise it returns only names ending in
     * ".log", possibly an empty array.
     */
    private static File[] getLogFiles() {
        File logPath = new File(Path.getLogDir());
        File[] files = null;

        if (logPath.exists())
            files = logPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(LOG_FILE_EXTENSION);
                }
            });

        return files;
    }

    /**
     * Fixed credentials used by sendLogFiles both for ServiceManager.doLogin and for
     * SynchroThread.syncSend; a new object is built on each call.
     */
    public static Credentials getLogCredentials() {
        return new Credentials("logger", "LOG_PASSWORD_PLACEHOLDER", "log");
    }

    /**
     * Returns null for a missing directory or one with no .log files, so callers need only a null
     * check.
     */
    public static File[] getLogFilesFromNewerToOlder() {
        File[] files = getLogFiles();

        if (files != null && files.length > 0) {
            ArrayList<File> arrayList = new ArrayList<>(Arrays.asList(files));

            Collections.sort(arrayList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified() > o2.lastModified())
                        return -1;
                    else if (o1.lastModified() < o2.lastModified())
                        return 1;
                    else
                        return 0;
                }
            });
            // The list has the same size as files, so toArray writes the sorted order back into
            // that same array.
            arrayList.toArray(files);
        } else
            files = null;

        return files;
    }

    /**
     * Keeps the newest-first order of getLogFilesFromNewerToOlder; it returns null rather than an
     * empty array when there are no files.
     */
    public static String[] getLogFileNames() {
        File[] files = getLogFilesFromNewerToOlder();
        String[] fileNames = null;

        if (files != null && files.length > 0) {
            fileNames = new String[files.length];

            for (int i = 0; i < files.length; i++)
                fileNames[i] = files[i].getName();
        }

        return fileNames;
    }

    /**
     * Does nothing for null or empty input. Failures in login, download or send are logged and
     * rethrown to the caller. If the server returns no entity, nothing is sent and the end message
     * is not logged.
     */
    public static void sendLogFiles(final Context context, File[] files) throws Exception {
        if (files != null && files.length > 0) {
            String logSend = "Envío de logs";
            String logEnd = ": Fin";
            info(logSend + ": Inicio");

            WebServiceManager webService = Global.getWebServiceManager();
            String userLogin = "";
            String userProvider = "";
            SecurityToken token;
            EntityVersion logEntity;

            // Both the login and the entity fetch share one catch, so a failure in either aborts
            // the send before anything is written locally.
            try {
                token = ServiceManager.doLogin(getLogCredentials());
                logEntity = webService.getEntity(token, LOGS_ENTITY_NAME).getEntity();
            } catch (Exception ex) {
                error(Global.getStackTraceLog(logSend + ": No se ha podido obtener la entidad " + LOGS_ENTITY_NAME, ex));
                throw ex;
            }

            if (logEntity != null) {
                info(logSend + ": Entidad encontrada");

                DatabaseManager dbManager = Global.getDatabaseManager();
                // Crear la entidad en local
                dbManager.createEntity(logEntity);
                // Borrar sus datos antes de importar por si se reutiliza el dispositivo y se
                // llena de información de logs antiguos
                dbManager.delete(LOGS_ENTITY_NAME, "");

                // Obtener datos del servidor filtrados por IMEI del dispositivo
                // para saber cuáles están en servidor y no ha sido posible eliminar hasta ahora.
                info(logSend + ": Nº de ficheros de log: " + files.length);
                // The keys are built as IMEI|fileName, separated by commas; for example, two files
                // give "ID|a.log,ID|b.log". This matches the $PK value set on each row below.
                StringBuilder clauseValue = new StringBuilder();
                String IMEI = DeviceUtil.getDeviceID(context);

                for (int i = 0; i < files.length; i++) {
                    if (i > 0)
                        clauseValue.append(",");

                    clauseValue.append(IMEI).append("|").append(files[i].getName());
                }

                // Requests only rows whose TipoOperacion is not "D" and whose key is one of this
                // device's files. That finds the server records already present for these files.
                GroupedFilter filter = new GroupedFilter();
                filter.setClauses(new ArrayList<Clause>());
                filter.getClauses().add(new Clause("TipoOperacion", Clause.ClausureOperators.NotEqual, "D"));
                filter.getClauses().add(new Clause("PK", Clause.ClausureOperators.In, clauseValue.toString()));

                try {
                    // Downloads the matching rows into logEntity, passing 0 and 100, and stores
                    // them locally so the later inserts work against the server's existing
                    // records.
                    webService.getDataEntityWithGroupedFilter(token, logEntity, filter, 0, 100);
                    dbManager.insertEntity(logEntity);
                    info(logSend +": Registros devueltos: " + String.valueOf(logEntity.getRowsCount()));
                } catch (Exception ex) {
                    error(Global.getStackTraceLog(logSend + ": no se han podido obtener los datos de la entidad", ex));
                    throw ex;
                }

                // Replaces the downloaded data with an empty row set so that each insert below
                // carries only the row added in that iteration.
                Entity rows = new Entity(LOGS_ENTITY_NAME, new ArrayList<EntityRow>());
                logEntity.setXmlDataSerialized(new DataSerialized(rows));
                logEntity.setXmlRowState(new ArrayList<String>());

                // The client and login come from the locally stored credentials and default to ""
                // when they are absent.
                Credentials credentials = dbManager.getCredentials();
                if (credentials != null && credentials.getClient() != null)
                    userProvider = credentials.getClient();

                if (credentials != null && credentials.getLogin() != null)
                    userLogin = credentials.getLogin();

                String description = getLogDescription(context);

                // Preparar las filas para enviar los logs al servidor
                for (File file : files) {
                    String modifiedLog = DateTime.getAMPlusDateTime(new Date(file.lastModified()));
                    // CREATE_DATE is left empty, while MODIFIED_DATE comes from the file's
                    // timestamp.
                    EntityRow row = new EntityRow(LOGS_ENTITY_NAME);
                    row.addColumn("IMEI", IMEI);
                    row.addColumn("CLIENT", userProvider);
                    row.addColumn("USER", userLogin);
                    row.addColumn("CREATE_DATE", "");
                    row.addColumn("MODIFIED_DATE", modifiedLog);
                    row.addColumn("DESCRIPTION", description);
                    row.addColumn("NAME", file.getName());
                    row.addColumn("FILE", file.getPath());
                    row.addColumn("$PK", IMEI + "|" + file.getName());
                    rows.addRow(row);

                    // The row states list is never cleared inside the loop, so it grows by one
                    // "Added" entry per file while the rows list holds just one row.
                    logEntity.getXmlRowState().add("Added");

                    // Pongo rowTosend a Added y almaceno los datos en la tabla _DEVICE_LOG_FILES
                    dbManager.insertEntity(logEntity, EntitiesConnector.ActionOperation.INSERT, true);
                    // Clearing the row after each insert keeps the next iteration from
                    // re-inserting earlier files.
                    rows.getRows().clear();
                }

                // Dejar _DEVICE_LOG_FILES con datos para enviar con el mismo rowState
                dbManager.setRowsToSend(LOGS_ENTITY_NAME, null, false);
                // After setRowsToSend marks the staged rows, the in-memory data is emptied;
                // SynchroThread is then given the entity and the log credentials.
                logEntity.setXmlDataSerialized(new DataSerialized());
                try {
                    // Enviar log
                    SynchroThread syncThread = new SynchroThread(context);
                    // The finally block empties the local table whether or not the send succeeds,
                    // so no staged rows carry over to the next call.
                    syncThread.syncSend(getLogCredentials(), logEntity, true);
                } catch (Exception ex) {
                    error(Global.getStackTraceLog(logSend + ": no se han podido enviar los logs", ex));
                    throw ex;
                } finally {
                    // Limpiar _DEVICE_LOG_FILES
                    dbManager.delete(LOGS_ENTITY_NAME, "");
                }

                info(logSend + logEnd);
            }
        }
    }

    /**
     * Produces 12 semicolon-separated fields in a fixed order: OS, release, SDK, brand,
     * manufacturer, model, package, version name, version code, user agent, time zone info and
     * config info.
     */
    private static String getLogDescription(Context context) {
        String OS = "Android";
        String version = Build.VERSION.RELEASE;
        String versionSdk = String.valueOf(Build.VERSION.SDK_INT);
        String deviceBrand = Build.BRAND;
        String deviceName = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String packageName = Global.getPackageName(context);
        String appVersion = Global.getApplicationVersionName(context);
        int appVersionCode = Global.getAppVersionCode(context);
        String userAgent = Global.USER_AGENT;
        String timeZoneInfo = getTimeZoneInfo();
        String configInfo = getConfigInfo(context);

        return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                OS, version, versionSdk, deviceBrand, deviceName, deviceModel, packageName,
                appVersion, appVersionCode, userAgent, timeZoneInfo, configInfo);
    }

    private static String getTimeZoneInfo() {
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        String timeZoneName = timeZone.getDisplayName();
        String timeZoneId = timeZone.getID();
        // Raw offset in milliseconds divided by 3600000 gives hours: 3600000 gives 1.00 and
        // -16200000 gives -4.50. Daylight saving is not included in the raw offset.
        float timeZoneOffset = timeZone.getRawOffset() / 3600000.0f;//convert to hours

        // Formatting uses the default locale, so the decimal separator follows the device setting,
        // for example "1,00" in a Spanish locale.
        return String.format(Locale.getDefault(), "%s|%s|%.2f", timeZoneName, timeZoneId, timeZoneOffset);
    }

    private static String getConfigInfo(Context context) {
        StringBuilder config = new StringBuilder();

        // Example output: "Opt d: trueOpt s: falseDir: true". The Opt parts appear only when
        // Global._Config is set, while Dir comes from the loginOffline preference, which defaults
        // to false.
        if (Global._Config != null)
            config.append("Opt d: ").append(Global._Config.isSmartDownload()).append("Opt s: ").append(Global._Config.isSmartSynchro());

        boolean downloadAtLogin = PreferencesManager.getBooleanPreference(context, "loginOffline", false);
        config.append("Dir: ").append(downloadAtLogin);

        return config.toString();
    }

    /**
     * Interruption is caught and printed, so the calling thread's interrupted flag is not
     * restored.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
