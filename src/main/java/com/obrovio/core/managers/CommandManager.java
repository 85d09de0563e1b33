/*
 * Handles push commands by their code. Codes 100 and 101 are maintenance requests: the first
 * uploads a named log file, the second runs a SQL statement on the local database and uploads the
 * outcome. Every other code first gets an optional notice built from its extras and then its own
 * handler: notice, entity sync, inbox update or row deletion. It is then passed to the JavaScript
 * layer as a pushReceived event, or queued in preferences when no app is loaded. Exceptions thrown
 * synchronously by dispatch are logged with the command code, and the background threads log their
 * own failures.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CommandManager {
    public static void dispatchCommand(Context context, Command command) {
        try {
            // Maintenance codes skip the extras notice and the JavaScript event.
            if(checkIsInternal(command)) {
                if (command.getCode().equals(CommandCodes.LOG_REQUEST))
                    sendLogFiles(context, command.getParameters());
                else if (command.getCode().equals(CommandCodes.DATABASE_QUERY))
                    sendDatabaseLog(context, command.getParameters());
            } else {
                // Runs for every non-maintenance command before its handler, including codes that
                // match no branch.
                showNoticeNotificationIfNecessary(context, command);
                if (command.getCode().equals(CommandCodes.SIMPLE_PLUSH))
                    showNoticeNotification(context, command.getParameters());
                else if (command.getCode().equals(CommandCodes.ENTITY_SYNC))
                    entitySync(command.getParameters());
                else if (command.getCode().equals(CommandCodes.INBOX_UPDATE))
                    showMessagingNotification(context, command.getParameters());
                else if (command.getCode().equals(CommandCodes.DELETE))
                    deleteEntityData(context, command.getParameters());
                // Fired after the handler for every non-maintenance code, including unknown ones;
                // handlers that start threads have returned by then.
                sendJsPushEvent(context, command);
            }
        } catch (Exception ex) {
            AMPLogManager.error(String.format("Comando %s - Error: %s", command.getCode(), ex.getMessage()));
        }

    }

    /**
     * parameters[0] is the numeric entity version id. Lookup happens on the caller's thread, so a
     * non-numeric id throws NumberFormatException into dispatchCommand's catch; the download
     * itself runs on a new thread.
     */
    private static void entitySync(String[] parameters) {
        if (parameters.length > 0) {
            final String entityName = parameters[0];
            final EntityVersion entity = getEntity(Integer.parseInt(entityName));
            if (entity != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Global.getDatabaseManager();
                        String lastSynchroDate = LastSynchroDateManager.getLastSynchroDateForEntity(String.valueOf(Global._App.getIdApplication().getValue()), entity.getName());
                        // Builds the incremental synchronization filter
                        FilterGroup filterGroup = new FilterGroup();
                        // With a stored date only rows whose FechaHora is after it are requested;
                        // without one the whole entity is requested, still filtered on
                        // TipoOperacion against "D".
                        if (lastSynchroDate != null) {
                            Filter filter = new Filter("FechaHora", lastSynchroDate, "Mayor");
                            filterGroup.getFilters().add(filter);
                        }
                        filterGroup.getFilters().add(new Filter("TipoOperacion", "D", "Distinto"));
                        try {
                            EntityManager.saveEntityData(String.valueOf(Global._App.getIdApplication().getValue()), entity, filterGroup);
                        } catch (Exception ex) {
                            // Logged here because dispatchCommand's catch does not cover this
                            // thread.
                            AMPLogManager.error(String.format("Comando %s - Error: %s", CommandCodes.ENTITY_SYNC, ex.getMessage()));
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Searches the masters first, then the principal entity, then the principal's children tree.
     * It returns null when the app, its schema or its definition is missing, or when nothing
     * matches.
     */
    private static EntityVersion getEntity(int id) {
        EntityVersion entity = null;
        if(Global._App != null && Global._App.getSchemaVersion() != null
                && Global._App.getSchemaVersion().getDefinitionSchema() != null &&
                Global._App.getSchemaVersion().getDefinitionSchema() != null) {
            DefinitionSchema definition = Global._App.getSchemaVersion().getDefinitionSchema();
            if (definition.getMasters() != null)
                for (EntityVersion master : definition.getMasters())
                    if (master.getIdEntityVersion().getLong() == id)
                        return master;
            if (definition.getPrincipal() != null
                && definition.getPrincipal().getEntity().getIdEntityVersion().getLong() == id)
                return definition.getPrincipal().getEntity();
            else if (definition.getPrincipal() != null && definition.getPrincipal().getChildrens() != null)
                entity = getEntityFromChildrens(id, definition.getPrincipal().getChildrens());
        }
        return entity;
    }

    /**
     * Depth-first search: each child is checked before its own descendants, and the first match
     * anywhere is returned.
     */
    private static EntityVersion getEntityFromChildrens(int id, ArrayList<EntityWork> childrens) {
        EntityVersion entity = null;
        for (EntityWork children : childrens) {
            if (children.getEntity().getIdEntityVersion().getLong() == id)
                return children.getEntity();
            else if ((entity = getEntityFromChildrens(id, children.getChildrens())) != null)
                return entity;
        }
        return entity;
    }

    private static void showNoticeNotification(Context context, String[] parameters) {
        if (parameters != null && parameters.length > 0) {
            StatusBarNotificationManager.showNoticeNotification(
                    context, LanguageManager.getText("NOTICE"), parameters[0]);
        }
    }

    /**
     * parameters[0] is the notification text. With the process running and a non-empty token, the
     * notification opens messaging and newer inbox messages are fetched on a background thread;
     * otherwise it opens the main screen.
     */
    private static void showMessagingNotification(Context context, String[] parameters) {
        if (parameters != null && parameters.length > 0) {
            if( Global.checkIfProcessIsRunning(context)
                    && Global._Token != null && Global._Token.getToken() != null
                    && !Global._Token.getToken().equals("") )
            {
                StatusBarNotificationManager.showNotificationOpenMessaging(context, parameters[0]);
                new Thread(() -> {
                    try {
                        MessagingManager.downloadAndInsertNewerInboxMessages();
                    } catch (Exception ex) {
                        AMPLogManager.error("showMessagingNotification - " + ex.getMessage());
                    }
                }).start();
            } else {
                StatusBarNotificationManager.showNotificationOpenMain(context, parameters[0]);
            }
        } else {
            // A null parameter array is reported as 0 parameters.
            AMPLogManager.warn("Comando de mensajería - Parámetros insuficientes: "
                    + (parameters != null ? String.valueOf(parameters.length) : "0"));
        }
    }

    /**
     * parameters[0] must exactly equal the name of an existing log file; only that one file is
     * uploaded. When there are no log files at all, nothing is logged.
     */
    private static void sendLogFiles(Context context, String[] parameters) {
        if (parameters.length > 0) {
            String filename = parameters[0];
            File[] files = AMPLogManager.getLogFilesFromNewerToOlder();
            if (files != null && files.length > 0) {
                File file = null;
                for (File _file : files) {
                    if (_file.getName().equals(filename)) {
                        file = _file;
                        break;
                    }
                }
                if (file != null) {
                    try {
                        AMPLogManager.sendLogFiles(context, new File[]{file});
                    } catch (Exception ex) {
                        AMPLogManager.error(
                                Global.getStackTraceLog("Envío de informe",ex));
                    }
                } else {
                    AMPLogManager.warn("Gestor de comandos push - Envío de informe, " +
                            "no existe el fichero: " + filename);
                }
            }
        } else {
            AMPLogManager.warn("Gestor de comandos push - Envío de informe, no hay parámetros");
        }
    }

    /**
     * Any failure of the query step is reported back by writing the exception message to a private
     * temp_<millis>.txt file, uploading it and deleting it in the finally block.
     */
    private static void sendDatabaseLog(Context context, String[] parameters) {
        if (parameters.length > 0) {
            try {
                sendDatabaseLog(context, parameters[0]);
            } catch (Exception ex) {
                try {
                    String filename = "temp_" + System.currentTimeMillis() + ".txt";
                    FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                    BufferedWriter writer = new BufferedWriter(outputStreamWriter);
                    // String.valueOf turns a null message into the text "null" instead of failing
                    // the write.
                    writer.write(String.valueOf(ex.getMessage()));
                    writer.flush();
                    writer.close();
                    fos.flush();
                    fos.close();
                    File file = context.getFileStreamPath(filename);
                    try {
                        AMPLogManager.sendLogFiles(context, new File[]{file});
                    } catch (Exception ex2) {
                        AMPLogManager.error(Global.getStackTraceLog(
                                "Gestor de comandos push - Envío de informe de base de datos", ex2));
                    } finally {
                        file.delete();
                    }
                } catch (IOException ex2) {
                    AMPLogManager.error(Global.getStackTraceLog(
                            "Gestor de comandos push - Envío de informe de base de datos", ex2));
                }
            }
        } else {
            AMPLogManager.warn("Gestor de comandos push - Envío de informe de base de datos, " +
                    "no hay parámetros");
        }
    }

    /**
     * Opens the main database and applies the key when encryption is on. A statement starting with
     * "select" in any case is materialized and its rows are uploaded as a standalone SQLite file;
     * any other statement is executed and only its text is uploaded.
     */
    private static void sendDatabaseLog(Context context, String query) throws Exception {
        String dataBasePath = Path.getDataBasePath(context);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dataBasePath, null);
        if (Global.DB_ENCRYPTED)
            database.execSQL(String.format("PRAGMA key = '%s'", Global._DeviceId));

        // Leading whitespace is not trimmed, so " select ..." takes the non-SELECT branch and is
        // run with execSQL.
        if(query.toLowerCase().startsWith("select")) {
            try {
                database.execSQL("DROP TABLE IF EXISTS TMP_RESULT_TABLE");
                // CREATE TABLE ... AS stores the SELECT result as TMP_RESULT_TABLE inside the main
                // database.
                database.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s AS %s",
                        "TMP_RESULT_TABLE", query));
            } catch (Exception ex) {
                throw ex;
            } finally {
                // The main database is closed here, before it is attached to the temporary file
                // below.
                database.close();
            }

            // Copy the query result into a standalone database file to send it
            String filename = "temp_" + System.currentTimeMillis() + ".sqlite";
            File filePath = new File(Path.getDataBaseDir(context), filename);
            if (filePath.exists())
                filePath.delete();
            SQLiteDatabase databaseTemp = SQLiteDatabase.openOrCreateDatabase(filePath, null);
            try {
                // The main database is attached as db with its key, or an empty key when
                // unencrypted, so its temporary table can be copied.
                databaseTemp.execSQL(String.format("ATTACH DATABASE '%s' as db KEY '%s'",
                        dataBasePath, Global.DB_ENCRYPTED ? Global._DeviceId : ""));
                databaseTemp.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT * FROM " +
                        "db.%s", "RESULT_TABLE", "TMP_RESULT_TABLE"));
                // Removes the temporary table from the main database once its rows are in
                // RESULT_TABLE.
                databaseTemp.execSQL("DROP TABLE IF EXISTS db.TMP_RESULT_TABLE");
                AMPLogManager.sendLogFiles(context, new File[]{filePath});
                filePath.delete();
            } catch (Exception ex) {
                throw ex;
            } finally {
                databaseTemp.close();
                filePath.delete();
            }
        } else {
            try {
                database.execSQL(query);
                // The uploaded file holds only the statement text, not any result of running it.
                File file = File.createTempFile("temp_", ".txt", context.getCacheDir());
                FilesUtil.saveTextFile(file, query);
                AMPLogManager.sendLogFiles(context, new File[]{file});
                file.delete();
            } catch (Exception ex) {
                throw ex;
            } finally {
                database.close();
            }
        }
    }

    /**
     * parameters[0] is the table name and every later element is a primary key value; at least one
     * key is required.
     */
    private static void deleteEntityData(Context context, String[] parameters) {
        if (parameters != null && parameters.length > 1) {
            String entityName = parameters[0];
            String inPk = getInPkValues(parameters);
            AMPLogManager.info(String.format("Comando DEL - Entidad: %s PKs: %s", entityName, inPk));
            int removed = Global.getDatabaseManager(context).delete(entityName,
                    String.format("[$PK] IN (%s)", inPk));
            AMPLogManager.info(String.format("Comando DEL - Borrados %d registros", removed));
        } else {
            AMPLogManager.error("Comando DEL - Parámetros insuficientes");
        }
    }

    /**
     * Quotes parameters 1..n and joins them with commas, doubling any single quote inside a value.
     */
    private static String getInPkValues(String[] parameters) {
        StringBuilder in = new StringBuilder();
        for (int i=1;i<parameters.length;i++) {
            if(i > 1){
                in.append(",");
            }
            in.append("'"+parameters[i].replace("'", "''")+"'");
        }
        return in.toString();
    }

    /**
     * Shows a notice only when both the alert and body extras exist and neither is empty.
     */
    private static void showNoticeNotificationIfNecessary(Context context, Command command){
        if(command.getExtras() != null){
            if(command.getExtras().containsKey("alert") && command.getExtras().containsKey("body")){
                String alert = command.getExtras().get("alert");
                String body = command.getExtras().get("body");
                if(!TextUtils.isEmpty(alert) && !TextUtils.isEmpty(body)){
                    StatusBarNotificationManager.showNoticeNotification(context, alert, body);
                }
            }
        }
    }

    private static boolean checkIsInternal(Command command){
        return command.getCode().equals(CommandCodes.LOG_REQUEST)
            || command.getCode().equals(CommandCodes.DATABASE_QUERY);
    }

    private static void sendJsPushEvent(Context context, Command command){
        // The JSON is placed as-is into the script, giving
        // cordova.fireDocumentEvent('pushReceived', {command:<json>}).
        String commandSerialized = JsonHelper.toJson(command);
        if (Global._App != null) {
            Global.executeJs(context, "cordova.fireDocumentEvent('pushReceived', {command:" + commandSerialized + "})");
        } else {
            saveJsPushCommand(context, commandSerialized);
        }
    }

    /**
     * Appends the serialized command to the pushCommands string set. Because it is a set,
     * identical commands are stored once. synchronized keeps concurrent callers from overwriting
     * each other's read-modify-write.
     */
    private static synchronized void saveJsPushCommand(Context context, String commandSerialized){
        Set<String> commandsSerialized = PreferencesManager.getStringSetPreference(context, "pushCommands", null);
        if(commandsSerialized == null)
            commandsSerialized = new HashSet<>();
        commandsSerialized.add(commandSerialized);
        PreferencesManager.putStringSetPreference(context, "pushCommands", commandsSerialized);
    }

    public static class CommandCodes {
        public static String SIMPLE_PLUSH = "0";
        public static String ENTITY_SYNC = "1";
        public static String INBOX_UPDATE = "2";
        public static String DELETE = "DEL";
        // Códigos para mantenimiento.
        public static String LOG_REQUEST = "100";
        public static String DATABASE_QUERY = "101";
    }

    /**
     * A non-static inner class, so constructing it with new needs an enclosing CommandManager
     * instance. code defaults to an empty string, while parameters and extras stay null unless
     * set.
     */
    public class Command {
        String code = "";
        String[] parameters;
        HashMap<String, String> extras;

        public Command() {
        }

        public Command(String code, String[] parameters) {
            this.code = code;
            this.parameters = parameters;
        }

        public Command(String code, String[] parameters, HashMap<String, String> extras) {
            this.code = code;
            this.parameters = parameters;
            this.extras = extras;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String[] getParameters() {
            return parameters;
        }

        public void setParameters(String[] parameters) {
            this.parameters = parameters;
        }

        public HashMap<String, String> getExtras() {
            return extras;
        }

        public void setExtras(HashMap<String, String> extras) {
            this.extras = extras;
        }
    }
}
