/*
 * Stands in for the SQLite Android bindings (org.sqlite.database), which are not served here:
 * the same exception, thrown by the stand-in SQLiteDatabase in place of the
 * android.database.SQLException raised by android.database.sqlite, to which it delegates.
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {
    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
