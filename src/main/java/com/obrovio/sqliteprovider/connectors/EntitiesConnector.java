/*
 * Stores entity rows in SQLite tables on Android and reads them back, keeping sync bookkeeping for
 * each row in system columns whose names start with $. These columns hold an I/U/D/X action flag,
 * a ready-to-send flag, an update timestamp, a delay, a comma list of changed columns and an
 * operation id. Writes through insertEntity, insert and the entity-mode update set those columns.
 * Readers such as getDataEntity, getDataToShow and getDataToSend turn cursors back into EntityRow
 * lists, each with a parallel list of row states. The nested Queries class formats most SQL
 * strings, which the connector runs on the mDb handle it shares with BaseConnector. Binary columns
 * hold file paths, so deleting rows also removes the file and its thumbnail.
 */
package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.Globals;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.entities.SingleQuery;
import com.obrovio.sqliteprovider.connectors.entities.TableInfo;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteException;

/**
 * Relies on BaseConnector for mDb, isOpen, checkIfTableExists, the transaction helpers,
 * getTableInfo and getInteger. Several entity readers quietly do nothing when mDb is null or
 * closed, while the map-based methods throw SQLiteException instead.
 */
public class EntitiesConnector extends BaseConnector {

    public EntitiesConnector(String connectionString) {
        super(connectionString);
    }

    public boolean check(String connectionString) {
        return super.check(connectionString);
    }

    public void init(String connectionString) {

    }

    public void createEntity(EntityVersion entity) {

        if (checkIfTableExists(entity.getName())) {
            String sqlSelect = Queries.getTableInfo(entity.getName());

            Cursor cursor = mDb.rawQuery(sqlSelect, null);

            int columnsCount = cursor.getColumnCount();
            ArrayList<FieldVersion> fields = new ArrayList<FieldVersion>();

            if (cursor.moveToFirst()) {
                do {
                    FieldVersion f = new FieldVersion();
                    for (int i = 0; i < columnsCount; i++) {

                        String column_name = cursor.getColumnName(i);
                        String column_value = cursor.getString(i);

                        if (column_name.equals("name")) {
                            f.setName(column_value);
                        } else if (column_name.equals("type")) {
                            // Declared type blob is normalised to the BYTE field type so that it
                            // lines up with the type names used elsewhere, such as in
                            // getRealFilter.
                            if ("blob".equalsIgnoreCase(column_value))
                                column_value = "BYTE";
                            f.setFieldType(column_value);
                        } else if (column_name.equals("notnull")) {
                            f.setRequired(Boolean.parseBoolean(column_value));
                        } else if (column_name.equals("pk")) {
                            f.setPK(Boolean.parseBoolean(column_value));
                        }
                    }
                    fields.add(f);
                } while (cursor.moveToNext());
            }

            //Compara los campos
            cursor.close();
            EntityVersion oldEntity = new EntityVersion();
            oldEntity.setName(entity.getName());
            oldEntity.setColumns(fields);

            // Matching is by exact, case-sensitive name only. Existing columns are never dropped
            // or retyped, so a field removed from the entity keeps its column in the table.
            for (FieldVersion newField : entity.getColumns()) {
                boolean existsField = false;
                for (FieldVersion oldField : oldEntity.getColumns()) {
                    if (newField.getName().equals(oldField.getName())) {
                        existsField = true;
                        break;
                    }
                }

                if (!existsField) {
                    // SQLite's ALTER TABLE adds one column per statement, so each missing field is
                    // wrapped in its own single-column EntityVersion before Queries.alterTable
                    // builds the statement.
                    ArrayList<FieldVersion> newFields = new ArrayList<FieldVersion>();
                    newFields.add(newField);
                    EntityVersion fieldToCreate = new EntityVersion();
                    fieldToCreate.setName(entity.getName());
                    fieldToCreate.setColumns(newFields);

                    String sql = Queries.alterTable(fieldToCreate);
                    mDb.execSQL(sql);
                }
            }

        } else {
            // A new table gets the entity's fields as TEXT plus every system column, with the
            // defaults set in Queries.createEntity.
            mDb.execSQL(Queries.createEntity(entity));
        }

    }

    /**
     * Writes the serialized rows of entityVersion into its table inside one transaction. Each row
     * is inserted or updated by matching its $PK against stored rows, and rows marked Deleted are
     * removed. Returns false when the database is closed, there is no serialized data or entity,
     * the table is missing, or an insert or update reports -1.
     */
    public boolean insertEntity(EntityVersion entityVersion, ActionOperation action, Boolean isSentData) {

        if (mDb != null && mDb.isOpen() && entityVersion.getXmlDataSerialized() != null) {
            boolean isInsertMode = (action == ActionOperation.INSERT);
            Entity entity = entityVersion.getXmlDataSerialized().getEntity();
            // The row-state list runs parallel to the rows and is read by index i. Whenever action
            // is not UPDATE, it must have at least as many entries as there are rows.
            ArrayList<String> _rowState = entityVersion.getXmlRowState();

            if (entity != null) {

                if (checkIfTableExists(entityVersion.getName())) {
                    // Finds existing rows for all incoming $PK values in one query instead of one
                    // query per row; rows with an empty $PK are never found here.
                    HashMap<String, Integer> existingRowIds = getExistingRowIds(entityVersion.getName(), entity.getRows());

                    int rowsCount = entity.getRows().size();

                    try {
                        // The loop runs between beginTransaction and endTransaction, and
                        // setTransactionSuccessful is reached only after every row was written.
                        beginTransaction();
                        for (int i = 0; i < rowsCount; i++) {
                            EntityRow row = entity.getRowAt(i);
                            ContentValues vs = new ContentValues();

                            boolean update = false;
                            int rowid = 0;
                            ActionOperation rowAction = action;

                            // For any action but UPDATE the target row is found by $PK. Example:
                            // with action INSERT, a row whose $PK is already stored becomes an
                            // update of that rowid, flagged U, while an unknown $PK becomes a
                            // fresh insert flagged I.
                            if (action != ActionOperation.UPDATE) {
                                Integer rowidIfExists = existingRowIds.get(row.getColumnValue("$PK"));

                                if (rowidIfExists != null) {
                                    // A stored row whose incoming state is Deleted is removed,
                                    // together with its binary files, through deleteRow, and
                                    // nothing else is written for it.
                                    if (_rowState.get(i).equals("Deleted")) {
                                        deleteRow(entityVersion, row);
                                        continue;
                                    }

                                    update = true;
                                    rowid = rowidIfExists;

                                    // DEFAULT keeps the row action as DEFAULT even on update, so
                                    // no $action_operation is written and the stored flag stays as
                                    // it was.
                                    if (action != ActionOperation.DEFAULT)
                                        rowAction = ActionOperation.UPDATE;
                                } else if (_rowState.get(i).equals("Deleted")) {
                                    // A Deleted row that is not stored has nothing to remove and
                                    // is skipped.
                                    continue;
                                }

                            } else {
                                // With UPDATE the row is addressed by the rowid it carries, and
                                // the $PK lookup and row states are not used.
                                update = true;
                                rowid = row.getRowId();
                            }

                            // Only INSERT, UPDATE and DELETE write a flag. A new row under
                            // INSERT_UPDATE or DEFAULT gets the column default X from the table
                            // definition.
                            if (rowAction == ActionOperation.INSERT) {
                                vs.put("'$action_operation'", "I");
                            } else if (rowAction == ActionOperation.UPDATE) {
                                vs.put("'$action_operation'", "U");
                            } else if (rowAction == ActionOperation.DELETE) {
                                vs.put("'$action_operation'", "D");
                            }

                            // A null isSentData leaves $ready_to_send untouched, so a fresh insert
                            // keeps the table default false.
                            if (isSentData != null) {
                                vs.put("'$ready_to_send'", String.valueOf(isSentData));
                            }

                            // Stores epoch milliseconds as a number. getDataToSend adds $delay to
                            // it and compares with the caller's currentTime.
                            long updateDate = System.currentTimeMillis();
                            vs.put("'$update_date'", updateDate);

                            // Names are quoted the same way as columnName below, so the contains
                            // test matches. These columns bypass the entity-field check and fall
                            // back to getHiddenFieldDefaultValue.
                            ArrayList<String> hiddenFieldNames = new ArrayList<String>();
                            hiddenFieldNames.add("'$HDN_DateTime'");
                            hiddenFieldNames.add("'$HDN_XCoord'");
                            hiddenFieldNames.add("'$HDN_YCoord'");
                            hiddenFieldNames.add("'$PK'");

                            //Obtiene los campos a insertar.
                            for (EntityColumn c : row.getColumns()) {
                                if (c != null) {
                                    // ContentValues keys carry single quotes around the column
                                    // name here and in convertMapToContentValues, and
                                    // setUpdateFields looks keys up in this same quoted form.
                                    String columnName = "'" + c.getName() + "'";

                                    if (!hiddenFieldNames.contains(columnName)) {
                                        // A row column is written only when entityVersion declares
                                        // a field of the same name, so unknown columns are dropped
                                        // silently.
                                        for (FieldVersion f : entityVersion.getColumns()) {
                                            if (c.getName().equals(f.getName())) {
                                                String value_to_save = c.getValue();

                                                boolean hasValue = ((value_to_save != null) && (!value_to_save.equals("")));

                                                // An emptied BINARY field loses its stored file.
                                                // deleteBlobPath must run now, while the row still
                                                // holds the old path, because the write below blanks
                                                // it.
                                                if (f.getFieldType().equals("BINARY") && !hasValue)
                                                    deleteBlobPath(entityVersion.getName(), c.getName(), row.getColumnValue("$PK"));

                                                // Null and empty values are both stored as an empty
                                                // string, never as SQL NULL.
                                                value_to_save = hasValue ? value_to_save : "";

                                                try {
                                                    vs.put(columnName, value_to_save);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            }
                                        }

                                    } else {
                                        // Coordinates default to 0 and the other hidden fields to
                                        // an empty string when the row gives no value.
                                        String defaultValue = getHiddenFieldDefaultValue(c.getName());

                                        String value_to_save = c.getValue();
                                        boolean hasValue = ((value_to_save != null) && (!value_to_save.equals("")));

                                        value_to_save = hasValue ? value_to_save : defaultValue;
                                        vs.put(columnName, value_to_save);
                                    }

                                }

                            }

                            // Updates only the row found by rowid, so the update never touches
                            // other rows that share values.
                            if (update) { //Comprueba si el elemento ya existe

                                String rowid_where = "rowid=?";
                                String[] whereArgs = {String.valueOf(rowid)};

                                //Actualiza los campos del registro previo
                                if (isInsertMode) {
                                    // In INSERT mode the changed-column list is merged before the
                                    // update, because setUpdateFields compares vs with the values
                                    // still stored. Run after the update, it would find no
                                    // differences.
                                    setUpdateFields(entityVersion.getName(), vs, rowid_where, whereArgs);
                                }

                                long r = mDb.update(entityVersion.getName(), vs, rowid_where, whereArgs);

                                // Returning here skips setTransactionSuccessful, so endTransaction
                                // in the finally block runs without the success mark.
                                if (r == -1) {
                                    return false;
                                }
                            } else {
                                if (action == ActionOperation.INSERT) {
                                    // A fresh row under INSERT counts every user column as
                                    // changed, so getDataToSend sends all of its fields.
                                    setAllUpdateFields(entityVersion.getName(), vs);
                                }

                                // Each inserted row gets a new random operation id, while updated
                                // rows keep the one they already have.
                                String operationId = UUID.randomUUID().toString();
                                vs.put("'$operation_id'", operationId);

                                long r = mDb.insert(entityVersion.getName(), null, vs);
                                if (r == -1) {
                                    return false;
                                }
                            }

                            vs.clear();
                        }

                        // Reached only when every row was written, so the whole batch is committed
                        // together.
                        setTransactionSuccessful();
                    } catch (Exception e) {
                        // The exception is rethrown unchanged, and endTransaction still runs in
                        // finally before it leaves.
                        throw e;
                    } finally {
                        endTransaction();
                    }

                } else {
                    return false;
                }

            } else {
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Maps each stored $PK among the given rows to its rowid, returning an empty map when there
     * are no rows or none has a $PK. If several stored rows share a $PK, the last one read wins.
     */
    private HashMap<String, Integer> getExistingRowIds(String entityName, ArrayList<EntityRow> rows) {
        HashMap<String, Integer> rowIds = new HashMap<String, Integer>();

        if (rows != null && rows.size() > 0) {
            String inValues = getInPkValues(rows);

            if (!TextUtils.isEmpty(inValues)) {
                // The IN list comes from getInPkValues, which has already quoted and escaped each
                // value.
                String select = "SELECT [$PK],rowid from " + entityName + " WHERE [$PK] in (" + inValues + ")";
                Cursor cursor = mDb.rawQuery(select, null);

                if (cursor.moveToFirst()) {
                    do {
                        rowIds.put(cursor.getString(0), cursor.getInt(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return rowIds;
    }

    /**
     * Builds a quoted, comma-separated SQL literal list of the rows' $PK values. Empty ones are
     * skipped and single quotes are doubled. Example: $PK values a, empty and o'k give 'a','o''k'.
     */
    private String getInPkValues(ArrayList<EntityRow> rows) {
        StringBuilder inValues = new StringBuilder();

        if (rows != null && rows.size() > 0) {
            int rowsSize = rows.size();
            for (int i = 0; i < rowsSize; i++) {
                String pkValue = rows.get(i).getColumnValue("$PK");
                if (!TextUtils.isEmpty(pkValue)) {
                    if (inValues.length() > 0) {
                        inValues.append(",");
                    }

                    inValues.append("'" + pkValue.replace("'", "''") + "'");
                }
            }
        }

        return inValues.toString();
    }

    /**
     * Loads one page of rows into entityVersion's serialized data, filtered by action flag and by
     * a where clause or relationship, and fills the parallel row-state list that insertEntity
     * reads. Nothing changes when the database is closed or the table does not exist.
     */
    public void getDataEntity(EntityVersion entityVersion, RelationSchema relationship, String lastDestinationValue, ActionOperation action, String where, int offset, int length, boolean generateRowId) {
        if (mDb != null && mDb.isOpen()) {
            Entity entity = new Entity();
            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) {
                String sql = Queries.getDataEntity(entityVersion.getName(), relationship, lastDestinationValue, action, where, offset, length);
                Cursor mCursor = mDb.rawQuery(sql, null);

                // The flag is declared once outside the row loop, and every row of an entity table
                // has the $action_operation column, so each row overwrites it before it is mapped
                // to a state.
                String actionOperation = "X";
                ArrayList<EntityRow> rows = new ArrayList<EntityRow>();
                ArrayList<String> rowsState = new ArrayList<String>();
                entity.setRows(rows);

                if (mCursor.moveToFirst()) {
                    do {
                        EntityRow r = new EntityRow();
                        r.setTableName(entity.getName());

                        // The query selects rowid first, so column 0 is the rowid and the value
                        // loop starts at index 1.
                        int _rowid = mCursor.getInt(0);
                        r.setRowId(_rowid);

                        int columnCount = mCursor.getColumnCount();
                        String[] columnNames = mCursor.getColumnNames();
                        ArrayList<EntityColumn> cols = new ArrayList<EntityColumn>();
                        // These system columns are copied alongside the entity fields. $PK is
                        // added only when generateRowId is set.
                        ArrayList<String> hiddenColumns = new ArrayList<String>();
                        hiddenColumns.add("$HDN_DateTime");
                        hiddenColumns.add("$HDN_XCoord");
                        hiddenColumns.add("$HDN_YCoord");
                        if (generateRowId) {
                            hiddenColumns.add("$PK");
                        }

                        for (int i = 1; i < columnCount; i++) {

                            for (FieldVersion f : entityVersion.getColumns()) {
                                if (columnNames[i].equals(f.getName())) {
                                    EntityColumn col = new EntityColumn();
                                    col.setName(columnNames[i]);
                                    // A SQL NULL becomes an empty string in the returned column.
                                    col.setValue((mCursor.getString(i) != null) ? mCursor.getString(i) : "");
                                    cols.add(col);
                                    break;
                                }
                            }

                            for (String hidden : hiddenColumns) {
                                if (columnNames[i].equals(hidden)) {
                                    EntityColumn col = new EntityColumn();
                                    col.setName(columnNames[i]);
                                    col.setValue((mCursor.getString(i) != null) ? mCursor.getString(i) : "");
                                    cols.add(col);
                                    break;
                                }
                            }

                            // The flag is read into the row state but is not itself copied into
                            // the row's columns.
                            if (columnNames[i].equals("$action_operation")) {
                                actionOperation = mCursor.getString(i);
                            }

                        }
                        r.setColumns(cols);
                        rows.add(r);

                        if (actionOperation.equals("I")) {
                            rowsState.add("Added");
                        } else if (actionOperation.equals("U")) {
                            rowsState.add("Modified");
                        } else if (actionOperation.equals("D")) {
                            rowsState.add("Deleted");
                        } else {
                            rowsState.add("Unchanged");
                        }

                    } while (mCursor.moveToNext());

                    // Row states are replaced only when the cursor has rows. On an empty result
                    // the entity gets no rows but the previous row-state list is kept.
                    entity.setRows(rows);
                    entityVersion.setXmlRowState(rowsState);
                }

                // Set even for an empty result, so a caller can always read an entity with a name
                // and a row list after the table check passes.
                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
                mCursor.close();
            }
        }
    }

    /**
     * Reads rows for display with the same column mapping as getDataEntity. It does not copy the
     * $HDN columns, it has no action filter, and it can order by orderByFirstField. The query
     * keeps rows that are settled (X) or not yet marked ready to send.
     */
    public void getDataToShow(EntityVersion entityVersion, RelationSchema relationship, String lastDestinationValue, String where, int offset, int length, boolean generateRowId, String orderByFirstField) {
        if (mDb != null && mDb.isOpen()) {
            Entity entity = new Entity();
            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) {
                String sql = Queries.getDataToShow(entityVersion.getName(), relationship, lastDestinationValue, where, offset, length, orderByFirstField);
                Cursor mCursor = mDb.rawQuery(sql, null);

                String actionOperation = "X";
                ArrayList<EntityRow> rows = new ArrayList<EntityRow>();
                ArrayList<String> rowsState = new ArrayList<String>();
                entity.setRows(rows);

                if (mCursor.moveToFirst()) {
                    do {
                        EntityRow r = new EntityRow();
                        r.setTableName(entity.getName());

                        int _rowid = mCursor.getInt(0);
                        r.setRowId(_rowid);

                        int columnCount = mCursor.getColumnCount();
                        String[] columnNames = mCursor.getColumnNames();
                        ArrayList<EntityColumn> cols = new ArrayList<EntityColumn>();
                        ArrayList<String> hiddenColumns = new ArrayList<String>();
                        if (generateRowId) {
                            hiddenColumns.add("$PK");
                        }

                        for (int i = 1; i < columnCount; i++) {

                            for (FieldVersion f : entityVersion.getColumns()) {
                                if (columnNames[i].equals(f.getName())) {
                                    EntityColumn col = new EntityColumn();
                                    col.setName(columnNames[i]);
                                    col.setValue((mCursor.getString(i) != null) ? mCursor.getString(i) : "");
                                    cols.add(col);
                                    break;
                                }
                            }

                            for (String hidden : hiddenColumns) {
                                if (columnNames[i].equals(hidden)) {
                                    EntityColumn col = new EntityColumn();
                                    col.setName(columnNames[i]);
                                    col.setValue((mCursor.getString(i) != null) ? mCursor.getString(i) : "");
                                    cols.add(col);
                                    break;
                                }
                            }

                            if (columnNames[i].equals("$action_operation")) {
                                actionOperation = mCursor.getString(i);
                            }

                        }
                        r.setColumns(cols);
                        rows.add(r);

                        if (actionOperation.equals("I")) {
                            rowsState.add("Added");
                        } else if (actionOperation.equals("U")) {
                            rowsState.add("Modified");
                        } else if (actionOperation.equals("D")) {
                            rowsState.add("Deleted");
                        } else {
                            rowsState.add("Unchanged");
                        }

                    } while (mCursor.moveToNext());

                    entity.setRows(rows);
                    entityVersion.setXmlRowState(rowsState);
                }

                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
                mCursor.close();
            }
        }
    }

    /**
     * Loads rows that are ready to send and due by currentTime. Each row carries only its
     * primary-key fields, the columns named in $update_fields and a few system columns, so
     * unchanged data is not sent again.
     */
    public void getDataToSend(EntityVersion entityVersion, int offset, int length, long currentTime) {
        if (mDb != null && mDb.isOpen()) {
            Entity entity = new Entity();
            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) {
                String sql = Queries.getDataToSend(entityVersion.getName(), currentTime, offset, length);
                Cursor mCursor = mDb.rawQuery(sql, null);

                String actionOperation = "X";
                ArrayList<EntityRow> rows = new ArrayList<EntityRow>();
                ArrayList<String> rowsState = new ArrayList<String>();
                entity.setRows(rows);
                // The system columns sent with each row: both coordinates, $delete, $PK and
                // $operation_id.
                ArrayList<String> hiddenColumns = getHiddenColumnsGetData();

                if (mCursor.moveToFirst()) {
                    do {
                        EntityRow r = new EntityRow();
                        r.setTableName(entity.getName());

                        int _rowid = mCursor.getInt(0);
                        r.setRowId(_rowid);

                        int columnCount = mCursor.getColumnCount();
                        String[] columnNames = mCursor.getColumnNames();

                        // The position of $update_fields is looked up by name, because SELECT
                        // rowid,* puts it after the entity's own columns.
                        int updateFieldIndex = Arrays.asList(columnNames).indexOf("$update_fields");
                        String updateFieldsString = mCursor.getString(updateFieldIndex);
                        String[] updateFields = null;

                        if (updateFieldsString != null && updateFieldsString.length() > 0) {
                            // The stored list ends with a comma, and split drops the trailing
                            // empty string. Example: Name,City, gives Name and City.
                            updateFields = updateFieldsString.split(",");
                        }

                        for (int i = 1; i < columnCount; i++) {

                            FieldVersion f = entityVersion.getColumnByName(columnNames[i]);

                            if (f != null) {
                                boolean shouldAdd = false;

                                //Forzar si es llave primaria.
                                if (f.isPK()) {
                                    shouldAdd = true;
                                } else {
                                    // With an empty $update_fields only the primary-key fields of
                                    // the entity are sent. Example: fields Code (PK), Name, Age
                                    // and City with Name,City, listed send Code, Name and City.
                                    if (updateFields == null) {
                                        shouldAdd = false;
                                    } else {
                                        shouldAdd = Arrays.asList(updateFields).contains(columnNames[i]);
                                    }
                                }

                                if (shouldAdd) {
                                    EntityColumn col = new EntityColumn();
                                    col.setName(columnNames[i]);
                                    col.setValue((mCursor.getString(i) != null) ? mCursor.getString(i) : "");
                                    r.addColumn(col);
                                }
                            } else {
                                // Columns that are not entity fields are sent only when they are
                                // in the system list above, using the default value when they are
                                // NULL.
                                if (hiddenColumns.contains(columnNames[i])) {
                                    String defaultValue = getHiddenFieldDefaultValue(columnNames[i]);

                                    EntityColumn col = new EntityColumn();
                                    col.setName(columnNames[i]);
                                    // Here a NULL becomes the hidden-field default, which is 0 for
                                    // the coordinates, rather than the empty string used for
                                    // entity fields.
                                    col.setValue((mCursor.getString(i) != null) ? mCursor.getString(i) : defaultValue);
                                    r.addColumn(col);
                                } else {
                                    if (columnNames[i].equals("$action_operation")) {
                                        actionOperation = mCursor.getString(i);
                                    }
                                }
                            }

                        }

                        rows.add(r);

                        if (actionOperation.equals("I")) {
                            rowsState.add("Added");
                        } else if (actionOperation.equals("U")) {
                            rowsState.add("Modified");
                        } else if (actionOperation.equals("D")) {
                            rowsState.add("Deleted");
                        } else {
                            rowsState.add("Unchanged");
                        }

                    } while (mCursor.moveToNext());

                    entity.setRows(rows);
                    entityVersion.setXmlRowState(rowsState);
                }

                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
                mCursor.close();
            }
        }
    }

    /**
     * Fills entityVersion with the rows of its table that match every filter. It throws
     * SQLException with tableNotFound both when the database is closed and when the table is
     * missing.
     */
    public void getDataEntity(EntityVersion entityVersion, FilterGroup filters) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Entity entity = new Entity();
            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) {
                // Rewrites each Filter's field and value in place into SQL fragments, so a
                // FilterGroup is consumed by one call.
                getRealFilter(entityVersion, filters);
                String sql = Queries.getDataWithFilter(entityVersion.getName(), filters);
                Cursor mCursor = mDb.rawQuery(sql, null);

                if (mCursor.moveToFirst()) {
                    // SELECT * has no leading rowid, so columns are read from index 0 and kept
                    // when they are entity fields or system columns. $PK and $operation_id are not
                    // in this system list.
                    ArrayList<String> hiddenColumns = getHiddenColumns();

                    do {
                        EntityRow r = new EntityRow(entityVersion.getName());

                        int columnCount = mCursor.getColumnCount();

                        for (int i = 0; i < columnCount; i++) {
                            String name = mCursor.getColumnName(i);
                            if (entityVersion.hasColumn(name) || hiddenColumns.contains(name)) {
                                String value = mCursor.getString(i);
                                value = (value == null) ? "" : value;
                                r.addColumn(new EntityColumn(name, value));
                            }
                        }

                        entity.addRow(r);

                    } while (mCursor.moveToNext());
                }

                mCursor.close();
                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
            } else {
                throw new SQLException("tableNotFound");
            }
        } else {
            throw new SQLException("tableNotFound");
        }
    }

    /**
     * Turns each filter into SQL comparing like with like. Numeric field types are cast to NUMERIC
     * on both sides, DATETIME values are turned into sortable datetimes, and the rest are compared
     * as quoted text.
     */
    private void getRealFilter(EntityVersion entityVersion, FilterGroup filters) {
        if (filters != null && (filters.getFilters() != null && filters.getFilters().size() > 0)) {

            for (Filter filter : filters.getFilters()) {
                FieldVersion field = entityVersion.getColumnByName(filter.getField());
                if (field != null) {
                    String fname = filter.getField();
                    String fvalue = filter.getValue();

                    // Casting both sides makes the comparison numeric. Example: text values 10 and
                    // 9 compared as text give 10 < 9, but as NUMERIC they give 10 > 9.
                    if (field.getFieldType().equals("INTEGER") ||
                            field.getFieldType().equals("LONG") ||
                            field.getFieldType().equals("DECIMAL") ||
                            field.getFieldType().equals("BYTE")) {
                        filter.setField("CAST([" + fname + "] AS NUMERIC)");
                        filter.setValue("CAST('" + Queries.escapeLiteral(fvalue) + "' AS NUMERIC)");
                    } else if (field.getFieldType().equals("DATETIME")) {

                        //Convierte los valores dd/MM/yyyy a un datetime comparable
                        String pattern = "datetime(substr([%1$s],7,4)||'-'||substr([%1$s],4,2)||'-'||substr([%1$s],1,2)||substr([%1$s],11,9))";
                        // Stored values are dd/MM/yyyy with an optional time. Characters 7-10 give
                        // the year, 4-5 the month, 1-2 the day, and 11-19 the space and time,
                        // giving yyyy-MM-dd HH:mm:ss for SQLite's datetime.
                        filter.setField(String.format(pattern, fname));

                        // The filter value is converted to the same yyyy-MM-dd form. Values
                        // matching neither pattern are passed through unchanged.
                        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", fvalue)) {
                            fvalue = DateTime.convertDateTime(fvalue, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                        } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4}$", fvalue)) {
                            fvalue = DateTime.convertDateTime(fvalue, "dd/MM/yyyy", "yyyy-MM-dd");
                        }

                        filter.setValue("datetime('" + Queries.escapeLiteral(fvalue) + "')");

                    } else {
                        // Plain types are compared as quoted text, with single quotes in the value
                        // doubled.
                        filter.setField("[" + fname + "]");
                        filter.setValue("'" + fvalue.replace("'", "''") + "'");
                    }
                } else {
                    // A field the entity does not declare, such as a system column, is still
                    // bracketed and compared as escaped text.
                    filter.setField("[" + filter.getField() + "]");
                    filter.setValue("'" + Queries.escapeLiteral(filter.getValue()) + "'");
                }
            }

        }
    }

    /**
     * Deletes rows in one statement built by Queries.deleteRows. It does nothing when the database
     * is closed and does not remove any binary files.
     */
    public void deleteRows(EntityVersion entityVersion, int length, boolean generateRowId) {
        if (mDb != null && mDb.isOpen()) {
            String sql = Queries.deleteRows(entityVersion.getName(), length, generateRowId);
            mDb.execSQL(sql);
        }
    }

    /**
     * Deletes one row by its $PK and then removes the files its BINARY columns point to, each with
     * its thumbnail. A row without $PK, or a null row, is left alone.
     */
    public void deleteRow(EntityVersion entity, EntityRow row) {
        if (mDb != null && mDb.isOpen() && row != null) {

            ArrayList<String> binary_fields = getBinaryFields(entity);
            String[] fieldArray = new String[binary_fields.size()];
            binary_fields.toArray(fieldArray);

            //Elimina los archivos binarios
            String pk = row.getColumnValue("$PK");
            HashMap<String, String>[] files = null;
            if (pk != null) {
                if (binary_fields.size() > 0) {
                    HashMap<String, String> findPk = new HashMap<String, String>();
                    findPk.put("$PK", pk);
                    // The stored paths are read before the delete, because they cannot be looked
                    // up once the row is gone.
                    files = getData(entity.getName(), fieldArray, findPk);
                }

                int data = mDb.delete(entity.getName(), "[$PK]=?", new String[]{row.getColumnValue("$PK")});

                if (data != -1) {

                    //Elimina las imagenes
                    if (files != null && files.length > 0) {
                        // Only the first matching row's paths are used. Unlike deleteBlobPath,
                        // there is no count of other rows that share a path.
                        HashMap<String, String> values = files[0];
                        Iterator it = values.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry e = (Map.Entry) it.next();
                            if (e.getValue() != null && ((String) e.getValue()).length() > 0) {
                                String fullpath = (String) e.getValue();
                                File file = new File(fullpath);

                                if (file.exists())
                                    file.delete();

                                //Elimina el thumbnail
                                File dir = file.getParentFile();
                                File thumbDir = new File(dir, "thumbnails");
                                String filename = file.getName();
                                filename = filename + ".jpg";
                                File thumb = new File(thumbDir, filename);
                                if (thumb.exists())
                                    thumb.delete();
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Calls deleteRow for every serialized row of entityVersion, so each is removed by $PK along
     * with its files.
     */
    public void deleteRows(EntityVersion entityVersion) {
        if (mDb != null && mDb.isOpen() && entityVersion.getXmlDataSerialized() != null) {
            Entity entity = entityVersion.getXmlDataSerialized().getEntity();
            if (entity.getRows() != null && entity.getRows().size() > 0) {
                for (EntityRow row : entity.getRows()) {
                    deleteRow(entityVersion, row);
                }
            }
        }
    }

    public int getRowsCount(String entityName) {
        if (mDb != null && mDb.isOpen()) {
            int rowsCount = 0;

            if (checkIfTableExists(entityName)) {
                Cursor dataRows = mDb.rawQuery(Queries.getRowsCount(entityName), null);

                if (dataRows.moveToFirst()) {
                    rowsCount += dataRows.getInt(0);
                }

                dataRows.close();
            }

            return rowsCount;
        }

        return 0;
    }

    /**
     * Like the single-table count, but only rows whose $update_date is strictly before
     * currentTime; $delay is not added here.
     */
    public int getRowsCount(String entityName, long currentTime) {
        if (mDb != null && mDb.isOpen()) {
            int rowsCount = 0;

            if (checkIfTableExists(entityName)) {
                Cursor dataRows = mDb.rawQuery(Queries.getRowsCount(entityName, currentTime), null);

                if (dataRows.moveToFirst()) {
                    rowsCount += dataRows.getInt(0);
                }

                dataRows.close();
            }

            return rowsCount;
        }

        return 0;
    }

    /**
     * Adds up the pending-send counts of several tables in one query. It skips the query when the
     * array is null or empty, because Queries.getRowsCount needs at least one name.
     */
    public int getRowsCount(String[] forEntities) {
        if (mDb != null && mDb.isOpen()) {
            int rowsCount = 0;

            if (forEntities != null && forEntities.length > 0) {
                String sql = Queries.getRowsCount(forEntities);
                Cursor dataRowsCount = mDb.rawQuery(sql, null);

                if (dataRowsCount.moveToFirst()) {
                    rowsCount = dataRowsCount.getInt(0);
                }

                dataRowsCount.close();
            }

            return rowsCount;
        }

        return 0;
    }

    /**
     * Drops every entity table except the names given. Queries.getEntityNames turns names into an
     * exclusion list, so this is a keep-list, and null or empty drops all entity tables.
     */
    public void dropEntities(String[] names) {
        if (mDb != null && mDb.isOpen()) {
            String sql = Queries.getEntityNames(names);
            Cursor mCursor = mDb.rawQuery(sql, null);

            if (mCursor.moveToFirst()) {
                do {
                    String entityName = mCursor.getString(0);

                    sql = Queries.dropEntity(entityName);
                    mDb.execSQL(sql);

                } while (mCursor.moveToNext());

            }

            mCursor.close();
        }
    }

    /**
     * Lists the entity tables, found by the $HDN_DateTime column that createEntity adds. It
     * returns null rather than an empty array when there are none or the database is closed.
     */
    public String[] getEntityNames() {
        if (mDb != null && mDb.isOpen()) {
            String sql = Queries.getEntityNames(null);
            Cursor mCursor = mDb.rawQuery(sql, null);

            if (mCursor.moveToFirst()) {
                ArrayList<String> entityNames = new ArrayList<String>();

                do {
                    String entityName = mCursor.getString(0);
                    entityNames.add(entityName);

                } while (mCursor.moveToNext());

                String[] names = new String[entityNames.size()];
                entityNames.toArray(names);
                mCursor.close();
                return names;
            }

            mCursor.close();
        }

        return null;
    }

    /**
     * Drops every non-entity table that is not on the built-in list in
     * Queries.getCustomTableNames, one dropTable call per table.
     */
    public void dropCustomTables() {
        if (mDb != null && mDb.isOpen()) {
            String sql = Queries.getCustomTableNames();
            Cursor mCursor = mDb.rawQuery(sql, null);

            if (mCursor.moveToFirst()) {
                do {
                    String tableName = mCursor.getString(0);

                    dropTable(tableName);

                } while (mCursor.moveToNext());

            }

            mCursor.close();
        }
    }

    /**
     * Returns the same tables dropCustomTables would drop, or null when there are none.
     */
    public String[] getCustomTableNames() {
        if (mDb != null && mDb.isOpen()) {
            String sql = Queries.getCustomTableNames();
            Cursor mCursor = mDb.rawQuery(sql, null);

            if (mCursor.moveToFirst()) {
                ArrayList<String> tableNames = new ArrayList<String>();

                do {
                    String tableName = mCursor.getString(0);
                    tableNames.add(tableName);

                } while (mCursor.moveToNext());

                String[] tables = new String[tableNames.size()];
                tableNames.toArray(tables);
                mCursor.close();
                return tables;
            }

            mCursor.close();
        }

        return null;
    }

    /**
     * Inserts raw rows from maps inside one transaction. With isEntity, each row also gets the
     * insert bookkeeping so it takes part in syncing. A null array throws NullPointerException,
     * and null or empty maps are skipped.
     */
    public void insert(String entityName, HashMap<String, String>[] values, boolean isEntity) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (values == null) {
            throw new NullPointerException("Null rows");
        }

        beginTransaction();

        try {
            String allFields = "";

            // The full changed-column list is computed once per call, because every inserted row
            // counts all user columns as changed.
            if (isEntity)
                allFields = getAllUpdateFields(entityName);

            for (HashMap<String, String> value : values) {
                ContentValues vs = convertMapToContentValues(value);

                if (vs != null) {
                    if (isEntity) {
                        vs.put("'$action_operation'", "I");
                        // Unlike insertEntity, the timestamp is stored as text, though both hold
                        // epoch milliseconds.
                        vs.put("'$update_date'", String.valueOf(System.currentTimeMillis()));
                        String tranAffectedID = UUID.randomUUID().toString();
                        vs.put("'$operation_id'", tranAffectedID);
                        vs.put("'$update_fields'", allFields);
                    }

                    // insertOrThrow throws on failure instead of returning -1, so a failed row
                    // ends the transaction without the success mark and the exception reaches the
                    // caller.
                    mDb.insertOrThrow(entityName, null, vs);
                }
            }

            setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            endTransaction();
        }

    }

    /**
     * Updates the rows matching where and whereArgs, returning the number changed. A null or empty
     * value map changes nothing and returns 0. With isEntity it also stamps $update_date and
     * merges the changed columns into $update_fields.
     */
    private int update(String entityName, HashMap<String, String> value, String where, String[] whereArgs, boolean isEntity) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        ContentValues vs = convertMapToContentValues(value);
        int rowsAffected = 0;

        if (vs != null) {

            if (isEntity) {
                vs.put("'$update_date'", String.valueOf(System.currentTimeMillis()));
                // Must run before mDb.update, because it finds changed columns by comparing vs
                // with the values still in the table.
                setUpdateFields(entityName, vs, where, whereArgs);
            }

            rowsAffected = mDb.update(entityName, vs, where, whereArgs);

            if (isEntity) {
                ContentValues v = new ContentValues();
                v.put("'$action_operation'", "U");
                // Applies to the whole table, not only the rows just matched. Every row still
                // flagged X and marked ready to send becomes U, which is how setRowsToSend makes
                // rows show up in the pending counts.
                mDb.update(entityName, v, "[$action_operation]=? AND [$ready_to_send]=?", new String[]{"X", "true"});
            }
        }

        return rowsAffected;
    }

    /**
     * Builds an equality where clause and matching arguments from findValue. Both helpers walk the
     * same map, so clause and arguments line up. An empty or null findValue updates every row.
     */
    public int update(String entityName, HashMap<String, String> value, HashMap<String, String> findValue, boolean isEntity) {
        String where = getUpdateWhereClause(findValue);
        String[] whereArgs = getUpdateWhereArgs(findValue);
        return update(entityName, value, where, whereArgs, isEntity);

    }

    /**
     * Takes a raw SQL condition with no bound arguments.
     */
    public int update(String entityName, HashMap<String, String> value, String where, boolean isEntity) {
        return update(entityName, value, where, null, isEntity);
    }

    /**
     * Runs several updates in one transaction and returns each row count in input order. An
     * exception from any item ends the transaction without the success mark.
     */
    public int[] multiUpdate(MultiUpdate[] multiUpdates) {
        int[] rowsAffected = new int[multiUpdates.length];
        int position = 0;

        beginTransaction();

        try {
            for (MultiUpdate item : multiUpdates) {
                // Each item's condition is used as raw SQL without arguments, and its isEntity
                // flag chooses whether the sync bookkeeping is applied.
                int r = update(item.getTableName(), item.getColumns(), item.getCondition(), null, item.isEntity);
                rowsAffected[position] = r;
                position++;
            }

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }

        return rowsAffected;
    }

    /**
     * Applies values[i] to the rows matching findValues[i] in one transaction and returns the
     * total row count. findValues must have at least as many entries as values. No $update_date or
     * $update_fields bookkeeping is done.
     */
    public int massiveUpdate(String entityName, ArrayList<HashMap<String, String>> values, ArrayList<HashMap<String, String>> findValues) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        int rowsAffected = 0;

        try {
            mDb.beginTransaction();
            int position = 0;

            for (HashMap<String, String> value : values) {
                ContentValues vs = convertMapToContentValues(value);

                if (vs != null) {
                    // Positions line up across the two lists only by index. A null map in values
                    // is skipped but still advances the position.
                    String where = getUpdateWhereClause(findValues.get(position));
                    String[] whereArgs = getUpdateWhereArgs(findValues.get(position));
                    rowsAffected += mDb.update(entityName, vs, where, whereArgs);
                }

                position++;
            }

            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            mDb.endTransaction();
        }

        return rowsAffected;
    }

    /**
     * Returns the number of rows deleted. A null where deletes every row.
     */
    private int delete(String entityName, String where, String[] whereArgs) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        int rowsAffected = mDb.delete(entityName, where, whereArgs);
        return rowsAffected;
    }

    /**
     * Runs a statement with no result, throwing SQLiteException when the connection is closed.
     */
    public void execSQL(String sql) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        mDb.execSQL(sql);
    }

    /**
     * Builds the clause the same way as update. An empty or null findValues gives a null clause,
     * which deletes every row of the table.
     */
    public int delete(String entityName, HashMap<String, String> findValues) {
        String where = getUpdateWhereClause(findValues);
        String[] whereArgs = getUpdateWhereArgs(findValues);
        return delete(entityName, where, whereArgs);
    }

    public int delete(String entityName, String where) {
        return delete(entityName, where, null);
    }

    /**
     * Returns the matching rows as column-name maps, with the system columns from getHiddenColumns
     * left out. $PK and $operation_id are not on that list and stay in. Values may be null. Every
     * findValues value must be non-null, since the query builder calls replace on it.
     */
    public HashMap<String, String>[] getData(String entityName, String[] fields, HashMap<String, String> findValues) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (!checkIfTableExists(entityName)) {
            throw new SQLiteException(String.format("%s no existe en la base de datos", entityName));
        }

        String sql = Queries.getDataTable(entityName, fields, findValues);
        Cursor mCursor = mDb.rawQuery(sql, null);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        if (mCursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<>();
                int columnCount = mCursor.getColumnCount();

                for (int i = 0; i < columnCount; i++) {
                    if (!isHiddenColumn(mCursor.getColumnName(i))) {
                        String value = mCursor.getString(i);
                        row.put(mCursor.getColumnName(i), value);
                    }
                }
                rows.add(row);

            } while (mCursor.moveToNext());
        }

        mCursor.close();
        // The result is an empty array, never null, when nothing matches.
        HashMap<String, String>[] data = new HashMap[rows.size()];
        rows.toArray(data);
        return data;
    }

    /**
     * Same row-to-map conversion as getData, for the query described by a SingleQuery.
     */
    public HashMap<String, String>[] getDataEx(SingleQuery singleQuery) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (!checkIfTableExists(singleQuery.getTableName())) {
            throw new SQLiteException(String.format("%s no existe en la base de datos", singleQuery.getTableName()));
        }

        String sql = Queries.getDataTableEx(singleQuery);
        Cursor mCursor = mDb.rawQuery(sql, null);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        if (mCursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<>();
                int columnCount = mCursor.getColumnCount();

                for (int i = 0; i < columnCount; i++) {
                    if (!isHiddenColumn(mCursor.getColumnName(i))) {
                        String value = mCursor.getString(i);
                        row.put(mCursor.getColumnName(i), value);
                    }
                }
                rows.add(row);

            } while (mCursor.moveToNext());
        }

        mCursor.close();
        HashMap<String, String>[] data = new HashMap[rows.size()];
        rows.toArray(data);
        return data;
    }

    /**
     * Runs arbitrary SQL and returns every column, system columns included, with SQL NULL kept as
     * null.
     */
    public HashMap<String, String>[] executeSelect(String sql) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        Cursor mCursor = mDb.rawQuery(sql, null);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        if (mCursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<>();
                int columnCount = mCursor.getColumnCount();

                for (int i = 0; i < columnCount; i++) {
                    String value = mCursor.getString(i);
                    row.put(mCursor.getColumnName(i), value);
                }
                rows.add(row);

            } while (mCursor.moveToNext());
        }

        mCursor.close();
        HashMap<String, String>[] data = new HashMap[rows.size()];
        rows.toArray(data);
        return data;
    }

    /**
     * Creates the table only if absent, refusing an empty column list with SQLiteException.
     */
    public void createTable(String entityName, ColumnDefinition[] fields) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        boolean isEmpty = (fields == null || fields.length <= 0);

        if (isEmpty)
            throw new SQLiteException("Las columnas no pueden estar vacías");

        String sql = Queries.createTable(entityName, fields);
        mDb.execSQL(sql);
    }

    public void dropTable(String tableName) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        String sql = Queries.dropTable(tableName);
        mDb.execSQL(sql);
    }

    /**
     * Adds only the columns the table lacks, one ALTER TABLE per column, and throws when the table
     * is missing or no columns are given.
     */
    public void alterTable(String tableName, ColumnDefinition[] newFields) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        boolean tableExists = checkIfTableExists(tableName);

        if (!tableExists)
            throw new SQLiteException("No existe la tabla: " + tableName);

        boolean isEmpty = (newFields == null || newFields.length <= 0);

        if (isEmpty)
            throw new SQLiteException("Las columnas no pueden estar vacías");

        TableInfo tableInfo = getTableInfo(tableName);

        for (ColumnDefinition col : newFields) {

            // A null TableInfo adds nothing.
            if (tableInfo != null && !tableInfo.containsColumnName(col.getName())) {
                String sql = Queries.alterTable(tableName, col);
                mDb.execSQL(sql);
            }
        }
    }

    /**
     * Renames a table.
     */
    public void alterTable(String oldTableName, String newTableName) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        String sql = Queries.alterTable(oldTableName, newTableName);
        mDb.execSQL(sql);
    }

    /**
     * Creates an empty table with the source's columns. The LIMIT 0 copies no rows.
     */
    public void copyTable(String fromTableName, String toTableName) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        String sql = Queries.copyTable(fromTableName, toTableName);
        mDb.execSQL(sql);
    }

    /**
     * Marks matching rows as ready to send and sets their $delete flag. It goes through the
     * entity-mode update, so rows still flagged X become U and start counting as pending.
     */
    public long setRowsToSend(String entityName, HashMap<String, String> findValues, boolean isDeleted) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (!checkIfTableExists(entityName))
            throw new SQLiteException(String.format("La entidad %s no existe en la base de datos", entityName));

        long rowsAffected = 0;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("$ready_to_send", "true");
        values.put("$delete", isDeleted ? "true" : "false");

        rowsAffected += update(entityName, values, findValues, true);
        return rowsAffected;
    }

    /**
     * Returns the distinct non-empty values of one column in rows flagged X or U, joined by commas
     * in the order first seen. Example: A, B, A give A,B. Values are not quoted, and the result is
     * an empty string when the database is closed.
     */
    public String getEntityFieldValuesConcatenated(String entityName, String column) {
        String values = "";

        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getEntityFieldValues(entityName, column);
            Cursor cursor = mDb.rawQuery(query, null);
            ArrayList<String> items = new ArrayList<String>();

            if (cursor.moveToFirst()) {
                do {
                    // Duplicates are removed in Java with a list lookup, so each value costs a
                    // scan of the values kept so far.
                    if (!items.contains(cursor.getString(0)))
                        items.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
            values = TextUtils.join(",", items.toArray());
        }

        return values;
    }

    /**
     * Same as getEntityFieldValuesConcatenated, limited to rows whose $update_date is after
     * currentTime.
     */
    public String getEntityFieldValuesConcatenatedFromDate(String entityName, String column, long currentTime) {
        String values = "";

        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getEntityFieldValuesFromDate(entityName, column, currentTime);
            Cursor cursor = mDb.rawQuery(query, null);
            ArrayList<String> items = new ArrayList<String>();

            if (cursor.moveToFirst()) {
                do {
                    if (!items.contains(cursor.getString(0)))
                        items.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
            values = TextUtils.join(",", items.toArray());
        }

        return values;
    }

    /**
     * Returns the distinct $PK values of parent rows whose parentColumn matches childColumn in
     * child rows flagged X or U and updated after currentTime, joined by commas.
     */
    public String getPKValuesConcatenatedFromDate(String childEntityName, String childColumn, String parentEntityName, String parentColumn, long currentTime) {
        String values = "";

        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getPKValuesFromDate(childEntityName, childColumn, parentEntityName, parentColumn, currentTime);
            Cursor cursor = mDb.rawQuery(query, null);
            ArrayList<String> items = new ArrayList<String>();

            if (cursor.moveToFirst()) {
                do {
                    if (!items.contains(cursor.getString(0)))
                        items.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
            values = TextUtils.join(",", items.toArray());
        }

        return values;
    }

    /**
     * Returns all $PK values joined by SQLite's group_concat with single quotes doubled.
     * group_concat gives NULL on an empty table, so the result is then null, while a closed
     * database gives an empty string.
     */
    public String getPKValuesConcatenated(String entityName) {
        String s = "";

        if (mDb != null && mDb.isOpen()) {
            String sql = Queries.getPKValuesConcatenated(entityName);
            Cursor cursor = mDb.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                String data = cursor.getString(0);

                // Quotes are doubled so the list can be placed inside a quoted SQL literal.
                if (data != null && data.contains("'")) {
                    data = data.replace("'", "''");
                }

                s = data;
            }

            cursor.close();
        }

        return s;
    }

    /**
     * Returns child rows whose column value is absent from the parent's column. A child row whose
     * own value is NULL is not returned, since NOT IN yields NULL for it.
     */
    public HashMap<String, String>[] getChildRowsWithoutParent(String entityName, String column, String parentName, String parentColumn) {
        if (mDb != null && mDb.isOpen()) {
            String sql = Queries.getChildRowsWithoutParent(entityName, column, parentName, parentColumn);
            return executeSelect(sql);
        }

        return null;
    }

    /**
     * Clears the given rows from their tables' change lists inside one transaction.
     */
    public void clearUpdateFields(EntityRow[] rowsInTransaction) {
        try {
            beginTransaction();
            for (EntityRow row : rowsInTransaction) {
                clearUpdateFields(row.getTableName(), row);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            endTransaction();
        }
    }

    /**
     * Removes from the row's stored $update_fields every column the row carries, leaving the rest
     * for the next send. Example: Name,Age,City, with a row holding Name becomes Age,City,.
     */
    public void clearUpdateFields(String entityName, EntityRow row) {
        if (mDb != null && mDb.isOpen()) {
            String updateCommand = String.format("SELECT [$update_fields] FROM %s WHERE rowid=?", entityName);
            Cursor c = mDb.rawQuery(updateCommand, new String[]{String.valueOf(row.getRowId())});

            String fields = "";

            if (c.moveToFirst()) {
                fields = c.getString(0);
            }

            c.close();
            if (!TextUtils.isEmpty(fields)) {
                String[] fieldsArray = fields.split(",");
                StringBuilder newFields = new StringBuilder();

                for (String s : fieldsArray) {
                    // Names keep their trailing comma, so the stored format stays the same as the
                    // one setUpdateFields writes.
                    if (!row.containsColumn(s)) {
                        newFields.append(s + ",");
                    }
                }

                ContentValues v = new ContentValues();
                v.put("'$update_fields'", newFields.toString());
                mDb.update(entityName, v, "rowid=?", new String[]{String.valueOf(row.getRowId())});
            }
        }
    }

    /**
     * Reports whether a row with the same $PK is stored. A row without $PK queries WHERE 0 and
     * gives false.
     */
    private boolean checkIfRowExists(String tableName, EntityRow r, ArrayList<FieldVersion> columns) {
        String sql = Queries.checkRowExists(tableName, r);
        Cursor mCursor = mDb.rawQuery(sql, null);
        boolean exists = false;

        if (mCursor.moveToFirst()) {
            exists = true;
        }

        mCursor.close();

        return exists;
    }

    /**
     * Returns the rowid of the row with the same $PK, or 0 when none is found.
     */
    private int getRowId(String tableName, EntityRow r, ArrayList<FieldVersion> cols) {
        String sql = Queries.getRowId(tableName, r);
        Cursor mCursor = mDb.rawQuery(sql, null);
        int rowId = 0;

        if (mCursor.moveToFirst()) {
            rowId = mCursor.getInt(0);
        }

        mCursor.close();

        return rowId;
    }

    /**
     * System columns left out of getData, getDataEx and the filtered getDataEntity results, and
     * kept as extra columns in getDataEntity(filters).
     */
    private ArrayList<String> getHiddenColumns() {
        ArrayList<String> hiddenFields = new ArrayList<>();
        hiddenFields.add("$HDN_DateTime");
        hiddenFields.add("$HDN_XCoord");
        hiddenFields.add("$HDN_YCoord");
        hiddenFields.add("$action_operation");
        hiddenFields.add("$ready_to_send");
        hiddenFields.add("$update_date");
        hiddenFields.add("$delay");
        hiddenFields.add("$delete");
        hiddenFields.add("$update_fields");
        hiddenFields.trimToSize();
        return hiddenFields;
    }

    /**
     * Copies the list on every call, so every column checked costs a new list.
     */
    private boolean isHiddenColumn(String columnName) {
        ArrayList<String> hiddenFields = new ArrayList<>(getHiddenColumns());
        return hiddenFields.contains(columnName);
    }

    /**
     * System columns getDataToSend copies into each outgoing row.
     */
    private ArrayList<String> getHiddenColumnsGetData() {
        ArrayList<String> hiddenFields = new ArrayList<>();
        hiddenFields.add("$HDN_XCoord");
        hiddenFields.add("$HDN_YCoord");
        hiddenFields.add("$delete");
        hiddenFields.add("$PK");
        hiddenFields.add("$operation_id");
        hiddenFields.trimToSize();
        return hiddenFields;
    }

    /**
     * Coordinates default to 0 and every other hidden field to an empty string.
     */
    private String getHiddenFieldDefaultValue(String fieldName) {
        if (fieldName.equals("$HDN_XCoord") || fieldName.equals("$HDN_YCoord"))
            return String.valueOf(0);

        return "";
    }

    /**
     * Returns null for a null or empty map, which callers treat as skip. Keys are wrapped in
     * single quotes like the other ContentValues keys here.
     */
    private ContentValues convertMapToContentValues(HashMap<String, String> values) {
        ContentValues vs = null;

        if (values != null && (values.size() > 0)) {
            vs = new ContentValues();
            Iterator it = values.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = "'" + pair.getKey() + "'";
                // String.valueOf on a null value gives the text null, so a null map value is
                // stored as that four-letter text rather than SQL NULL.
                String value = String.valueOf(pair.getValue());
                vs.put(key, value);
            }
        }

        return vs;
    }

    /**
     * Builds AND-joined placeholders in map order. An empty or null value also matches SQL NULL.
     * Example: Code=A1 and Note empty give [Code]=? AND ([Note]=? OR [Note] IS NULL). It returns
     * null for an empty map, meaning all rows.
     */
    private String getUpdateWhereClause(HashMap<String, String> findValues) {
        String where = null;

        if (findValues != null && findValues.size() > 0) {

            StringBuilder whereSb = new StringBuilder();
            int recordCounter = 0;
            int recordSize = findValues.size();

            for (Map.Entry<String, String> entry : findValues.entrySet()) {
                if (entry.getValue() == null || entry.getValue().length() == 0) {
                    whereSb.append("([" + entry.getKey() + "]=? OR [" + entry.getKey() + "] IS NULL)" + (++recordCounter == recordSize ? "" : " AND "));
                } else {
                    whereSb.append("[" + entry.getKey() + "]=?" + (++recordCounter == recordSize ? "" : " AND "));
                }
            }

            where = whereSb.toString();
        }

        return where;
    }

    /**
     * Yields the values in the same entrySet order as getUpdateWhereClause, so each placeholder
     * gets its value. An empty or null map gives an empty array.
     */
    private String[] getUpdateWhereArgs(HashMap<String, String> findValues) {
        String[] whereArgs = new String[]{};

        if (findValues != null && findValues.size() > 0) {
            whereArgs = new String[findValues.size()];
            int whereArgsCounter = 0;

            for (Map.Entry<String, String> entry : findValues.entrySet()) {
                whereArgs[whereArgsCounter] = entry.getValue();
                whereArgsCounter++;
            }
        }

        return whereArgs;
    }

    /**
     * Names of the entity's fields typed BINARY, whose values are file paths.
     */
    private static ArrayList<String> getBinaryFields(EntityVersion entity) {
        ArrayList<String> binary_fields = new ArrayList<>();
        for(FieldVersion field : entity.getColumns()) {
            if(field.getFieldType().equals("BINARY")) {
                binary_fields.add(field.getName());
            }
        }

        return binary_fields;
    }

    /**
     * Marks every user column of the table as changed in vs, for a freshly inserted row.
     */
    private void setAllUpdateFields(String entityName, ContentValues vs) {
        if (mDb == null || !mDb.isOpen())
            throw new SQLException("La base de datos no está abierta.");

        String allFields = getAllUpdateFields(entityName);
        vs.put("'$update_fields'", allFields);
    }

    private String getAllUpdateFields(String entityName) {
        if (mDb == null || !mDb.isOpen())
            throw new SQLException("La base de datos no está abierta.");

        String sql = Queries.getTableInfo(entityName);
        Cursor cursor = mDb.rawQuery(sql, null);
        StringBuilder allFields = new StringBuilder();

        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex("name");

            do {
                String name = cursor.getString(idx);

                if (!name.startsWith("$")) {
                    allFields.append(name);
                    allFields.append(",");
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        return allFields.toString();
    }

    /**
     * Merges the columns vs would change into $update_fields of every row matching where. It
     * compares each stored value with the new one, keeps the existing order, adds new names after
     * it, and writes back by $PK.
     */
    private void setUpdateFields(String entityName, ContentValues vs, String where, String[] whereArgs) {
        Cursor cursor = mDb.query(entityName, null, where, whereArgs, null, null, null);
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        if (cursor.moveToFirst()) {
            int columnsCount = cursor.getColumnCount();

            do {
                HashMap<String, Object> values = new HashMap<String, Object>();

                for (int i = 0; i < columnsCount; i++) {
                    String column_name = cursor.getColumnName(i);
                    String column_value = cursor.getString(i) != null ? cursor.getString(i) : "";

                    // System columns are always carried over, so $update_fields and $PK are known
                    // below. A user column is kept only when its value differs from the stored
                    // one.
                    if (column_name.startsWith("$")) {
                        values.put(column_name, column_value);
                    } else {
                        String key = "'" + column_name + "'";

                        // Stored NULLs read as empty strings, so setting an empty string where
                        // NULL was stored does not count as a change.
                        if (vs.containsKey(key)) {
                            String item_value = vs.get(key) != null ? vs.get(key).toString() : "";
                            if (!column_value.equals(item_value)) {
                                values.put(column_name, vs.get(key).toString());
                            }
                        }
                    }
                }

                rows.add(values);
            } while (cursor.moveToNext());
        }

        cursor.close();

        //Actualiza los campos modificados
        for (HashMap<String, Object> row : rows) {
            // A missing list starts empty, and split drops the trailing empty string.
            String fieldNames = row.get("$update_fields") == null ? "" : (String) row.get("$update_fields");
            String[] fields = fieldNames.length() > 0 ? fieldNames.split(",") : new String[0];
            // A LinkedHashSet keeps earlier names first and drops duplicates. Example: Name,Age,
            // plus a change to City gives Name,Age,City,.
            LinkedHashSet<String> fieldNamesList = new LinkedHashSet<String>(Arrays.asList(fields));

            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String fieldName = entry.getKey();

                if (!TextUtils.isEmpty(fieldName) && !fieldName.startsWith("$")) {
                    fieldNamesList.add(fieldName);
                }
            }

            StringBuilder newFieldNames = new StringBuilder();

            for (String field : fieldNamesList) {
                newFieldNames.append(field);
                newFieldNames.append(",");
            }

            String updateFields = newFieldNames.toString();

            // The write addresses the row by $PK, so all stored rows sharing that $PK receive this
            // list.
            String[] id = {(String) row.get("$PK")};
            ContentValues values = new ContentValues();
            values.put("'$update_fields'", updateFields);
            mDb.update(entityName, values, "[$PK]=?", id);
        }

    }

    /**
     * Deletes the file stored in one row's column, and its thumbnail, before the column is
     * blanked. Nothing is deleted when the path is empty.
     */
    private void deleteBlobPath(String entityName, String column, String pk) {
        HashMap<String, String> findPk = new HashMap<String, String>();
        findPk.put("$PK", pk);
        HashMap<String, String>[] data = getData(entityName, new String[]{column}, findPk);

        if (data != null && data.length > 0) {
            String fullpath = data[0].get(column);

            //Solo elimina el archivo si ningún otro registro lo utiliza
            if (!TextUtils.isEmpty(fullpath) && getRowsCountWithSameFieldValue(entityName, column, fullpath) <= 1) {
                // The count includes this row itself, so a count of 1 or less means no other row
                // points at the file.
                File file = new File(fullpath);

                if (file.exists())
                    file.delete();

                //Elimina el thumbnail
                File dir = file.getParentFile();
                File thumbDir = new File(dir, "thumbnails");
                String filename = file.getName() + ".jpg";
                File thumb = new File(thumbDir, filename);
                if (thumb.exists())
                    thumb.delete();
            }
        }
    }

    /**
     * Counts rows whose column equals value, binding the value as an argument. The count is read
     * through getInteger with 0 as its fallback.
     */
    private int getRowsCountWithSameFieldValue(String entityName, String column, String value) {
        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        String sql = String.format("SELECT COUNT(0) AS [COUNT] FROM %s WHERE [%s]=?", entityName, column);
        Cursor cursor = mDb.rawQuery(sql, new String[]{value});
        int count = 0;

        if (cursor.moveToFirst()) {
            count = getInteger(cursor.getString(0), 0);
        }

        cursor.close();

        return count;
    }

    static public enum ActionOperation {
        INSERT, UPDATE, INSERT_UPDATE, DELETE, DEFAULT
    }

    /**
     * One update for multiUpdate: a table, column values keyed by column name, a raw SQL condition
     * and whether the sync bookkeeping applies.
     */
    public static class MultiUpdate {
        String tableName;
        HashMap<String, String> columns;
        String condition;
        boolean isEntity;

        public MultiUpdate(String tableName, HashMap<String, String> columns, String condition, boolean isEntity) {
            this.tableName = tableName;
            this.columns = columns;
            this.condition = condition;
            this.isEntity = isEntity;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public HashMap<String, String> getColumns() {
            return columns;
        }

        public void setColumns(HashMap<String, String> columns) {
            this.columns = columns;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public boolean isEntity() {
            return isEntity;
        }

        public void setEntity(boolean entity) {
            isEntity = entity;
        }
    }

    /**
     * Builds SQL text by string formatting. Table and column names go in as given, and literal
     * values are quoted with single quotes doubled where escapeLiteral or replace is applied.
     */
    static class Queries {
        /**
         * Operators getDataTableEx accepts as given. Anything else there becomes = between
         * conditions and AND between clauses.
         */
        final static String[] FILTER_OPERATORS = {"<", ">", "<=", ">=", "=", "!=", "LIKE"};
        final static String[] LOGIC_OPERATORS = {"AND", "OR"};

        /**
         * Each entity field becomes a nullable TEXT column, followed by the system columns with
         * their types from Globals.NetToSqlite. The defaults matter: new rows start flagged X, not
         * ready to send, with $delay 0 and $delete true.
         */
        public static String createEntity(EntityVersion entity) {
            StringBuilder sbFields = new StringBuilder();
            sbFields.append(String.format("CREATE TABLE %s (", entity.getName()));

            for (FieldVersion field : entity.getColumns()) {
                sbFields.append(String.format("\"%s\" TEXT ", field.getName()));
                sbFields.append("NULL ,");
            }

            ArrayList<FieldVersion> defaultSysFields = new ArrayList<>();
            defaultSysFields.add(newExtraColumn("$HDN_DateTime", ""));
            defaultSysFields.add(newExtraColumn("$HDN_XCoord", ""));
            defaultSysFields.add(newExtraColumn("$HDN_YCoord", ""));
            defaultSysFields.add(newExtraColumn("$PK", ""));
            defaultSysFields.add(newExtraColumn("$action_operation", "X"));
            defaultSysFields.add(newExtraColumn("$ready_to_send", "false"));
            defaultSysFields.add(newExtraColumn("$update_date", ""));
            defaultSysFields.add(newExtraColumn("$delay", "0"));
            defaultSysFields.add(newExtraColumn("$delete", "true"));
            defaultSysFields.add(newExtraColumn("$update_fields", ""));
            defaultSysFields.add(newExtraColumn("$operation_id", ""));

            for (FieldVersion field : defaultSysFields) {
                sbFields.append(String.format("\"%s\" %s ", field.getName(), Globals.NetToSqlite(field.getFieldType())));

                if (field.getDefaultValue() != null && !field.getDefaultValue().equals("")) {
                    sbFields.append(String.format("DEFAULT '%s' ", field.getDefaultValue()));
                }

                sbFields.append("NULL ,");
            }

            // Drops the comma after the last column before closing the list.
            sbFields = sbFields.deleteCharAt(sbFields.length() - 1).append(")");

            return sbFields.toString();
        }

        /**
         * Describes one system column typed STRING with the given default, in the FieldVersion
         * form createEntity expects.
         */
        private static FieldVersion newExtraColumn(String name, String defaultValue) {
            return new FieldVersion(Identifier.Int(0), name, name, "STRING", Identifier.Int(0), 1, true, true, false, 5, 0, false, "", defaultValue, "ReadWrite");
        }

        /**
         * Doubles single quotes for use inside a quoted literal and passes null through.
         */
        static String escapeLiteral(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * Lists the table's columns, one row each, with name, type, notnull and pk among the
         * result columns.
         */
        public static String getTableInfo(String entityName) {
            String query = String.format("PRAGMA table_info(%s)", entityName);
            return query;
        }

        /**
         * Selects rows that match the row's primary-key values and are still flagged X. Example:
         * PK Code = 7 gives WHERE Code = '7' AND [$action_operation] = 'X'. With PK fields but
         * none in the row it returns WHERE 0, which matches nothing.
         */
        public static String checkRowExists(String tableName, EntityRow row, ArrayList<FieldVersion> cols) {
            ArrayList<String> primaryKeys = new ArrayList<String>();

            for (FieldVersion field : cols) {
                if (field.isPK())
                    primaryKeys.add(field.getName());
            }

            StringBuilder sql = new StringBuilder(String.format("SELECT * FROM %s", tableName));
            sql.append(" WHERE ");

            if (primaryKeys.size() > 0) {

                boolean whereClauseNotUsed = true;

                for (EntityColumn col : row.getColumns()) {
                    if (col != null) {
                        String columnValue = (col.getValue() != null) ? String.valueOf(col.getValue()) : "";

                        for (String pk : primaryKeys) {
                            if (col.getName().equals(pk)) {
                                sql.append(String.format("%s = '%s' AND", pk, columnValue));
                                whereClauseNotUsed = false;
                            }
                        }
                    }
                }

                if (whereClauseNotUsed)
                    return sql.append(" 0").toString();
            }

            return sql.append(" [$action_operation] = 'X'").toString();
        }

        /**
         * Selects the stored row with the same $PK, escaped, or WHERE 0 when the row has none.
         */
        public static String checkRowExists(String tableName, EntityRow row) {
            StringBuilder sql = new StringBuilder(String.format("SELECT * FROM %s WHERE", tableName));

            String pkValue = row.getColumnValue("$PK");

            if (pkValue != null && pkValue.length() > 0) {
                sql.append(String.format(" [$PK] = '%s'", pkValue.replace("'", "''")));
            } else {
                sql.append(" 0");
            }

            return sql.toString();
        }

        /**
         * Builds the read for getDataEntity. The action filter template takes the table name at
         * %1$s. A where clause wins over the relationship, and a relationship either filters one
         * table or joins the destination to its source.
         */
        public static String getDataEntity(String entityName, RelationSchema relationship, String lastDestinationValue, ActionOperation actionOperation, String where, int offset, int length) {
            String sql;

            String actionFilter = "";

            if (actionOperation == ActionOperation.INSERT)
                actionFilter = "%1$s.[$action_operation] = 'I'";
            else if (actionOperation == ActionOperation.UPDATE)
                actionFilter = "%1$s.[$action_operation] = 'U'";
            else if (actionOperation == ActionOperation.DELETE)
                actionFilter = "%1$s.[$action_operation] = 'D'";
            else if (actionOperation == ActionOperation.INSERT_UPDATE)
                actionFilter = "(%1$s.[$action_operation] = 'I' OR %1$s.[$action_operation] = 'U')";
            else
                actionFilter = "%1$s.[$action_operation] = 'X'";

            // The caller's where is appended as raw SQL after the action filter.
            if (where != null && !where.equals("")) {
                sql = String.format("SELECT rowid,* FROM %s WHERE %s AND %s", entityName, String.format(actionFilter, entityName), where);
            } else {
                if (relationship == null) {

                    sql = String.format("SELECT rowid,* FROM %s WHERE %s", entityName, String.format(actionFilter, entityName));

                } else {

                    // A relationship within one table filters the destination field by
                    // lastDestinationValue.
                    if (relationship.getDestinationEntity().equals(relationship.getSourceEntity())) {
                        sql = String.format("SELECT rowid,* FROM %s WHERE %s = '%s' AND %s", relationship.getDestinationEntity(), relationship.getDestinationField(), escapeLiteral(lastDestinationValue), String.format(actionFilter, relationship.getDestinationEntity()));
                    } else {
                        // Joins the destination to the source on the related fields. Example:
                        // Orders.CustomerId to Customers.Id gives SELECT Orders.rowid,* FROM
                        // Orders INNER JOIN Customers ON Orders.CustomerId = Customers.Id WHERE
                        // Orders.CustomerId = 'v' AND the action filter.
                        sql = String.format("SELECT %s.rowid,* FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = '%s' AND %s",
                                relationship.getDestinationEntity(),
                                relationship.getDestinationEntity(),
                                relationship.getSourceEntity(),
                                relationship.getDestinationEntity(),
                                relationship.getDestinationField(),
                                relationship.getSourceEntity(),
                                relationship.getSourceField(),
                                relationship.getDestinationEntity(),
                                relationship.getDestinationField(),
                                escapeLiteral(lastDestinationValue),
                                String.format(actionFilter, relationship.getDestinationEntity())
                        );
                    }

                }
            }

            // offset is a page number, not a row count. Example: offset 2 with length 50 gives
            // LIMIT 100,50, and length 0 or less reads every row.
            if (length > 0) {
                sql = sql.concat(String.format(" LIMIT %s,%s", (offset * length), length));
            }

            return sql;
        }

        /**
         * Builds the display read with the same where, relationship and paging rules as
         * getDataEntity, plus an optional raw ORDER BY.
         */
        public static String getDataToShow(String entityName, RelationSchema relationship, String lastDestinationValue, String where, int offset, int length, String orderByFirstField) {
            String sql;

            // Keeps rows that are settled or not yet marked ready, so rows waiting to be sent are
            // left out.
            String operations = "(%1$s.[$action_operation] = 'X' OR %1$s.[$ready_to_send] = 'false')";

            if (where != null && !where.equals("")) {
                sql = String.format("SELECT rowid,* FROM %s WHERE %s AND %s", entityName, String.format(operations, entityName), where);
            } else {
                if (relationship == null) {

                    sql = String.format("SELECT rowid,* FROM %s WHERE %s", entityName, String.format(operations, entityName));

                } else {

                    if (relationship.getDestinationEntity().equals(relationship.getSourceEntity())) {
                        sql = String.format("SELECT rowid,* FROM %s WHERE %s = '%s' AND %s", relationship.getDestinationEntity(), relationship.getDestinationField(), escapeLiteral(lastDestinationValue), String.format(operations, relationship.getDestinationEntity()));
                    } else {
                        sql = String.format("SELECT %s.rowid,* FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = '%s' AND %s",
                                relationship.getDestinationEntity(),
                                relationship.getDestinationEntity(),
                                relationship.getSourceEntity(),
                                relationship.getDestinationEntity(),
                                relationship.getDestinationField(),
                                relationship.getSourceEntity(),
                                relationship.getSourceField(),
                                relationship.getDestinationEntity(),
                                relationship.getDestinationField(),
                                escapeLiteral(lastDestinationValue),
                                String.format(operations, relationship.getDestinationEntity())
                        );
                    }

                }
            }

            if (orderByFirstField != null && orderByFirstField.length() > 0) {
                sql = sql.concat(String.format(" ORDER BY %s", orderByFirstField));
            }

            if (length > 0) {
                sql = sql.concat(String.format(" LIMIT %s,%s", (offset * length), length));
            }

            return sql;
        }

        public static String getDataToSend(String entityName, long currentTime, int offset, int length) {
            String sql = String.format("SELECT rowid,* FROM %s WHERE ([$action_operation] = 'I' OR [$action_operation] = 'U') AND [$ready_to_send] = 'true' AND ([$update_date] + [$delay]) <= %s ORDER BY CAST([$update_date] as NUMBER)", entityName, String.valueOf(currentTime));

            if (length > 0) {
                sql = sql.concat(String.format(" LIMIT %s,%s", (offset * length), length));
            }

            return sql;
        }

        /**
         * Joins every already-rewritten filter with AND in list order. With no filters the whole
         * table is read.
         */
        public static String getDataWithFilter(String tableName, FilterGroup filters) {
            StringBuilder sql = new StringBuilder("SELECT * FROM " + tableName);

            if (filters != null && (filters.getFilters() != null && filters.getFilters().size() > 0)) {
                sql.append(" WHERE ");
                int lastIndex = filters.getFilters().size() - 1;

                for (int i = 0; i <= lastIndex; i++) {
                    Filter f = filters.getFilters().get(i);

                    sql.append(f.getField() + " ");
                    sql.append(getOperatorSymbol(f.getOperator()) + " ");
                    sql.append(f.getValue());

                    if (i < lastIndex)
                        sql.append(" AND ");
                }

            }

            return sql.toString();
        }

        /**
         * Maps an operator name to its SQL symbol, and any unknown name falls back to =.
         */
        private static String getOperatorSymbol(String operator) {
            if (operator.equals("Igual")) {
                return "=";
            } else if (operator.equals("Mayor")) {
                return ">";
            } else if (operator.equals("Menor")) {
                return "<";
            } else if (operator.equals("Mayor_Igual")) {
                return ">=";
            } else if (operator.equals("Menor_Igual")) {
                return "<=";
            } else if (operator.equals("Distinto")) {
                return "<>";
            } else if (operator.equals("LIKE")) {
                return "LIKE";
            }

            return "=";
        }

        /**
         * Selects the rowid of the row matching the primary-key values. Example: PK Code = 7 gives
         * SELECT rowid FROM T WHERE Code = '7'.
         */
        public static String getRowId(String tableName, EntityRow row, ArrayList<FieldVersion> cols) {
            ArrayList<String> primaryKeys = new ArrayList<String>();

            for (FieldVersion field : cols) {
                if (field.isPK())
                    primaryKeys.add(field.getName());
            }

            StringBuilder sql = new StringBuilder(String.format("SELECT rowid FROM %s", tableName));

            if (primaryKeys.size() > 0) {

                sql.append(" WHERE ");

                for (EntityColumn col : row.getColumns()) {
                    String columnValue = (col.getValue() != null) ? String.valueOf(col.getValue()) : "";

                    for (String pk : primaryKeys) {
                        if (col.getName().equals(pk)) {
                            sql.append(String.format("%s = '%s' AND", pk, columnValue.replace("'", "''")));
                        }
                    }
                }

                // Cuts the trailing space and AND left by the last appended condition.
                int lastIndex = sql.length();
                sql = sql.delete(lastIndex - 4, lastIndex);

            }

            return sql.toString();
        }

        /**
         * Selects the rowid of the stored row with the same $PK, or uses WHERE 0 when the row has
         * none.
         */
        public static String getRowId(String tableName, EntityRow row) {
            boolean whereClauseNotUsed = true;
            StringBuilder sql = new StringBuilder(String.format("SELECT rowid FROM %s", tableName));
            sql.append(" WHERE ");

            for (EntityColumn col : row.getColumns()) {
                if (col != null && col.getName().equals("$PK")) {
                    sql.append(String.format("[%s] = '%s'", "$PK", col.getValue().replace("'", "''")));
                    whereClauseNotUsed = false;
                    break;
                }
            }

            if (whereClauseNotUsed)
                return sql.append(" 0").toString();

            return sql.toString();
        }

        public static String getRowsCount(String tableName) {
            return String.format("SELECT COUNT(*) FROM %s WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U')", tableName);
        }

        /**
         * Adds a strict $update_date bound, with no $delay.
         */
        public static String getRowsCount(String tableName, long currentTime) {
            return String.format("SELECT COUNT(*) FROM %s WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U') AND [$update_date] < %d", tableName, currentTime);
        }

        /**
         * Sums one casted count per table. Example: A and B give SELECT (CAST((count of A) AS
         * INTEGER) +CAST((count of B) AS INTEGER) ) AS TOTAL, once the trailing plus is cut. The
         * list must not be empty.
         */
        public static String getRowsCount(String[] forEntities) {
            StringBuilder sbAllNames = new StringBuilder();
            sbAllNames.append("SELECT (");

            for (String entityName : forEntities) {
                sbAllNames.append("CAST((SELECT COUNT(0) FROM ");
                sbAllNames.append(entityName);
                sbAllNames.append(" WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U')) AS INTEGER) +");
            }

            sbAllNames.deleteCharAt(sbAllNames.length() - 1);
            sbAllNames.append(") AS TOTAL");

            return sbAllNames.toString();
        }

        public static String deleteRows(String tableName, int length, boolean generateRowId) {
            String sql = String.format("DELETE FROM %s ", tableName);

            if (!generateRowId) {
                sql = sql.concat("WHERE [$action_operation]  <> 'X'");
            } else {
                sql = sql.concat("WHERE 1 ");
            }

            if (length > 0) {
                sql = sql.concat(String.format(" AND rowid IN (SELECT rowid FROM %s WHERE [$action_operation] = 'I' OR [$action_operation] = 'U' LIMIT %s)", tableName, String.valueOf(length)));
            }

            return sql;
        }

        /**
         * Deletes the row with the given $PK, placing the value inside quotes as given.
         */
        public static String deleteRowByPK(String tableName, String pk) {
            return String.format("DELETE FROM %s WHERE [$PK] = '%s'", tableName, pk);
        }

        /**
         * Drops the table, failing if it does not exist.
         */
        public static String dropEntity(String entityName) {
            return "DROP TABLE " + entityName;
        }

        /**
         * Entity tables are told apart by $HDN_DateTime in their CREATE statement, and each name
         * given is excluded.
         */
        public static String getEntityNames(String[] forNames) {
            StringBuilder s = new StringBuilder("");

            if (forNames != null && forNames.length > 0) {
                for (String name : forNames) {
                    s.append(" AND name <> ");
                    s.append("'" + name + "'");
                }
            }

            String sql = "SELECT name FROM sqlite_master WHERE type='table' and sql like '%$HDN_DateTime%'" + s.toString();

            return sql;
        }

        /**
         * Selects tables without the entity marker column that are not on this built-in list. The
         * list includes SQLite's sqlite_sequence and Android's android_metadata, so those are
         * never returned.
         */
        public static String getCustomTableNames() {
            StringBuilder s = new StringBuilder("");
            String newDatabaseTablesNames[] = {
                    "_Login",
                    "_Last_Synchro_Date",
                    "_DeviceInfo",
                    "_UserList",
                    "_Resources_List",
                    "_MessageCategories",
                    "_Messages",
                    "_Tracking_Position",
                    "_Tracking_Info",
                    "_Vehicles",
                    "_Vehicle_States",
                    "_Vehicle_Alarms",
                    "_Alarm_Logs",
                    "_FieldServicesTemplates",
                    "_FieldServicesTasks",
                    "_FieldServicesAttachments",
                    "_FieldServicesElements",
                    "_FieldServicesGroupElementTemplate",
                    "_FieldServicesTemplateTask",
                    "android_metadata",
                    "sqlite_sequence"
            };

            for (String name : newDatabaseTablesNames) {
                if (s.length() > 0)
                    s.append(",");

                s.append("'" + name + "'");
            }

            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND sql NOT LIKE '%$HDN_DateTime%' AND name NOT IN (" + s.toString() + ")";
            return sql;
        }

        /**
         * Joins a column's non-empty values from rows flagged X or U into one string with
         * group_concat.
         */
        public static String getEntityFieldValuesConcatenated(String entityName, String column) {
            String sql = String.format("SELECT group_concat(%1$s) AS %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''", column, entityName);
            return sql;
        }

        /**
         * Same filter as getEntityFieldValuesConcatenated, one value per row, so the caller can
         * remove duplicates.
         */
        public static String getEntityFieldValues(String entityName, String column) {
            String sql = String.format("SELECT %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''", column, entityName);
            return sql;
        }

        /**
         * group_concat variant limited to rows with $update_date after currentTime.
         */
        public static String getEntityFieldValuesConcatenatedFromDate(String entityName, String column, long currentTime) {
            String sql = String.format("SELECT group_concat(%1$s) AS %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''AND [$update_date] > %3$s", column, entityName, currentTime);
            return sql;
        }

        /**
         * One value per row, limited to rows with $update_date after currentTime.
         */
        public static String getEntityFieldValuesFromDate(String entityName, String column, long currentTime) {
            String sql = String.format("SELECT %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''AND [$update_date] > %3$s", column, entityName, currentTime);
            return sql;
        }

        /**
         * Concatenates parent $PK values whose parent column matches the child column of recently
         * changed child rows flagged X or U.
         */
        public static String getPKValuesConcatenatedFromDate(String childEntityName, String childColumn, String parentEntityName, String parentColumn, long currentTime) {
            String sql = String.format("SELECT group_concat([$PK]) AS PK FROM %1$s WHERE %2$s IN ( SELECT %3$s FROM %4$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %3$s IS NOT NULL AND %3$s <> ''AND CAST([$update_date] AS LONG) > %5$s)", parentEntityName, parentColumn, childColumn, childEntityName, currentTime);
            return sql;
        }

        /**
         * Same selection as getPKValuesConcatenatedFromDate, one parent $PK per row.
         */
        public static String getPKValuesFromDate(String childEntityName, String childColumn, String parentEntityName, String parentColumn, long currentTime) {
            String sql = String.format("SELECT [$PK] AS PK FROM %1$s WHERE %2$s IN ( SELECT %3$s FROM %4$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %3$s IS NOT NULL AND %3$s <> ''AND CAST([$update_date] AS LONG) > %5$s)", parentEntityName, parentColumn, childColumn, childEntityName, currentTime);
            return sql;
        }

        /**
         * Joins every $PK of the table, with no filter.
         */
        public static String getPKValuesConcatenated(String entityName) {
            String sql = String.format("SELECT group_concat([$PK]) AS PK FROM %1$s ", entityName);
            return sql;
        }

        /**
         * Selects the column and $PK of child rows whose value is missing from the parent column.
         * Parent NULLs are excluded so they cannot make NOT IN unknown for every row.
         */
        public static String getChildRowsWithoutParent(String entityName, String column, String parentName, String parentColumn) {
            String sql = String.format("SELECT %1$s,[$PK] FROM %2$s WHERE %1$s NOT IN (SELECT %3$s FROM %4$s WHERE %3$s IS NOT NULL)", column, entityName, parentColumn, parentName);
            return sql;
        }

        /**
         * Selects the given fields, or every column when none are given, and ANDs exact matches
         * for findValues. Example: no fields and Code o'k give SELECT * FROM T  WHERE
         * [Code]='o''k'.
         */
        public static String getDataTable(String entityName, String[] fields, HashMap<String, String> findValues) {
            String sql;

            StringBuilder fs = new StringBuilder();

            if (fields != null && fields.length > 0) {
                for (int i = 0; i < fields.length; i++) {
                    fs.append(fields[i] + ",");
                }

                fs.delete(fs.length() - 1, fs.length());

            } else {
                fs.append("*");
            }

            sql = String.format("SELECT %s FROM %s ", fs.toString(), entityName);

            if (findValues != null && findValues.size() > 0) {
                sql += " WHERE ";

                int recordCounter = 0;
                int recordSize = findValues.size();

                for (Map.Entry<String, String> entry : findValues.entrySet()) {
                    sql += String.format("[%s]='%s' %s ", entry.getKey(), entry.getValue().replace("'", "''"), (++recordCounter == recordSize) ? "" : "AND");
                }
            }

            return sql;
        }

        /**
         * Builds a SELECT from a SingleQuery. Where-clause entries win over the free-form filter,
         * and GROUP BY and ORDER BY items are appended raw.
         */
        public static String getDataTableEx(SingleQuery singleQuery) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");

            if (singleQuery.getFields() != null && singleQuery.getFields().length > 0) {
                for (int i = 0; i < singleQuery.getFields().length; i++) {
                    sql.append(singleQuery.getFields()[i] + ",");
                }
                sql.delete(sql.length() - 1, sql.length());
            } else {
                sql.append("*");
            }

            sql.append(" FROM " + singleQuery.getTableName());

            if (singleQuery.getWhereClause() != null && singleQuery.getWhereClause().length > 0) {
                sql.append(" WHERE ");
                for (int i = 0; i < singleQuery.getWhereClause().length; i++) {
                    String value = singleQuery.getWhereClause()[i].getValue();

                    if (singleQuery.getWhereClause()[i].getField() != null && singleQuery.getWhereClause()[i].getField().length() > 0) {
                        sql.append(" [" + singleQuery.getWhereClause()[i].getField() + "] ");

                        // A null value becomes IS NULL, and the operator is ignored.
                        if (value == null) {
                            sql.append(" IS NULL ");
                        } else {
                            // An operator outside FILTER_OPERATORS is replaced by =, and the value
                            // is always quoted with single quotes doubled.
                            if (Arrays.asList(FILTER_OPERATORS).contains(singleQuery.getWhereClause()[i].getOperator())) {
                                sql.append(singleQuery.getWhereClause()[i].getOperator());
                            } else {
                                sql.append(" = ");
                            }

                            sql.append(" '" + value.replace("'", "''") + "' ");
                        }

                        // Each entry's own logic operator joins it to the next one, and no
                        // connector follows the last entry. An entry with an empty field name is
                        // skipped together with its connector.
                        if (i < singleQuery.getWhereClause().length - 1) {
                            if (Arrays.asList(LOGIC_OPERATORS).contains(singleQuery.getWhereClause()[i].getLogicOperator())) {
                                sql.append(singleQuery.getWhereClause()[i].getLogicOperator());
                            } else {
                                sql.append(" AND ");
                            }
                        }

                    }
                }

            } else if (singleQuery.getFilter() != null) {
                // The filter object's toString is used as the whole condition.
                sql.append(" WHERE ");
                sql.append(singleQuery.getFilter().toString());
            }

            if (singleQuery.getGroupBy() != null && singleQuery.getGroupBy().length > 0) {
                sql.append(" GROUP BY ");

                for (int i = 0; i < singleQuery.getGroupBy().length; i++) {
                    if (singleQuery.getGroupBy()[i] != null)
                        sql.append(singleQuery.getGroupBy()[i] + ",");
                }

                sql.delete(sql.length() - 1, sql.length());
            }

            if (singleQuery.getOrderBy() != null && singleQuery.getOrderBy().length > 0) {
                sql.append(" ORDER BY ");

                for (int i = 0; i < singleQuery.getOrderBy().length; i++) {
                    if (singleQuery.getOrderBy()[i] != null)
                        sql.append(singleQuery.getOrderBy()[i] + ",");
                }

                sql.delete(sql.length() - 1, sql.length());
            }

            // Needs both numbers and uses them as a raw offset and count. Example: 20 and 10 give
            // LIMIT 20,10, unlike the paged queries above.
            if (singleQuery.getLimit() != null && singleQuery.getLimit().length > 1) {
                sql.append(" LIMIT " + String.valueOf(singleQuery.getLimit()[0]) + "," + String.valueOf(singleQuery.getLimit()[1]));
            }

            return sql.toString();
        }

        /**
         * Builds CREATE TABLE IF NOT EXISTS. A single primary key goes inline with its column,
         * while two or more become a table-level PRIMARY KEY clause. Example: Id INTEGER with PK
         * and auto-increment, and a required Name TEXT, give ([Id] INTEGER PRIMARY KEY
         * AUTOINCREMENT NULL ,[Name] TEXT NOT NULL ).
         */
        public static String createTable(String tableName, ColumnDefinition[] columns) {
            String sql = String.format("CREATE TABLE IF NOT EXISTS %s (", tableName);
            StringBuilder sqlSb = new StringBuilder(sql);

            boolean isEmpty = (columns == null || columns.length <= 0);

            if (!isEmpty) {

                //Verifica la composición del PK
                boolean isSingleKey = true;
                // Counting stops at the second key, which is enough to choose the composite form.
                int pkCounter = 0;

                for (ColumnDefinition col : columns) {
                    if (col.isPrimaryKey())
                        pkCounter++;

                    if (pkCounter > 1) {
                        isSingleKey = false;
                        break;
                    }
                }

                //Construye el PK compuesto
                ArrayList<String> pkFields = null;
                if (!isSingleKey) {
                    pkFields = new ArrayList<String>();
                }

                // Each column definition ends with a comma. The comma is cut for the single-key
                // form and kept before the composite key clause.
                for (ColumnDefinition col : columns) {
                    sqlSb.append("[" + col.getName() + "] ");
                    sqlSb.append(col.getType() + " ");

                    if (col.getLength() > 0)
                        sqlSb.append("(" + String.valueOf(col.getLength()) + ") ");

                    if (col.isPrimaryKey()) {
                        if (isSingleKey) {
                            sqlSb.append("PRIMARY KEY ");
                        } else {
                            pkFields.add(col.getName());
                        }
                    }

                    if (col.isAutoIncrement())
                        sqlSb.append("AUTOINCREMENT ");

                    if (col.isRequired())
                        sqlSb.append("NOT NULL ");
                    else
                        sqlSb.append("NULL ");

                    if (col.isUnique())
                        sqlSb.append("UNIQUE ");

                    if (col.getDefaultValue() != null)
                        sqlSb.append("DEFAULT \"" + col.getDefaultValue() + "\" ");

                    sqlSb.append(",");
                }

                //Construye el PK compuesto
                if (!isSingleKey) {
                    // Example: keys A and B add PRIMARY KEY ([A],[B]) after the last column.
                    sqlSb.append("PRIMARY KEY (");
                    for (String item : pkFields) {
                        sqlSb.append("[" + item + "],");
                    }
                    sqlSb.delete(sqlSb.length() - 1, sqlSb.length());
                    sqlSb.append(")");
                } else {
                    sqlSb.delete(sqlSb.length() - 1, sqlSb.length());
                }

            }

            sqlSb.append(")");

            return sqlSb.toString();
        }

        /**
         * Drops the table when present and does nothing otherwise.
         */
        public static String dropTable(String tableName) {
            String sql = String.format("DROP TABLE IF EXISTS %s", tableName);
            return sql;
        }

        /**
         * Adds each field as TEXT with an empty default. createEntity passes one field at a time,
         * so one ADD COLUMN is built per statement.
         */
        public static String alterTable(EntityVersion entity) {
            StringBuilder sb = new StringBuilder();

            //Agrega los campos nuevos
            sb.append(String.format("ALTER TABLE %s ", entity.getName()));

            for (FieldVersion field : entity.getColumns()) {
                sb.append(String.format(" ADD COLUMN [%s] TEXT DEFAULT \"\"", field.getName()));
                sb.append(",");
            }

            sb = sb.deleteCharAt(sb.length() - 1).append("");

            return sb.toString();
        }

        /**
         * Adds one column using the same parts as createTable.
         */
        public static String alterTable(String tableName, ColumnDefinition column) {
            String sql = String.format("ALTER TABLE %s ADD COLUMN ", tableName);

            StringBuilder sb = new StringBuilder(sql);
            sb.append("[" + column.getName() + "] ");
            sb.append(column.getType() + " ");

            if (column.getLength() > 0)
                sb.append("(" + String.valueOf(column.getLength()) + ") ");

            if (column.isPrimaryKey())
                sb.append("PRIMARY KEY ");

            if (column.isAutoIncrement())
                sb.append("AUTOINCREMENT ");

            if (column.isRequired())
                sb.append("NOT NULL ");
            else
                sb.append("NULL ");

            if (column.isUnique())
                sb.append("UNIQUE ");

            if (column.getDefaultValue() != null)
                sb.append("DEFAULT \"" + column.getDefaultValue() + "\" ");

            return sb.toString();

        }

        /**
         * Builds the rename statement for alterTable.
         */
        public static String alterTable(String oldTableName, String newTableName) {
            String sql = String.format("ALTER TABLE %s RENAME TO %s", oldTableName, newTableName);
            return sql;
        }

        /**
         * LIMIT 0 makes CREATE TABLE AS copy the column list without any rows.
         */
        public static String copyTable(String fromTableName, String toTableName) {
            String sql = String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT * FROM %s LIMIT 0", toTableName, fromTableName);
            return sql;
        }

        /**
         * Reads one row's changed-column list by rowid.
         */
        public static String getUpdateFields(String entityName, int rowId) {
            return String.format("SELECT [$update_fields] FROM %s WHERE rowid = %d", entityName, rowId);
        }

    }

    /**
     * Prints its items joined by commas with no brackets, and an empty list prints as an empty
     * string. Example: items A and B print as A,B.
     */
    class CustomArrayList<T> extends ArrayList<T> {
        @Override
        public String toString() {
            if (isEmpty()) return "";
            StringBuilder sb = new StringBuilder(size() * 16);
            for (Iterator it = iterator(); it.hasNext(); ) {
                Object obj = it.next();
                if (obj != this) // avoids infinite recursion
                    sb.append(obj);
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            return sb.toString();

        }
    }
}
