package com.obrovio.sqliteprovider.connectors;

import android.content.Context;
import android.database.Cursor;

import com.obrovio.sqliteprovider.connectors.entities.ColumnInfo;
import com.obrovio.sqliteprovider.connectors.entities.TableInfo;

import java.io.File;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class BaseConnector {
    static class Queries {
        /**
         * Consulta para que nos compruebe si existe una tabla específica.
         * @param tableName Nombre de la tabla.
         * @return La sentencia.
         */
        public static String getTable(String tableName) {
            return String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'",
                    String.valueOf(tableName).replace("'", "''"));
        }

        public static String getTableInfo(String tableName) {
            return String.format("PRAGMA table_info(%s)", tableName);
        }
    }

    SQLiteDatabase mDb = null;
    String mKey;

    public BaseConnector(String key) {
        mKey = key;
    }

    /**
     * Abre la base de datos SQLite indicada.
     * @param context
     * @param databaseName Nombre y ruta de la base de datos SQLite.
     */
    public void open(Context context, String databaseName) {

    }

    /**
     * Abre la base de datos SQLite indicada.
     * @param databaseName Nombre y ruta de la base de datos SQLite.
     */
    public void open(String databaseName) {
        mDb = SQLiteDatabase.openOrCreateDatabase(new File(databaseName), null);

		/*
		 * Antes de realizar cualquier operación con la base de datos, si hay una clave, hay
		 * que indicarle a SQLite que va a trabajar con una base de datos encriptada.
		 */
        if(mKey != null && mKey.length() > 0) {
            mDb.execSQL(String.format("PRAGMA key = '%s'", mKey.replace("'", "''")));
        }
    }

    /**
     * Cierra la base de datos.
     */
    public void close() {
        if(mDb != null) {
            mDb.close();
        }
    }

    /**
     * Comprueba si la base de datos está abierta.
     * @return true or false.
     */
    public boolean isOpen() {
        return (mDb != null ? mDb.isOpen() : false);
    }

    /**
     * Comienza una transacción.
     */
    public void beginTransaction() {
        if(mDb != null && mDb.isOpen()) {
            mDb.beginTransaction();
        }
    }

    /**
     * Finaliza una transacción.
     */
    public void endTransaction() {
        if(mDb != null && mDb.isOpen() && mDb.inTransaction()) {
            mDb.endTransaction();
        }
    }

    /**
     * Marca la transacción como completada con éxito.
     */
    public void setTransactionSuccessful() {
        if(mDb != null && mDb.isOpen()) {
            mDb.setTransactionSuccessful();
        }
    }


    //region Métodos de comprobación de tabla

    /**
     * Este método lo único que nos hace es comprobar que existe la tabla en la base de datos.
     *
     * @param tableName Nombre de la tabla.
     * @return true or false.
     */
    protected boolean checkIfTableExists(String tableName) {
        boolean existe = false;

        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.rawQuery(Queries.getTable(tableName), null);
            existe = c.moveToFirst();
            c.close();
        }
        return existe;
    }

    /**
     * Obtiene la información de la tabla especificada.
     * @param tableName Nombre de la tabla.
     * @return La información de la tabla.
     */
    protected TableInfo getTableInfo(String tableName) {
        TableInfo tableInfo = null;

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("La base de datos no está abierta.");
        }
        String sql = Queries.getTableInfo(tableName);

        Cursor c = mDb.rawQuery(sql, null);
        if (c.moveToFirst()) {
            tableInfo = new TableInfo();
            do {
                ColumnInfo columnInfo = new ColumnInfo();
                columnInfo.setCid(c.getInt(0));
                columnInfo.setName(c.getString(1));
                columnInfo.setType(c.getString(2));
                columnInfo.setNotnull(c.getInt(3));
                columnInfo.setDflt_value(c.getString(4));
                columnInfo.setPk(c.getInt(5));

                tableInfo.add(columnInfo);
            } while(c.moveToNext());
        }
        c.close();

        return tableInfo;
    }
    //endregion
    
    //region Métodos comunes al resto de operaciones

    /**
     * Comprueba si existe al menos una fila que no es null.
     * @param sql Sentencia SQL.
     * @return Si se ha ejecutado sin error, true (existe al menos una fila), de lo contrario false.
     */
    protected boolean check(String sql) {
        boolean existe = false;

        Cursor c = mDb.rawQuery(sql, null);
        existe = c.moveToFirst();
        c.close();

        return existe;
    }

    /**
     * Comprueba si existe al menos una fila que no es null.
     * @param sql Sentencia SQL.
     * @param selectionArgs Argumentos.
     * @return Si se ha ejecutado sin error, true (existe al menos una fila), de lo contrario false.
     */
    protected boolean check(String sql, String[] selectionArgs) {
        boolean existe = false;

        Cursor c = mDb.rawQuery(sql, selectionArgs);
        existe = c.moveToFirst();
        c.close();

        return existe;
    }

    /**
     * Comprueba si existe al menos una fila en el criterio de búsqueda.
     * @param table Nombre de la tabla sobre la que se va a realizar la consulta.
     * @param whereClause Condiciones.
     * @param selectionArgs Argumentos.
     * @return true or false
     */
    protected boolean check(String table, String whereClause, String[] selectionArgs) {
        boolean encontrados = false;
        Cursor c = mDb.query(
                table,
                new String[] { "rowid" },
                whereClause,
                selectionArgs,
                null,
                null,
                null);
        encontrados = c.moveToFirst();
        c.close();
        return encontrados;
    }


    /**
     * Convierte un string a integer.
     *
     * @param value Valor string.
     * @param defaultValue Valor por defecto;
     * @return Un entero con el valor de string.
     */
    protected int getInteger(String value, int defaultValue) {
        int intValue = defaultValue;
        if(value != null && value.length() > 0) {
            try {
                intValue = Integer.parseInt(value);
            } catch(NumberFormatException ex) {
                intValue = defaultValue;
            }
        }
        return intValue;
    }

    /**
     * Convierte una cadena de texto en un valor long.
     *
     * @param value Cadena de texto con el número.
     * @param defaultValue Valor por defecto.
     * @return El valor long.
     */
    protected long getLong(String value, long defaultValue) {
        long longValue = defaultValue;
        if(value != null && value.length() > 0) {
            try {
                longValue = Long.parseLong(value);
            } catch(NumberFormatException ex) {
                longValue = defaultValue;
            }
        }
        return longValue;
    }

    /**
     * Convierte una cadena de texto en un valor doble.
     *
     * @param value Cadena de texto con el número.
     * @param defaultValue Valor por defecto.
     * @return El valor double.
     */
    protected double getDouble(String value, double defaultValue) {
        double doubleValue = defaultValue;
        if(value != null && value.length() > 0) {
            try {
                doubleValue = Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                doubleValue = defaultValue;
            }
        }
        return doubleValue;
    }

    /**
     * Convierte un string a un valor de tipo Booleano.
     *
     * @param value
     * @return El valor boolean.
     */
    protected boolean getBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    @SuppressWarnings("unchecked")
    protected Object getEnum(String name, Class enumType, Object defaultValue) {
        Object enumValue = defaultValue;
        if(name != null) {
            try {
                enumValue = Enum.valueOf(enumType, name);
            } catch(IllegalArgumentException ex) {
                enumValue = defaultValue;
            }
        }
        return enumValue;
    }
    //endregion
}
