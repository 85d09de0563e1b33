/*
 * Stands in for the SQLite Android bindings (org.sqlite.database), which are not served here:
 * the same exception, thrown by the stand-in SQLiteDatabase in place of the
 * android.database.sqlite.SQLiteException raised by android.database.sqlite, to which it delegates.
 */
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
