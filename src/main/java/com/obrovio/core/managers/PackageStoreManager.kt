/*
 * Keeps package bookkeeping in a local SQLite database file named OBROVIO, spread over four
 * tables: PACKAGE_INFO keyed by app id, PACKAGE_STATE keyed by a text id but looked up by entity,
 * PACKAGE_PARTS keyed by part id plus package id, and PACKAGE_ROWS keyed by entity, package id and
 * operation id. Building the manager creates any missing tables, so later calls can rely on them
 * unless a drop method has removed them. Each public method gets a fresh connection from
 * openDatabase, runs its statement or query, and closes the connection in a finally block. Any
 * SQLiteException caught is rethrown unchanged.
 */
package com.obrovio.core.managers

import android.content.Context
import androidx.core.content.contentValuesOf
import com.obrovio.core.data.PackageInfo
import com.obrovio.core.data.PackagePart
import com.obrovio.core.data.PackageRow
import com.obrovio.core.data.PackageState
import com.obrovio.core.util.FilesUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.sqlite.database.sqlite.SQLiteDatabase
import org.sqlite.database.sqlite.SQLiteException

class PackageStoreManager(private val context: Context) {

    /**
     * Runs on construction, opening and closing the database once per table, so a storage or SQL
     * failure here escapes the constructor as an SQLiteException.
     */
    init {
        createPackageInfoTable()
        createPackageStateTable(context)
        createPackagePartsTable(context)
        createPackageRowsTable(context)
    }

    /**
     * APP is the primary key, so a second insert for the same appId throws instead of overwriting;
     * use updatePackageInfo for an app that already has a row.
     */
    fun insertPackageInfo(appId: Long, guid: String, code: Int) {
        val db = openDatabase()
        val values = contentValuesOf(
            Pair("APP", appId),
            Pair("GUID", guid),
            Pair("CODE", code),
        )

        try {
            db.insertOrThrow("PACKAGE_INFO", null, values)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Only CODE changes; if no row has this appId, nothing is written and no row is created.
     * Setting CODE alone cannot break a uniqueness rule, so CONFLICT_REPLACE has nothing to act on
     * here.
     */
    fun updatePackageInfo(appId: Long, code: Int) {
        val db = openDatabase()

        val values = contentValuesOf(
            Pair("CODE", code),
        )

        try {
            db.updateWithOnConflict(
                "PACKAGE_INFO", values,
                "[APP]=?", arrayOf(appId.toString()), SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    fun deletePackageInfo(appId: Long) {
        val db = openDatabase()

        try {
            db.delete("PACKAGE_INFO", "[APP]=?", arrayOf(appId.toString()))
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Columns are read by position in table-creation order (APP, GUID, CODE), so reordering the
     * CREATE statement would shift these reads. APP is unique, so at most one row matches; null
     * means the app has no row.
     */
    fun getPackageInfo(appId: Long): PackageInfo? {
        val db = openDatabase()

        try {
            var entity: PackageInfo? = null

            val cursor = db.rawQuery(
                "SELECT * FROM PACKAGE_INFO WHERE [APP]=?",
                arrayOf(appId.toString())
            )

            if (cursor.moveToFirst()) {
                entity = PackageInfo(
                    appId = cursor.getLong(0),
                    guid = cursor.getString(1),
                    code = cursor.getInt(2)
                )
            }

            cursor.close()
            return entity
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * ID is the primary key, so reusing an id throws; DATE is stamped with the current time rather
     * than taken from the caller.
     */
    fun insertPackageState(
        context: Context,
        id: String, entityId: Long,
        statusId: Int, parts: Int, path: String
    ) {
        val db = openDatabase()

        val values = contentValuesOf(
            Pair("ID", id),
            Pair("ENTITY", entityId),
            Pair("STATUS", statusId),
            Pair("PARTS", parts),
            Pair("PATH", path),
            Pair("DATE", getCurrentDateTimeString()),
        )

        try {
            db.insertOrThrow("PACKAGE_STATE", null, values)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Rewrites STATUS and refreshes DATE while leaving ENTITY, PARTS and PATH as inserted; ID is
     * written back with the same value it is matched on. A missing id changes nothing.
     */
    fun updatePackageState(context: Context, id: String, statusId: Int) {
        val db = openDatabase()

        val values = contentValuesOf(
            Pair("ID", id),
            Pair("STATUS", statusId),
            Pair("DATE", getCurrentDateTimeString()),
        )

        try {
            val conflict = SQLiteDatabase.CONFLICT_REPLACE

            db.updateWithOnConflict("PACKAGE_STATE", values, "[ID]=?", arrayOf(id), conflict)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    fun deletePackageState(context: Context, id: String) {
        val db = openDatabase()

        try {
            db.delete("PACKAGE_STATE", "[ID]=?", arrayOf(id))
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * The key is the pair (ID, PKG_ID), so the same part number may appear once per package.
     */
    fun insertPackagePart(context: Context, id: Int, pkgId: String, path: String) {
        val db = openDatabase()

        val values = contentValuesOf(
            Pair("ID", id),
            Pair("PKG_ID", pkgId),
            Pair("PATH", path),
            Pair("DATE", getCurrentDateTimeString()),
        )

        try {
            db.insertOrThrow("PACKAGE_PARTS", null, values)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    fun deletePackagePart(context: Context, id: Int, pkgId: String) {
        val db = openDatabase()

        try {
            db.delete("PACKAGE_PARTS", "[ID]=? AND [PKG_ID]=?", arrayOf(id.toString(), pkgId))
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * ENTITY is not unique, so when several states share an entity only the first row the query
     * returns is checked. No row gives false; for example, status 10 gives true, while 11 or 0
     * gives false.
     */
    fun isDataPending(context: Context, entityId: Long): Boolean {
        val db = openDatabase()

        try {
            var dataPending = false

            val cursor = db.rawQuery(
                "SELECT [STATUS] FROM PACKAGE_STATE WHERE [ENTITY]=?",
                arrayOf(entityId.toString())
            )

            if (cursor.moveToFirst()) {
                val status = cursor.getInt(0)
                // Statuses 1 through 10 count as pending
                dataPending = status >= 1 && status < 11
            }

            cursor.close()
            return dataPending
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Like isDataPending, this returns only the first matching row, reading columns by position:
     * ID, ENTITY, STATUS, PARTS, PATH, DATE.
     */
    fun getEntityPackageState(context: Context, entityId: Long): PackageState? {
        val db = openDatabase()

        try {
            var state: PackageState? = null

            val cursor = db.rawQuery(
                "SELECT * FROM PACKAGE_STATE WHERE [ENTITY]=?",
                arrayOf(entityId.toString())
            )

            if (cursor.moveToFirst()) {
                state = PackageState(
                    id = cursor.getString(0),
                    entityId = cursor.getLong(1),
                    status = cursor.getInt(2),
                    parts = cursor.getInt(3),
                    path = cursor.getString(4),
                    date = cursor.getString(5)
                )
            }

            cursor.close()
            return state
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Collects every part of one package; an empty array, not null, means none. DATE is stored but
     * not read back into PackagePart.
     */
    fun getPackageParts(context: Context, pkgId: String): Array<PackagePart> {
        val db = openDatabase()

        try {
            val parts: ArrayList<PackagePart> = arrayListOf()
            val cursor = db.rawQuery(
                "SELECT * FROM PACKAGE_PARTS WHERE [PKG_ID]=?",
                arrayOf(pkgId)
            )

            if (cursor.moveToFirst()) {
                do {
                    val part = PackagePart(
                        id = cursor.getInt(0),
                        pkgId = cursor.getString(1),
                        path = cursor.getString(2)
                    )

                    parts.add(part)
                } while (cursor.moveToNext())
            }

            cursor.close()
            return parts.toTypedArray()
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * All rows go in one transaction: if any insert throws, for example on a repeated (ENTITY,
     * PKG_ID, OPERATION_ID) key, setTransactionSuccessful is skipped and endTransaction rolls back
     * the rows already inserted. An empty array commits nothing.
     */
    fun insertPackageRows(packageRows: Array<PackageRow>) {
        val db = openDatabase()
        try {
            // Started inside the try so that the finally block's endTransaction always has a
            // transaction to end, whether it commits or rolls back.
            db.beginTransaction()
            for (row in packageRows) {
                // DELETE is an SQL keyword, hence the brackets in the column key; the Boolean is
                // stored as an integer, which getPackageRows turns back by comparing with 1.
                val values = contentValuesOf(
                    Pair("ENTITY", row.entityId),
                    Pair("PKG_ID", row.pkgId),
                    Pair("OPERATION_ID", row.operationId),
                    Pair("ROWID", row.rowId),
                    Pair("[DELETE]", row.delete),
                )

                db.insertOrThrow("PACKAGE_ROWS", null, values)
            }
            db.setTransactionSuccessful()
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Reads columns by position (ENTITY, PKG_ID, OPERATION_ID, ROWID, DELETE). A stored DELETE of
     * 1 gives true and any other value gives false.
     */
    fun getPackageRows(context: Context, entityId: Long, pkgId: String): Array<PackageRow> {
        val db = openDatabase()

        try {
            val packageRows: ArrayList<PackageRow> = arrayListOf()
            val cursor = db.rawQuery(
                "SELECT * FROM PACKAGE_ROWS WHERE [ENTITY]=? AND [PKG_ID]=?",
                arrayOf(entityId.toString(), pkgId)
            )

            if (cursor.moveToFirst()) {
                do {
                    val row = PackageRow(
                        entityId = cursor.getLong(0),
                        pkgId = cursor.getString(1),
                        operationId = cursor.getString(2),
                        rowId = cursor.getInt(3),
                        delete = cursor.getInt(4) == 1
                    )

                    packageRows.add(row)
                } while (cursor.moveToNext())
            }

            cursor.close()
            return packageRows.toTypedArray()
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Removes every row of the entity and package pair, whatever its operation id.
     */
    fun deletePackageRows(context: Context, entityId: Long, pkgId: String) {
        val db = openDatabase()

        try {
            db.delete(
                "PACKAGE_ROWS",
                "[ENTITY]=? AND [PKG_ID]=?",
                arrayOf(entityId.toString(), pkgId)
            )
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Table creation runs only in init, so after a drop the matching insert, query and delete
     * methods fail until a new PackageStoreManager is constructed.
     */
    fun dropPackageInfoTable() {
        dropTable("PACKAGE_INFO")
    }

    fun dropPackageStateTable() {
        dropTable("PACKAGE_STATE")
    }

    fun dropPackagePartsTable() {
        dropTable("PACKAGE_PARTS")
    }

    fun dropPackageRowsTable() {
        dropTable("PACKAGE_ROWS")
    }

    /**
     * IF EXISTS makes dropping an already dropped table a no-op instead of an error.
     */
    fun dropTable(table: String) {
        val db = openDatabase()
        try {
            db.execSQL("DROP TABLE IF EXISTS $table")
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Each call returns a new connection that the caller must close. The parent directory is
     * passed to FilesUtil before opening, and openOrCreateDatabase creates the file on first use.
     */
    private fun openDatabase(): SQLiteDatabase {
        val file = context.getDatabasePath("OBROVIO")
        val directory = file.parent
        FilesUtil.createDirectory(directory, false)
        return SQLiteDatabase.openOrCreateDatabase(file, null)
    }

    /**
     * IF NOT EXISTS keeps existing data when the manager is constructed again, but also means
     * edits to this schema never reach a database that already has the table.
     */
    private fun createPackageInfoTable() {
        val db = openDatabase()
        try {
            val command =
                "CREATE TABLE IF NOT EXISTS [PACKAGE_INFO] (" +
                        "[APP] INTEGER PRIMARY KEY," +
                        "[GUID] TEXT NOT NULL," +
                        "[CODE] INTEGER DEFAULT 0" +
                        ");"

            db.execSQL(command)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * PARTS defaults to 1 and STATUS to 0; a status of 0 counts as not pending in isDataPending.
     */
    private fun createPackageStateTable(context: Context) {
        val db = openDatabase()
        try {
            val command =
                "CREATE TABLE IF NOT EXISTS [PACKAGE_STATE] (" +
                        "[ID] TEXT NOT NULL PRIMARY KEY," +
                        "[ENTITY] INTEGER DEFAULT 0," +
                        "[STATUS] INTEGER DEFAULT 0," +
                        "[PARTS] INTEGER DEFAULT 1," +
                        "[PATH] TEXT," +
                        "[DATE] TEXT" +
                        ");"

            db.execSQL(command)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    private fun createPackagePartsTable(context: Context) {
        val db = openDatabase()
        try {
            val command =
                "CREATE TABLE IF NOT EXISTS [PACKAGE_PARTS] (" +
                        "[ID] INTEGER," +
                        "[PKG_ID] INTEGER," +
                        "[PATH] TEXT," +
                        "[DATE] TEXT," +
                        "PRIMARY KEY([ID],[PKG_ID])" +
                        ");"

            db.execSQL(command)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * The key excludes ROWID and DELETE, so one entity and package pair holds at most one row per
     * operation id.
     */
    private fun createPackageRowsTable(context: Context) {
        val db = openDatabase()
        try {
            val command =
                "CREATE TABLE IF NOT EXISTS [PACKAGE_ROWS] (" +
                        "[ENTITY] INTEGER," +
                        "[PKG_ID] INTEGER," +
                        "[OPERATION_ID] TEXT," +
                        "[ROWID] INTEGER," +
                        "[DELETE] INTEGER DEFAULT 0," +
                        "PRIMARY KEY([ENTITY],[PKG_ID],[OPERATION_ID])" +
                        ");"

            db.execSQL(command)
        } catch (exception: SQLiteException) {
            throw exception
        } finally {
            db.close()
        }
    }

    /**
     * Builds a new formatter on each call and formats the current time in the device's default
     * zone: day/month/year, 24-hour time with milliseconds, then the zone name with no space.
     * Since the day comes first, sorting DATE as text does not sort by time.
     */
    private fun getCurrentDateTimeString(): String {
        return SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSSz", Locale.ENGLISH)
            .format(Calendar.getInstance().time)
    }
}
