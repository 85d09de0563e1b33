/*
 * Holds fixed string codes for database failures: a closed database, a missing table, and failed
 * row inserts, updates or deletes.
 */
package com.obrovio.sqliteprovider;

public class DatabaseErrorConstants {
    public static final String DATABASE_CLOSED = "databaseClosed";
    public static final String TABLE_NOT_FOUND = "tableNotFound";
    public static final String INSERT_FAIL = "insertRowFail";
    public static final String UPDATE_FAIL = "updateRowsFail";
    public static final String DELETE_FAIL = "deleteRowsFail";
}
