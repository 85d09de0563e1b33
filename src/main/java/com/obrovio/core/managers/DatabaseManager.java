/*
 * Gives the app one synchronized entry point to a single SQLite file at mDbPath, split across five
 * connectors: entity tables, internal bookkeeping, messaging, fleet data and field-service data.
 * initDB first makes the file's encryption state match mKey, rewriting its key when needed. It
 * then creates every connector with mKey and calls each connector's init on the path. Nearly every
 * other public method follows one cycle: create the connector it needs if missing, open it on
 * mDbPath, forward the call, and close it in a finally block so no connection stays open between
 * calls. Every synchronized method locks this instance, so calls through it from different threads
 * run one at a time.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.FieldServicesConnector;
import com.obrovio.sqliteprovider.connectors.FleetConnector;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.entities.SingleQuery;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Each instance owns its own five connectors and its own lock. Two managers built on the same path
 * therefore keep separate connectors and do not order each other's calls; synchronization here
 * only serializes calls made through one instance.
 */
public class DatabaseManager {
    /**
     * Callback for inTransaction. run receives the entities connector after it has been opened and
     * a transaction begun. The transaction is marked successful only if run returns without
     * throwing.
     */
    public interface TransactionRunnable {
        void run(EntitiesConnector entitiesConnector);
    }

    /**
     * Path of the database file. Every connector's open and init call receives it, so all five
     * connectors work on the same file.
     */
    String mDbPath;
    /**
     * Key the database should end up with. An empty value makes initDB turn an encrypted file into
     * a plain one, and each connector is constructed with this value.
     */
    String mKey = "";
    /**
     * Read only by initDB, to unlock an already encrypted file when mKey is empty; it plays no
     * part in any other case.
     */
    String mOldKey = "";

    /**
     * All five connectors are null until initDB or the matching init helper creates them. Once
     * created they are never replaced, so each keeps the key it was built with for the life of
     * this manager.
     */
    EntitiesConnector mEntitiesConnector;
    /**
     * Target of the login, credential, sync-date, device-info, user and resource calls below.
     */
    InternalConnector mInternalConnector;
    /**
     * Target of the message and message-category calls below.
     */
    MessagingConnector mMessagingConnector;
    /**
     * Target of the position, tracking, vehicle, vehicle-state, alarm and alarm-log calls below.
     */
    FleetConnector mFleetConnector;
    /**
     * Target of the template, task, attachment, element and group calls below.
     */
    FieldServicesConnector mFieldServicesConnector;

    //Constructors

    public DatabaseManager(String dbPath) {
        // With this constructor both mKey and mOldKey stay empty. initDB will then rewrite an
        // encrypted file as a plain one without first supplying any key, because the unlock step
        // is skipped for an empty old key.
        mDbPath = dbPath;
    }

    /**
     * mOldKey stays empty here, and it only matters when mKey is empty. A caller passing an empty
     * key to this constructor therefore gets the same behaviour as the one-argument form.
     */
    public DatabaseManager(String dbPath, String key) {
        mDbPath = dbPath;
        mKey = key;
    }

    /**
     * The form needed to decrypt with a known key: with key empty and oldKey set, initDB unlocks
     * an encrypted file with oldKey and then rekeys it with an empty new key.
     */
    public DatabaseManager(String dbPath, String key, String oldKey) {
        mDbPath = dbPath;
        mKey = key;
        mOldKey = oldKey;
    }

    /**
     * This has the responsability to initialize the DB, checked
     * if is created
     * @param context
     * @throws SQLException
     */
    public synchronized void initDB(Context context) throws SQLException {
        //First we get the DB file from file system
        File dbFile = new File(mDbPath);

        // Check if DB exist encrypted or not
        boolean isEncrypted = isDatabaseEncrypted(dbFile);

        // DB exists
        if (dbFile.exists()) {
            // Case of DB is encrypted but have to be NOT encrypted
            if (TextUtils.isEmpty(mKey)) {
                // Target is no key. Only a file whose first bytes differ from the plain header is
                // rewritten; a file that already has the plain header is left untouched.
                if (isEncrypted) {
                    // mOldKey unlocks the file before its key is changed to empty. If mOldKey is
                    // also empty, changeDatabaseKey skips the unlock step and goes straight to
                    // rekey.
                    changeDatabaseKey(dbFile, mOldKey, "");
                }
                // Case of DB is NOT encrypted but have to be.
            }
            else if (!isEncrypted) {
                // A key is wanted but the file has the plain header, so it is keyed with mKey and
                // no old key is applied. Example: mKey "k1" on a plain file calls
                // changeDatabaseKey(file, "", "k1"). A file that is already encrypted is not
                // rewritten, and the connectors are simply built with mKey. A missing file skips
                // this whole block, because exists() is false.
                changeDatabaseKey(dbFile, "", mKey);
            }
        }

        //We initialize the connectors for the different DB tables
        initEntitiesConnector(mKey);
        // The connectors are built only after any rekey, so each receives the key the file now
        // has. The init helpers do nothing for a connector that already exists, so a second initDB
        // call keeps the connectors from the first.
        initInternalConnector(mKey);
        initMessagingConnector(mKey);
        initFleetConnector(mKey);
        initFieldServicesConnector(mKey);

        // Each connector's init runs on the same path in a fixed order: entities, internal,
        // messaging, fleet, field services. Nothing here catches a failure, so an exception from
        // one init stops the ones after it.
        mEntitiesConnector.init(mDbPath);
        mInternalConnector.init(mDbPath);
        mMessagingConnector.init(mDbPath);
        mFleetConnector.init(mDbPath);
        mFieldServicesConnector.init(mDbPath);
    }

    /**
     * Holds the lock but does no work. Every method below already closes its connector in a
     * finally block before returning.
     */
    public synchronized void close() {

    }

    /**
     * Unlike the other entity methods, this one does not create the connector, so
     * mEntitiesConnector must already exist from initDB or an earlier entity call. If run throws,
     * setTransactionSuccessful is skipped. The finally block still ends the transaction and then
     * closes the connector.
     */
    public synchronized void inTransaction(TransactionRunnable runnable) {
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.beginTransaction();
            runnable.run(mEntitiesConnector);
            // Reached only when run returns normally. This is the only place the transaction is
            // marked successful.
            mEntitiesConnector.setTransactionSuccessful();
        }
        catch (SQLException e) {
            // Rethrows unchanged. SQLException is unchecked here, since methods such as execSQL
            // rethrow it without declaring it. Any other runtime exception from run leaves through
            // the same finally block.
            throw e;
        }
        finally {
            // Runs on success and failure alike. The transaction is ended before the connection is
            // closed, so close never meets an open transaction.
            mEntitiesConnector.endTransaction();
            mEntitiesConnector.close();
        }
    }

    /**
     * Runs raw SQL through the entities connector. The statement text is handed over unchanged, so
     * any values inside it must already be in valid SQL form.
     */
    public synchronized void execSQL(String strSQL) {
        // Creates the entities connector with the current mKey if initDB has not run yet, so the
        // open call below never meets a null field.
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.execSQL(strSQL);
        } catch (SQLException e) {
            // The catch only rethrows. The finally block still closes the connector before the
            // exception reaches the caller.
            throw e;
        }
        finally {
            // Closing after every call means this manager keeps no connection open between calls;
            // the next call opens mDbPath again.
            mEntitiesConnector.close();
        }
    }

    /**
     * Returns the connector's answer for tableName. The false start value never reaches the
     * caller: either it is overwritten or an exception propagates.
     */
    public synchronized boolean check(String tableName) {
        initEntitiesConnector(mKey);
        boolean bresult = false;
        try {
            mEntitiesConnector.open(mDbPath);
            bresult = mEntitiesConnector.check(tableName);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return bresult;
    }

    /**
     * Passes the entity definition to the open connector. Any SQLException reaches the caller only
     * after the connector has been closed.
     */
    public synchronized void createEntity(EntityVersion entity) throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.createEntity(entity);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * isFromDownload is a boxed Boolean, so the one-argument overload can pass null while the
     * two-argument overload passes false. The connector receives whichever value was given.
     */
    public synchronized void insertEntity(EntityVersion entity, EntitiesConnector.ActionOperation action, Boolean isFromDownload)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.insertEntity(entity, action, isFromDownload);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Defaults isFromDownload to false.
     */
    public void insertEntity(EntityVersion entity, EntitiesConnector.ActionOperation action) throws SQLException {
        insertEntity(entity, action, false);
    }

    /**
     * Uses ActionOperation.DEFAULT and passes null rather than false for isFromDownload, unlike
     * the overload above.
     */
    public void insertEntity(EntityVersion entity) throws SQLException {
        insertEntity(entity, EntitiesConnector.ActionOperation.DEFAULT, null);
    }

    /**
     * Reads with no relation schema, filter or custom query, and with limit and offset both 0.
     */
    public void getDataEntity(EntityVersion refEntity, EntitiesConnector.ActionOperation action, boolean isFromDownload)
    throws SQLException {
        getDataEntity(refEntity, null, null, action, null, 0, 0, isFromDownload);
    }

    /**
     * Same defaults as above, but forwards a custom query string.
     */
    public void getDataEntity(EntityVersion refEntity, EntitiesConnector.ActionOperation action, String query, boolean isFromDownload)
    throws SQLException {
        getDataEntity(refEntity, null, null, action, query, 0, 0, isFromDownload);
    }

    /**
     * Forwards a relation schema and filter, with no custom query and with limit and offset 0.
     */
    public void getDataEntity(EntityVersion refEntity, RelationSchema refSchema, String filter,
            EntitiesConnector.ActionOperation action, boolean isFromDownload)
    throws SQLException {
        getDataEntity(refEntity, refSchema, filter, action, null, 0, 0, isFromDownload);
    }

    /**
     * Forwards limit and offset for paging, with no schema, filter or query.
     */
    public void getDataEntity(EntityVersion refEntity, EntitiesConnector.ActionOperation action, int limit, int offset, boolean isFromDownload)
    throws SQLException {
        getDataEntity(refEntity, null, null, action, null, limit, offset, isFromDownload);
    }

    /**
     * All four overloads above end here, reentering the lock the caller's thread may already hold.
     * The method returns nothing, so any data it reads must come back through the objects passed
     * in.
     */
    public synchronized void getDataEntity(EntityVersion refEntity, RelationSchema refSchema, String filter,
           EntitiesConnector.ActionOperation action, String query, int limit, int offset, boolean isFromDownload)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.getDataEntity(refEntity, refSchema, filter, action, query, limit, offset, isFromDownload);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Like getDataEntity, this returns nothing, so rows read reach the caller only through the
     * passed objects. The five overloads below fill the arguments they do not take with null and
     * 0.
     */
    public synchronized void getDataToShow(EntityVersion refEntity, RelationSchema refSchema, String filter,
           String orderby, int limit, int offset, boolean autoInc, String query)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.getDataToShow(refEntity, refSchema, filter, orderby, limit, offset,
                                            autoInc, query);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * No schema, filter, orderby, query or paging.
     */
    public void getDataToShow(EntityVersion refEntity, boolean autoInc) throws SQLException {
        getDataToShow(refEntity, null, null, null, 0, 0, autoInc, null);
    }

    /**
     * Adds only the orderby string.
     */
    public void getDataToShow(EntityVersion refEntity, String orderby, boolean autoInc) throws SQLException {
        getDataToShow(refEntity, null, null, orderby, 0, 0, autoInc, null);
    }

    /**
     * Adds a relation schema and filter.
     */
    public void getDataToShow(EntityVersion refEntity, RelationSchema refSchema, String filter, boolean autoInc)
    throws SQLException {
        getDataToShow(refEntity, refSchema, filter, null, 0, 0, autoInc, null);
    }

    /**
     * Adds a relation schema, filter and custom query.
     */
    public void getDataToShow(EntityVersion refEntity, RelationSchema refSchema, String filter, boolean autoInc, String query)
    throws SQLException {
        getDataToShow(refEntity, refSchema, filter, null, 0, 0, autoInc, query);
    }

    /**
     * Adds only limit and offset.
     */
    public void getDataToShow(EntityVersion refEntity, int limit, int offset, boolean autoInc) throws SQLException {
        getDataToShow(refEntity, null, null, null, limit, offset, autoInc, null);
    }

    /**
     * Passes Long.MAX_VALUE as maxDate. That is the largest long, so no date stored as a long can
     * be greater than it.
     */
    public synchronized void getDataToSend(EntityVersion entity, int limit, int offset) throws SQLException {
        getDataToSend(entity, limit, offset, Long.MAX_VALUE);
    }

    /**
     * Forwards limit, offset and the date cutoff unchanged. Like the read methods, it returns
     * nothing.
     */
    public synchronized void getDataToSend(EntityVersion entity, int limit, int offset, long maxDate)
        throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.getDataToSend(entity, limit, offset, maxDate);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Calls deleteRows with idEntity fixed at 0; condition is passed through unchanged.
     */
    public void deleteAllRows(EntityVersion entity, boolean condition) throws SQLException {
        deleteRows(entity, 0, condition);
    }

    /**
     * idEntity and condition reach the connector exactly as given. deleteAllRows is the caller
     * that fixes idEntity at 0.
     */
    public synchronized void deleteRows(EntityVersion entity, int idEntity, boolean condition) throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.deleteRows(entity, idEntity, condition);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * This single-argument form hands only the entity to a separate connector overload, with its
     * own open and close.
     */
    public synchronized void deleteRows(EntityVersion dependentEntity) throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.deleteRows(dependentEntity);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * The -1 start value never reaches the caller: either the connector's count is assigned, or
     * the exception propagates.
     */
    public synchronized int getRowsCount(String entityName) throws SQLException {
        initEntitiesConnector(mKey);
        int iResult = -1;
        try {
            mEntitiesConnector.open(mDbPath);
            iResult = mEntitiesConnector.getRowsCount(entityName);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return iResult;
    }

    /**
     * Same pattern as above, with elapsed forwarded. The result is whatever the connector returns.
     */
    public synchronized int getRowsCount(String entityName, long elapsed) throws SQLException {
        initEntitiesConnector(mKey);
        int iResult = -1;
        try {
            mEntitiesConnector.open(mDbPath);
            iResult = mEntitiesConnector.getRowsCount(entityName, elapsed);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return iResult;
    }

    /**
     * Counts several entity names in one call over one open connection and returns the single int
     * the connector produces.
     */
    public synchronized int getRowsCount(String[] entities) throws SQLException {
        initEntitiesConnector(mKey);
        int iResult = -1;
        try {
            mEntitiesConnector.open(mDbPath);
            iResult = mEntitiesConnector.getRowsCount(entities);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return iResult;
    }

    /**
     * Returns the connector's string. The null start value is replaced on success and never
     * returned on failure, since the exception propagates instead.
     */
    public synchronized String getEntityFieldValuesConcatenated(String attribute, String entityName)
            throws SQLException {
        initEntitiesConnector(mKey);
        String strResult = null;
        try {
            mEntitiesConnector.open(mDbPath);
            strResult = mEntitiesConnector.getEntityFieldValuesConcatenated(attribute, entityName);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return strResult;
    }

    /**
     * Adds a date, given as a long, to the same lookup.
     */
    public synchronized String getEntityFieldValuesConcatenatedFromDate(String attribute, String entityName, long date)
            throws SQLException {
        initEntitiesConnector(mKey);
        String strResult = null;
        try {
            mEntitiesConnector.open(mDbPath);
            strResult = mEntitiesConnector.getEntityFieldValuesConcatenatedFromDate(attribute,
                    entityName, date);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return strResult;
    }

    /**
     * All five arguments reach the connector in the same order they arrive here.
     */
    public synchronized String getPKValuesConcatenatedFromDate(String relation_view, String id_col,
            String to_col, String datemodificacion, long lastTimeSync)
    throws SQLException {
        initEntitiesConnector(mKey);
        String strResult = null;
        try {
            mEntitiesConnector.open(mDbPath);
            strResult = mEntitiesConnector.getPKValuesConcatenatedFromDate(
                    relation_view, id_col, to_col, datemodificacion, lastTimeSync);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return strResult;
    }

    /**
     * Only the relation view name is passed on.
     */
    public synchronized String getPKValuesConcatenated(String relation_view)
    throws SQLException {
        initEntitiesConnector(mKey);
        String strResult = null;
        try {
            mEntitiesConnector.open(mDbPath);
            strResult = mEntitiesConnector.getPKValuesConcatenated(relation_view);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return strResult;
    }

    /**
     * Returns the connector's array of string maps as it comes. Nothing is copied or reshaped
     * here.
     */
    public synchronized HashMap<String, String>[] getChildRowsWithoutParent(String entity,
            String relation_base, String relation_bridge, String relation_to)
    throws SQLException {
        initEntitiesConnector(mKey);
        HashMap<String, String>[] values = null;
        try {
            mEntitiesConnector.open(mDbPath);
            values = mEntitiesConnector.getChildRowsWithoutParent(entity, relation_base,
                    relation_bridge, relation_to);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return values;
    }

    /**
     * Drops all named entities over one open connection. There is no throws clause, but
     * SQLException still propagates because it is unchecked.
     */
    public synchronized void dropEntities(String[] names) {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.dropEntities(names);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Filter-group overload of getDataEntity. It does its own open and close rather than
     * delegating to the eight-argument form.
     */
    public synchronized void getDataEntity(EntityVersion dependentEntity, FilterGroup filterGroup)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.getDataEntity(dependentEntity, filterGroup);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Returns from inside try. The finally block closes the connector before the caller receives
     * the array.
     */
    public synchronized String[] getEntityNames() throws SQLException {
        try {
            initEntitiesConnector(mKey);
            mEntitiesConnector.open(mDbPath);
            return mEntitiesConnector.getEntityNames();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Forwards to the connector's dropCustomTables while the connection is open.
     */
    public synchronized void dropCustomTables() {
        try {
            initEntitiesConnector(mKey);
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.dropCustomTables();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Returns the connector's array of custom table names as it comes.
     */
    public synchronized String[] getCustomTableNames() {
        try {
            initEntitiesConnector(mKey);
            mEntitiesConnector.open(mDbPath);
            return mEntitiesConnector.getCustomTableNames();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Single-row form. The multi-row form below handles all rows with one open and close instead
     * of one per row.
     */
    public synchronized void clearUpdateFields(String entity, EntityRow row) {
        try {
            initEntitiesConnector(mKey);
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.clearUpdateFields(entity, row);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Passing every row here uses one open and close. Looping over the form above would open and
     * close the connector once per row.
     */
    public synchronized void clearUpdateFields(EntityRow[] rows) {
        try {
            initEntitiesConnector(mKey);
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.clearUpdateFields(rows);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * The whole values array reaches the connector over one open connection, and autoinc is
     * forwarded unchanged.
     */
    public synchronized void insert(String table, HashMap<String, String>[] values, boolean autoinc)
        throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.insert(table, values, autoinc);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Here where is a map of column-value pairs; in the overload below it is raw text. Returns the
     * connector's int, and the 0 start value is overwritten on success.
     */
    public synchronized int update(String table, HashMap<String, String> values,
            HashMap<String, String> where, boolean autoinc)
        throws SQLException {
        int result = 0;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.update(table, values, where, autoinc);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * String form of where; the text reaches the connector unchanged. There is no throws clause,
     * but the same unchecked SQLException path applies.
     */
    public synchronized int update(String table, HashMap<String, String> values, String where, boolean autoinc) {
        int result = 0;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.update(table, values, where, autoinc);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * Applies an array of MultiUpdate items over one connection and returns the connector's int
     * array.
     */
    public synchronized int[] multiUpdate(EntitiesConnector.MultiUpdate[] updates) {
        int[] result = null;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.multiUpdate(updates);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * Although named multiUpdate, this forwards to the connector's massiveUpdate. The values and
     * wheres lists are passed as given, and a single int comes back.
     */
    public synchronized int multiUpdate(String table, ArrayList<HashMap<String, String>> values,
            ArrayList<HashMap<String, String>> wheres)
        throws SQLException {
        int result = 0;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.massiveUpdate(table, values, wheres);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * Map form of where. Returns the connector's int result.
     */
    public synchronized int delete(String table, HashMap<String, String> where) throws SQLException {
        int result = 0;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.delete(table, where);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * String form of where. It has no throws clause, but SQLException still reaches the caller
     * after close.
     */
    public synchronized int delete(String table, String where) {
        int result = 0;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.delete(table, where);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * columns and where reach the connector unchanged, and its array of maps is returned.
     */
    public synchronized HashMap<String, String>[] getData(String table, String[] columns,
            HashMap<String, String> where)
        throws SQLException {
        HashMap<String, String>[] result = null;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.getData(table, columns, where);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * Takes a prepared SingleQuery object instead of separate table, columns and where arguments.
     */
    public synchronized HashMap<String, String>[] getDataEx(SingleQuery query)
    throws SQLException {
        HashMap<String, String>[] result = null;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.getDataEx(query);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * Runs a raw SELECT string. As with execSQL, the text reaches the connector unchanged.
     */
    public synchronized HashMap<String, String>[] executeSelect(String query)
    throws SQLException {
        HashMap<String, String>[] result = null;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.executeSelect(query);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    /**
     * Creates a table from column definitions over one connection.
     */
    public synchronized void createTable(String table, ColumnDefinition[] columns)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.createTable(table, columns);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Drops one table by name.
     */
    public synchronized void dropTable(String table)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.dropTable(table);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Column-definition form of alterTable.
     */
    public synchronized void alterTable(String table, ColumnDefinition[] columns)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.alterTable(table, columns);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * SQL-text form of alterTable. Both the table name and the statement go to the connector.
     */
    public synchronized void alterTable(String table, String sql)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            initEntitiesConnector(mKey);
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.alterTable(table, sql);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Copies from source to target inside the connector, over one open connection.
     */
    public synchronized void copyTable(String source, String target)
    throws SQLException {
        initEntitiesConnector(mKey);
        try {
            initEntitiesConnector(mKey);
            mEntitiesConnector.open(mDbPath);
            mEntitiesConnector.copyTable(source, target);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
    }

    /**
     * Returns the connector's long. check is forwarded unchanged.
     */
    public synchronized long setRowsToSend(String table,  HashMap<String, String> fields, boolean check)
        throws SQLException {
        long result = 0;
        initEntitiesConnector(mKey);
        try {
            mEntitiesConnector.open(mDbPath);
            result = mEntitiesConnector.setRowsToSend(table, fields, check);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mEntitiesConnector.close();
        }
        return result;
    }

    //Internal

    public synchronized boolean login(String user, String pass, String dateLogin) throws SQLException {
        // login returns only what the connector returns. The false start value is either
        // overwritten or never returned, because an exception propagates instead.
        boolean result = false;
        // Internal methods also create their connector on demand with mKey, so the field is never
        // null when open runs, even before initDB.
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            result = mInternalConnector.login(user, pass, dateLogin);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return result;
    }

    /**
     * Stores user, company and token through the internal connector. The token is passed as given.
     */
    public synchronized void insertCredentials(String user, String company, String token) throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.insertCredentials(user, company, token);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Returns the connector's Credentials object unchanged.
     */
    public synchronized Credentials getCredentials() throws SQLException {
        Credentials credentials = null;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            credentials = mInternalConnector.getCredentials();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return credentials;
    }

    /**
     * The dbPath parameter is just a value forwarded to the connector. It is separate from
     * mDbPath, which is the file this manager actually opens.
     */
    public synchronized void insertLastSynchroDate(InternalConnector.LastSynchroType type, String user, String company,
            String entityService, String dbPath, String dateSync)
    throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.insertLastSynchroDate(type, user, company, entityService, dbPath, dateSync);
        } catch (SQLException e) {
            throw e;
        }
        finally{
            mInternalConnector.close();
        }
    }

    /**
     * Returns the connector's string, and the empty start value is overwritten on success. As
     * above, dbPath is forwarded and is not the file being opened.
     */
    public synchronized String getLastSynchroDate(InternalConnector.LastSynchroType type, String user, String company,
            String entityService, String dbPath)
    throws SQLException {
        String result = "";
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            result = mInternalConnector.getLastSynchroDate(type, user, company, entityService, dbPath);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return result;
    }

    /**
     * Deletes sync dates for the given path array and type. The overloads below pass null or an
     * empty array for the paths.
     */
    public synchronized void deleteLastSynchroDate(String[] dbPath, InternalConnector.LastSynchroType type)
    throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteLastSynchroDate(dbPath, type);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Path-only form. The no-argument overload calls it with an empty array.
     */
    public synchronized void deleteLastSynchroDate(String[] dbPath)
    throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteLastSynchroDate(dbPath);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Passes null for the path array, so the connector receives no array at all, rather than an
     * empty one.
     */
    public synchronized void deleteLastSynchroDate(InternalConnector.LastSynchroType type) throws SQLException {
        deleteLastSynchroDate(null, type);
    }

    /**
     * Passes an empty array, not null, so the connector gets a different input here than from the
     * typed overload.
     */
    public synchronized void deleteLastSynchroDate()
    throws SQLException {
        deleteLastSynchroDate(new String[]{});
    }

    /**
     * Deletes by type, user, company, table name and path, all forwarded as given.
     */
    public synchronized void deleteLastSynchroDate(InternalConnector.LastSynchroType type, String user,
            String company, String tableName, String dbPath)
    throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteLastSynchroDate(type, user, company, tableName, dbPath);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Forwards user, company and path to the connector's keepOnlyLayoutSynchroDate.
     */
    public synchronized void keepOnlyLayoutSynchroDate(String user, String company, String dbPath)
    throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.keepOnlyLayoutSynchroDate(user, company, dbPath);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Stores one DeviceInfo through the internal connector.
     */
    public synchronized void insertDeviceInfo(DeviceInfo deviceInfo) throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.insertDeviceInfo(deviceInfo);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Returns the connector's list as it comes. The null start value is replaced on success.
     */
    public synchronized ArrayList<DeviceInfo> getDeviceInfoList() throws SQLException {
        ArrayList<DeviceInfo> result = null;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            result = mInternalConnector.getDeviceInfoList();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return result;
    }

    /**
     * Forwards to deleteLastDeviceInfo. Which entry counts as last is left to the connector.
     */
    public synchronized void deleteLastDeviceInfo() throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteLastDeviceInfo();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Deletes device info with no argument to narrow the deletion.
     */
    public synchronized void deleteDeviceInfo() throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteDeviceInfo();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Single-user insert. insertUsers below sends a whole list over one connection.
     */
    public synchronized void insertUser(UserContract userContract) throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.insertUser(userContract);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * The whole list goes over one open connection rather than one connection per user.
     */
    public synchronized void insertUsers(ArrayList<UserContract> userList) throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.insertUsers(userList);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Returns the connector's list as it comes. The null start value is replaced on success.
     */
    public synchronized ArrayList<UserContract> getUserList() throws SQLException {
        ArrayList<UserContract> result = null;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            result = mInternalConnector.getUserList();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return result;
    }

    /**
     * Looks up one user by string id and returns whatever the connector gives.
     */
    public synchronized UserContract getUser(String userId) throws SQLException {
        UserContract user = null;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            user = mInternalConnector.getUser(userId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return user;
    }

    /**
     * Removes users through a single connector call, with no filter.
     */
    public synchronized void deleteAllUsers() throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteAllUsers();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Inserts a single resource row.
     */
    public synchronized void insertResource(ResourceRow resourceRow)
    throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.insertResource(resourceRow);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Inserts a list of resource rows over one open connection.
     */
    public synchronized void insertResources(ArrayList<ResourceRow> resourcesList)
    throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.insertResources(resourcesList);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Returns the resource rows for the given type string.
     */
    public synchronized ArrayList<ResourceRow> getResourcesList(String type)
    throws SQLException {
        ArrayList<ResourceRow> result = null;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            result = mInternalConnector.getResourcesList(type);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return result;
    }

    /**
     * Looks up a resource by numeric id.
     */
    public synchronized ResourceRow getResourceById(long resourceId) throws SQLException {
        ResourceRow resourceRow = null;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            resourceRow = mInternalConnector.getResourceById(resourceId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return resourceRow;
    }

    /**
     * Looks up a resource by path string.
     */
    public synchronized ResourceRow getResourceByPath(String path) throws SQLException {
        ResourceRow result = null;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            result = mInternalConnector.getResourceByPath(path);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return result;
    }

    /**
     * Deletes the resource list with no filter argument.
     */
    public synchronized void deleteResourcesList() throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteResourcesList();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Deletes a resource by numeric id.
     */
    public synchronized void deleteResourceById(long resourceId) throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteResourceById(resourceId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Deletes a resource by path string.
     */
    public synchronized void deleteResourceByPath(String path) throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteResourceByPath(path);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Deletes resources by type string.
     */
    public synchronized void deleteResourceByType(String type) throws SQLException {
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            mInternalConnector.deleteResourceByType(type);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
    }

    /**
     * Returns the connector's boolean for the URL. The false start value is overwritten on
     * success.
     */
    public synchronized boolean isResourceDuplicated(String resourceUrl) throws SQLException {
        boolean result = false;
        initInternalConnector(mKey);
        try {
            mInternalConnector.open(mDbPath);
            result = mInternalConnector.isResourceDuplicated(resourceUrl);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mInternalConnector.close();
        }
        return result;
    }

    //Messaging

    public synchronized void insertMessage(Message message, MessagingConnector.BoxType boxType)
    throws SQLException {
        // Messaging methods open the messaging connector on the same file. boxType is forwarded as
        // given, so the three wrappers below differ only in the constant they pass.
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.insertMessage(message, boxType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized void insertInboxMessage(Message message)
    throws SQLException {
        // Fixes the box type to INBOX. The nested synchronized call reenters the lock this thread
        // already holds, so it cannot deadlock on itself.
        insertMessage(message, MessagingConnector.BoxType.INBOX);
    }

    public synchronized void insertOutboxMessage(Message message)
    throws SQLException {
        // Fixes the box type to OUTBOX.
        insertMessage(message, MessagingConnector.BoxType.OUTBOX);
    }

    public synchronized void insertSentboxMessage(Message message)
    throws SQLException {
        // Fixes the box type to SENTBOX.
        insertMessage(message, MessagingConnector.BoxType.SENTBOX);
    }

    public synchronized void insertMessages(ArrayList<Message> messagesList,
            MessagingConnector.BoxType boxType)
    throws SQLException {
        // List form: all messages reach the connector over one open connection.
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.insertMessages(messagesList, boxType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized void insertInboxMessages(ArrayList<Message> messagesList)
    throws SQLException {
        // List form with INBOX.
        insertMessages(messagesList, MessagingConnector.BoxType.INBOX);
    }

    public synchronized void insertOutboxMessages(ArrayList<Message> messagesList)
    throws SQLException {
        // List form with OUTBOX.
        insertMessages(messagesList, MessagingConnector.BoxType.OUTBOX);
    }

    public synchronized void insertSentboxMessages(ArrayList<Message> messagesList)
    throws SQLException {
        // List form with SENTBOX.
        insertMessages(messagesList, MessagingConnector.BoxType.SENTBOX);
    }

    /**
     * previousId is passed apart from message, so the connector receives the old identifier
     * alongside the new contents.
     */
    public synchronized void updateMessage(String previousId, Message message) throws SQLException {
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.updateMessage(previousId, message);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized void updateMessageBoxType(String messageId, MessagingConnector.BoxType newBoxType)
    throws SQLException {
        // Moves a message, found by id, to newBoxType with a single connector call.
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.updateMessageBoxType(messageId, newBoxType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized void deleteMessages() throws SQLException {
        // Deletes messages with no argument to narrow the deletion.
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.deleteMessages();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized void deleteMessageById(String messageId) throws SQLException {
        // Deletes one message by string id.
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.deleteMessageById(messageId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    /**
     * Calls getMessagesByBoxType with INBOX directly. Each of the three box getters has its own
     * open and close rather than sharing a helper.
     */
    public synchronized ArrayList<Message> getInboxMessages() throws SQLException {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByBoxType(MessagingConnector.BoxType.INBOX);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * Same as the inbox getter, with OUTBOX.
     */
    public synchronized ArrayList<Message> getOutboxMessages() throws SQLException {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByBoxType(MessagingConnector.BoxType.OUTBOX);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * Same as the inbox getter, with SENTBOX.
     */
    public synchronized ArrayList<Message> getSentboxMessages() throws SQLException {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByBoxType(MessagingConnector.BoxType.SENTBOX);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * limite and offset are forwarded unchanged together with the box type.
     */
    public synchronized ArrayList<Message> getMessagesByRange(MessagingConnector.BoxType boxType, int limite, int offset)
    throws SQLException {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByRange(boxType, limite, offset);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * There is no throws clause, but SQLException still propagates. filter is a Message whose
     * handling is left to the connector.
     */
    public synchronized ArrayList<Message> getMessagesByRangeFiltered(MessagingConnector.BoxType boxType,
           int limit, int offset, Message filter)
    {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByRangeFiltered(boxType, limit, offset, filter);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * Paged INBOX form, reentering the lock held by this thread.
     */
    public synchronized ArrayList<Message> getInboxMessagesByRange(int limite, int offset)
    throws SQLException {
        return getMessagesByRange(MessagingConnector.BoxType.INBOX, limite, offset);
    }

    /**
     * Paged OUTBOX form.
     */
    public synchronized ArrayList<Message> getOutboxMessagesByRange(int limite, int offset)
    throws SQLException {
        return getMessagesByRange(MessagingConnector.BoxType.OUTBOX, limite, offset);
    }

    /**
     * Paged SENTBOX form.
     */
    public synchronized ArrayList<Message> getSentboxMessagesByRange(int limite, int offset)
    throws SQLException {
        return getMessagesByRange(MessagingConnector.BoxType.SENTBOX, limite, offset);
    }

    /**
     * Paged and filtered INBOX form.
     */
    public synchronized ArrayList<Message> getInboxMessagesByRangeFiltered(int limit, int offset, Message filter)
    throws SQLException {
        return getMessagesByRangeFiltered(MessagingConnector.BoxType.INBOX, limit, offset, filter);
    }

    /**
     * Paged and filtered OUTBOX form.
     */
    public synchronized ArrayList<Message> getOutboxMessagesByRangeFiltered(int limit, int offset, Message filter)
    throws SQLException {
        return getMessagesByRangeFiltered(MessagingConnector.BoxType.OUTBOX, limit, offset, filter);
    }

    /**
     * Paged and filtered SENTBOX form.
     */
    public synchronized ArrayList<Message> getSentboxMessagesByRangeFiltered(int limit, int offset, Message filter)
    throws SQLException {
        return getMessagesByRangeFiltered(MessagingConnector.BoxType.SENTBOX, limit, offset, filter);
    }

    /**
     * Returns messages for one category id, with no paging.
     */
    public synchronized ArrayList<Message> getMessagesByCategory(long idCategory) throws SQLException {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByCategory(idCategory);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * Category id plus limit and offset.
     */
    public synchronized ArrayList<Message> getMessagesByCategoryRange(long idCategory, int limit, int offset) throws SQLException {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByCategoryRange(idCategory, limit, offset);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * Category id, paging and a Message filter.
     */
    public synchronized ArrayList<Message> getMessagesByCategoryRangeFiltered(long idCategory, int limit, int offset, Message filter)
    throws SQLException {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByCategoryRangeFiltered(idCategory, limit, offset, filter);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * Combines category, box type, paging and filter in one connector call.
     */
    public synchronized ArrayList<Message> getMessagesByCategoryAndBoxTypeRangeFiltered(long idCategory, MessagingConnector.BoxType boxType,
            int limit, int offset, Message filter) throws SQLException
    {
        ArrayList<Message> messagesList = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesList = mMessagingConnector.getMessagesByCategoryAndBoxTypeRangeFiltered(
                    idCategory, boxType, limit, offset, filter);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesList;
    }

    /**
     * Looks up one message by string id.
     */
    public synchronized Message getMessageById(String messageId) throws SQLException {
        Message message = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            message = mMessagingConnector.getMessageById(messageId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return message;
    }

    /**
     * The -1 start value never reaches the caller: the connector's count replaces it, or an
     * exception propagates.
     */
    public synchronized int getNotDownloadedMessagesCountByBoxType(MessagingConnector.BoxType boxType)
        throws SQLException
    {
        int result = -1;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            result = mMessagingConnector.getNotDownloadedMessagesCountByBoxType(boxType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return result;
    }

    /**
     * Returns the connector's timestamp string as it comes.
     */
    public synchronized String getLastMessageTimestamp() throws SQLException {
        String timestamp = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            timestamp = mMessagingConnector.getLastMessageTimestamp();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return timestamp;
    }

    /**
     * Same lookup, narrowed by box type.
     */
    public synchronized String getLastMessageTimestampByBoxType(MessagingConnector.BoxType boxType)
        throws SQLException
    {
        String timestamp = null;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            timestamp = mMessagingConnector.getLastMessageTimestampByBoxType(boxType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return timestamp;
    }

    /**
     * Same -1 rule as above: the caller sees only the connector's count.
     */
    public synchronized int getMessagesCountByBoxType(MessagingConnector.BoxType boxType)
        throws SQLException
    {
        int messagesCount = -1;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesCount = mMessagingConnector.getMessagesCountByBoxType(boxType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesCount;
    }

    /**
     * Same -1 rule, keyed by category id.
     */
    public synchronized int getMessagesCountByCategory(long idCategory) throws SQLException {
        int messagesCount = -1;
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            messagesCount = mMessagingConnector.getMessagesCountByCategory(idCategory);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return messagesCount;
    }

    public synchronized void insertMessageCategory(MessageCategory messageCategory)
    throws SQLException {
        // Inserts a single category.
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.insertMessageCategory(messageCategory);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized void insertMessageCategories(ArrayList<MessageCategory> messageCategories)
    throws SQLException {
        // Inserts a list of categories over one connection.
        initMessagingConnector(mKey);
        try {
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.insertMessageCategories(messageCategories);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized void deleteMessageCategories()
    throws SQLException {
        // Deletes all categories with no filter, using the same open-forward-close cycle.
        try {
            initMessagingConnector(mKey);
            mMessagingConnector.open(mDbPath);
            mMessagingConnector.deleteMessageCategories();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
    }

    public synchronized ArrayList<MessageCategory> getMessageCategories() throws SQLException {
        ArrayList<MessageCategory> categoryList = null;
        // Returns the connector's category list as it comes.
        try {
            initMessagingConnector(mKey);
            mMessagingConnector.open(mDbPath);
            categoryList = mMessagingConnector.getMessageCategories();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return categoryList;
    }

    public synchronized MessageCategory getMessageCategoryById(long categoryId) throws SQLException {
        MessageCategory category = null;
        // Looks up a category by numeric id.
        try {
            initMessagingConnector(mKey);
            mMessagingConnector.open(mDbPath);
            category = mMessagingConnector.getMessageCategoryById(categoryId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mMessagingConnector.close();
        }
        return category;
    }

    //Fleet

    public synchronized void insertPositionInfo(PositionInfo positionInfo) throws SQLException {
        // Fleet methods follow the same cycle with the fleet connector, creating it inside the try
        // block just before opening.
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertPositionInfo(positionInfo);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * sendLimit is forwarded unchanged. The returned list object comes straight from the
     * connector.
     */
    public synchronized PositionInfoList getPositionInfoList(int sendLimit) throws SQLException {
        PositionInfoList positionInfoList = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            positionInfoList = mFleetConnector.getPositionInfoList(sendLimit);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return positionInfoList;
    }

    /**
     * Takes the same sendLimit parameter as getPositionInfoList and forwards it unchanged to
     * deleteLastPositionInfo.
     */
    public synchronized void deleteLastPositionInfo(int sendLimit) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deleteLastPositionInfo(sendLimit);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Deletes position info with no limit argument.
     */
    public synchronized void deletePositionInfo() throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deletePositionInfo();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Stores one TrackingInfo.
     */
    public synchronized void insertTrackingInfo(TrackingInfo trackingInfo) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertTrackingInfo(trackingInfo);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Returns the connector's TrackingInfo as it comes.
     */
    public synchronized TrackingInfo getTrackingInfo() throws SQLException {
        TrackingInfo trackingInfo = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            trackingInfo = mFleetConnector.getTrackingInfo();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return trackingInfo;
    }

    /**
     * Deletes tracking info with no argument to narrow the deletion.
     */
    public synchronized void deleteTrackingInfo() throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deleteTrackingInfo();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Inserts a single vehicle.
     */
    public synchronized void insertVehicle(Vehicle vehicle) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertVehicle(vehicle);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Inserts a list of vehicles over one open connection.
     */
    public synchronized void insertVehicles(ArrayList<Vehicle> vehicles) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertVehicles(vehicles);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Returns the connector's vehicle list.
     */
    public synchronized ArrayList<Vehicle> getVehicles() throws SQLException {
        ArrayList<Vehicle> vehicles = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicles = mFleetConnector.getVehicles();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicles;
    }

    /**
     * Looks up a vehicle by its long id.
     */
    public synchronized Vehicle getVehicleByUID(long vehicleUniqueID) throws SQLException {
        Vehicle vehicle = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicle = mFleetConnector.getVehicleByUID(vehicleUniqueID);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicle;
    }

    /**
     * Deletes vehicles with no filter.
     */
    public synchronized void deleteVehicles() throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deleteVehicles();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Inserts a single vehicle state.
     */
    public synchronized void insertVehicleState(VehicleState vehicleState) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertVehicleState(vehicleState);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Inserts a list of vehicle states over one connection.
     */
    public synchronized void insertVehicleStates(ArrayList<VehicleState> vehicleStates) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertVehicleStates(vehicleStates);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Returns the connector's list of states.
     */
    public synchronized ArrayList<VehicleState> getVehicleStates() throws SQLException {
        ArrayList<VehicleState> vehicleStates = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicleStates = mFleetConnector.getVehicleStates();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicleStates;
    }

    /**
     * Looks up a state by int id; the final modifier only stops reassignment inside this method.
     */
    public synchronized VehicleState getVehicleStateById(final int vehicleId) throws SQLException {
        VehicleState vehicleState = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicleState = mFleetConnector.getVehicleStateById(vehicleId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicleState;
    }

    /**
     * The auto flag is forwarded unchanged to getVehicleStatesAuto.
     */
    public synchronized ArrayList<VehicleState> getVehicleStatesAuto(boolean auto) throws SQLException {
        ArrayList<VehicleState> vehicleStates = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicleStates = mFleetConnector.getVehicleStatesAuto(auto);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicleStates;
    }

    /**
     * Deletes vehicle states with no filter.
     */
    public synchronized void deleteVehicleStates() throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deleteVehicleStates();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Despite its plural name, this takes one VehicleAlarm and forwards it to the connector's
     * single-item insertVehicleAlarm. The list overload below uses insertVehicleAlarms.
     */
    public synchronized void insertVehicleAlarms(VehicleAlarm vehicleAlarm) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertVehicleAlarm(vehicleAlarm);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * List overload: all alarms go over one open connection.
     */
    public synchronized void insertVehicleAlarms(ArrayList<VehicleAlarm> vehicleAlarms) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertVehicleAlarms(vehicleAlarms);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Returns the connector's alarm list.
     */
    public synchronized ArrayList<VehicleAlarm> getVehicleAlarms() throws SQLException {
        ArrayList<VehicleAlarm> vehicleAlarms = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicleAlarms = mFleetConnector.getVehicleAlarms();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicleAlarms;
    }

    /**
     * Looks up an alarm by int id, forwarded unchanged.
     */
    public synchronized VehicleAlarm getVehicleAlarmById(final int vehicleId) throws SQLException {
        VehicleAlarm vehicleAlarm = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicleAlarm = mFleetConnector.getVehicleAlarmById(vehicleId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicleAlarm;
    }

    /**
     * The auto flag is forwarded unchanged to getVehicleAlarmsAuto.
     */
    public synchronized ArrayList<VehicleAlarm> getVehicleAlarmsAuto(boolean auto) throws SQLException {
        ArrayList<VehicleAlarm> vehicleAlarms = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            vehicleAlarms = mFleetConnector.getVehicleAlarmsAuto(auto);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return vehicleAlarms;
    }

    /**
     * Deletes vehicle alarms with no filter.
     */
    public synchronized void deleteVehicleAlarms() throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deleteVehicleAlarms();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Inserts one alarm log.
     */
    public synchronized void insertAlarmLog(AlarmLog alarmLog) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertAlarmLog(alarmLog);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Inserts an AlarmLogList in one call.
     */
    public synchronized void insertAlarmLogs(AlarmLogList alarmLogList) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.insertAlarmLogs(alarmLogList);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * sendLimit is forwarded unchanged. The list object comes straight from the connector.
     */
    public synchronized AlarmLogList getAlarmLogs(int sendLimit) throws SQLException {
        AlarmLogList alarmLogList = null;
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            alarmLogList = mFleetConnector.getAlarmLogs(sendLimit);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
        return alarmLogList;
    }

    /**
     * Takes the same sendLimit parameter as getAlarmLogs and forwards it to deleteLastAlarmLogs.
     */
    public synchronized void deleteLastAlarmLogs(int sendLimit) throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deleteLastAlarmLogs(sendLimit);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    /**
     * Deletes alarm logs with no limit argument.
     */
    public synchronized void deleteAlarmLogs() throws SQLException {
        try {
            initFleetConnector(mKey);
            mFleetConnector.open(mDbPath);
            mFleetConnector.deleteAlarmLogs();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFleetConnector.close();
        }
    }

    //Field Services

    public synchronized void insertTemplate(TemplateMobileContract template) throws SQLException {
        // Field-service methods create the field-services connector if it is missing, open it,
        // forward the call, and close it in finally. This one inserts one template.
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertTemplate(template);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Inserts a list of templates over one open connection.
     */
    public synchronized void insertTemplates(ArrayList<TemplateMobileContract> templates) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertTemplates(templates);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Inserts one task.
     */
    public synchronized void insertTask(TaskMobileContract task) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertTask(task);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Inserts a list of tasks over one connection.
     */
    public synchronized void insertTasks(ArrayList<TaskMobileContract> tasks) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertTasks(tasks);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Inserts one attachment.
     */
    public synchronized void insertAttachment(Attachment attachment) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertAttachment(attachment);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Inserts a list of attachments over one connection.
     */
    public synchronized void insertAttachments(ArrayList<Attachment> attachments) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertAttachments(attachments);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Inserts one element.
     */
    public synchronized void insertElement(ElementContract element) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertElement(element);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Inserts a list of elements over one connection.
     */
    public synchronized void insertElements(ArrayList<ElementContract> elements) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertElements(elements);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Passes one TemplateGroupElementContract to insertGroupElements.
     */
    public synchronized void insertGroupElements(TemplateGroupElementContract templateGroupElement) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertGroupElements(templateGroupElement);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Links one task id to a template id.
     */
    public synchronized void insertTemplateTask(long idTemplate, long idTask) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertTemplateTask(idTemplate, idTask);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Links a list of tasks to one template id over a single connection.
     */
    public synchronized void insertTemplateTask(long idTemplate, ArrayList<TaskMobileContract> tasks) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.insertTemplateTask(idTemplate, tasks);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes templates with no filter.
     */
    public synchronized void deleteTemplates() throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteTemplates();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes one template by id.
     */
    public synchronized void deleteTemplateById(long templateId) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteTemplateById(templateId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes tasks with no filter.
     */
    public synchronized void deleteTasks() throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteTasks();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes one task by id.
     */
    public synchronized void deleteTaskById(long taskId) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteTaskById(taskId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes attachments with no filter.
     */
    public synchronized void deleteAttachments() throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteAttachments();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes one attachment by id.
     */
    public synchronized void deleteAttachmentById(long attachmentId) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteAttachmentById(attachmentId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes elements with no filter.
     */
    public synchronized void deleteElements() throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteElements();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes one element by id.
     */
    public synchronized void deleteElementById(long elementId) throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteElementById(elementId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes group elements with no filter.
     */
    public synchronized void deleteGroupElements() throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteGroupElements();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * Deletes template-task links with no filter.
     */
    public synchronized void deleteTemplateTask() throws SQLException {
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            mFieldServicesConnector.deleteTemplateTask();
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
    }

    /**
     * companyId and templateType are forwarded unchanged, and the template list comes straight
     * from the connector.
     */
    public synchronized ArrayList<TemplateMobileContract> getTemplates(long companyId, int templateType) throws SQLException {
        ArrayList<TemplateMobileContract> templates = null;
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            templates = mFieldServicesConnector.getTemplates(companyId, templateType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
        return templates;
    }

    /**
     * Same two arguments as getTemplates, returning the connector's task list.
     */
    public synchronized ArrayList<TaskMobileContract> getTasks(long companyId, int templateType) throws SQLException {
        ArrayList<TaskMobileContract> tasks = null;
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            tasks = mFieldServicesConnector.getTasks(companyId, templateType);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
        return tasks;
    }

    /**
     * Returns the attachments whose owner id the connector matches.
     */
    public synchronized ArrayList<Attachment> getAttachmentsByOwnerId(long ownerId) throws SQLException {
        ArrayList<Attachment> attachments = null;
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            attachments = mFieldServicesConnector.getAttachmentsByOwnerId(ownerId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
        return attachments;
    }

    /**
     * Looks up one attachment by id.
     */
    public synchronized Attachment getAttachmentById(long attachmentId) throws SQLException {
        Attachment attachment = null;
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            attachment = mFieldServicesConnector.getAttachmentById(attachmentId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
        return attachment;
    }

    /**
     * templateId and companyId reach the connector in that order.
     */
    public synchronized ArrayList<ElementContract> getElements(long templateId, long companyId) throws SQLException {
        ArrayList<ElementContract> elements = null;
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            elements = mFieldServicesConnector.getElements(templateId, companyId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
        return elements;
    }

    /**
     * groupId has no start value. Java accepts this because the catch always rethrows, so the
     * return is reached only after the connector has assigned it.
     */
    public synchronized long getGroupId(long templateId, long taskId) throws SQLException {
        long groupId;
        initFieldServicesConnector(mKey);
        try {
            initFieldServicesConnector(mKey);
            mFieldServicesConnector.open(mDbPath);
            groupId = mFieldServicesConnector.getGroupId(templateId, taskId);
        } catch (SQLException e) {
            throw e;
        }
        finally {
            mFieldServicesConnector.close();
        }
        return groupId;
    }

    //Connectors initialization

    private void initEntitiesConnector(String password) {
        // Creates the connector once with the given password. Later calls leave the existing
        // connector untouched, so a password passed after creation has no effect.
        if (mEntitiesConnector == null) {
            mEntitiesConnector = new EntitiesConnector(password);
        }
    }

    private void initInternalConnector(String password) {
        // Same create-once rule for the internal connector.
        if (mInternalConnector == null) {
            mInternalConnector = new InternalConnector(password);
        }
    }

    private void initMessagingConnector(String password) {
        // Same create-once rule for the messaging connector.
        if (mMessagingConnector == null) {
            mMessagingConnector = new MessagingConnector(password);
        }
    }

    private void initFleetConnector(String password) {
        // Same create-once rule for the fleet connector.
        if (mFleetConnector == null) {
            mFleetConnector = new FleetConnector(password);
        }
    }

    private void initFieldServicesConnector(String password) {
        // Same create-once rule for the field-services connector.
        if (mFieldServicesConnector == null) {
            mFieldServicesConnector = new FieldServicesConnector(password);
        }
    }

    /**
     * Decides from the first 16 bytes alone. Any mismatch with the plain header counts as
     * encrypted. Any IOException, including FileNotFoundException for a missing file, counts as
     * not encrypted.
     */
    private boolean isDatabaseEncrypted(File file) {
        try {
            // Sixteen bytes matches the length of the header array below.
            byte[] buffer = new byte[16];
            // Plain SQLite file header: "SQLite format 3\0"
            byte[] databaseHeader = new byte[] {
                0x53, 0x51, 0x4c, 0x69,
                0x74, 0x65, 0x20, 0x66,
                0x6f, 0x72, 0x6d, 0x61,
                0x74, 0x20, 0x33, 0x00
            };

            FileInputStream inputStream = new FileInputStream(file);
            // An empty file leaves the buffer all zero, which differs from the header, so it is
            // reported as encrypted.
            inputStream.read(buffer, 0, 16);
            inputStream.close();

            // Arrays.equals compares length and every element. Both arrays are 16 long, so this is
            // a byte-by-byte match.
            return !Arrays.equals(databaseHeader, buffer);
        }
        catch (IOException e) {
            // Returning false makes initDB treat an unreadable existing file as plain. With mKey
            // set, it will then call changeDatabaseKey(file, "", mKey).
            return false;
        }
    }

    private void changeDatabaseKey(File file, String oldKey, String newKey) {
        // Opens the file directly with SQLiteDatabase rather than through a connector, and initDB
        // calls this before any connector exists. The null argument is the cursor factory.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            if (!TextUtils.isEmpty(oldKey)) {
                // Doubling each single quote keeps the key inside the SQL string literal. For
                // example, a key of ab'c becomes 'ab''c'.
                database.execSQL(String.format("PRAGMA key='%s'", oldKey.replace("'", "''")));
            }
            // rekey runs after key, so the file is first unlocked with the old key and then
            // rewritten with newKey. newKey is escaped the same way.
            database.execSQL(String.format("PRAGMA rekey='%s'", newKey.replace("'", "''")));
        }
        finally {
            database.close();
        }
    }
}
