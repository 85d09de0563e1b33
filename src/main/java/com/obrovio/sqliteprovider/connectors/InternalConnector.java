package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;

import java.util.ArrayList;

import org.sqlite.database.SQLException;

/**
 * Inner database controller for saving login / date synchronization of data.
 */
public class InternalConnector extends BaseConnector {

    // Login Table Name
    public static final String LOGIN_TABLE = "_Login";

    // Time Table Name
    public static final String LAST_SYNCHRO_DATE = "_Last_Synchro_Date";

    // Device Info Table Name
    public static final String DEVICE_INFO_TABLE = "_DeviceInfo";

    // UserList Table Name
    public static final String USERS_LIST_TABLE = "_UserList";

    // ResourcesList Name
    public static final String RESOURCES_LIST_TABLE = "_Resources_List";

    /**
     * Synchronization types of data.
     */
    public enum LastSynchroType {
        ENTITY, RESOURCE, APPLICATIONS
    }

    public InternalConnector(String dataBaseLocation) {
        super(dataBaseLocation);
    }

    /**
     * Creates the internal DB file and the tables if necessary.
     *
     * @param dataBaseLocation la ruta donde se guardará la base de datos.
     */
    public void init(String dataBaseLocation) {
        open(dataBaseLocation);
        createTables();
        close();
    }

    /**
     * Verify if a user credentials is saved in internal database.
     *
     * @param login    user login
     * @param password user password
     * @param client   client contract
     * @return If the credentials exists or not.
     */
    public boolean login(String login, String password, String client) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            boolean logged = false;
            Cursor c = mDb.query(LOGIN_TABLE, null, "USER=? AND PASSWORD=? AND CLIENT=?", new String[]{login, password, client}, null, null, null);
            logged = c.moveToFirst();
            c.close();
            return logged;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Set the user credentials on internal database.
     *
     * @param login    user login
     * @param password user password
     * @param client   client contract
     */
    public void insertCredentials(String login, String password, String client) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            mDb.delete(LOGIN_TABLE, null, null);

            if (!login(login, password, client)) {
                ContentValues cv = new ContentValues();
                cv.put("USER", login);
                cv.put("PASSWORD", password);
                cv.put("CLIENT", client);
                mDb.insertOrThrow(LOGIN_TABLE, null, cv);
            }
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Get the saved credentials of user from internal database.
     *
     * @return user credentials.
     */
    public Credentials getCredentials() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(LOGIN_TABLE, null, null, null, null, null,
                    null);
            Credentials res = c.moveToFirst() ? getCredentialsFromCursor(c) : null;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Set the date of synchronization data.
     *
     * @param app    Application Id.
     * @param layout Layout modified on save synchronization date.
     * @param date   date of synchronization.
     */
    public void insertLastSynchroDate(LastSynchroType type, String client, String app, String layout, String name, String date) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            ContentValues cv = new ContentValues();
            cv.put("DATE", date);

            String where = getLastSynchroDateUpdateWhereClause(type, client, app, layout, name);
            if (getLastSynchroDate(type, client, app, layout, name) != null) {
                mDb.update(LAST_SYNCHRO_DATE, cv, where, null);
            } else {
                cv.put("TYPE", type.toString());
                cv.put("CLIENT", client != null && !client.isEmpty() ? client : null); // as the queries read it (before the login: none)
                cv.put("APP", app);
                cv.put("LAYOUT", layout);
                cv.put("NAME", name);
                mDb.insertOrThrow(LAST_SYNCHRO_DATE, null, cv);
            }
        } else {
            throw new SQLException("databaseClosed");
        }
    }


    /**
     * Get the date of synchronization of the specified app / layout.
     *
     * @param app    Application Id.
     * @param layout Layout modified on save synchronization date.
     * @return date of synchronization.
     */
    public String getLastSynchroDate(LastSynchroType type, String client, String app, String layout, String name) throws SQLException {
        String date = null;
        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getLastSynchroDate(type, client, app, layout, name);
            Cursor c = mDb.rawQuery(query, null);
            date = c.moveToFirst() ? c.getString(0) : null;
            c.close();
        } else {
            throw new SQLException("databaseClosed");
        }
        return date;
    }

    /**
     * Delete the synchronization dates of the given type whose name is not in the valid names.
     *
     * @param validNames the names to keep their synchro control.
     */
    public void deleteLastSynchroDate(String[] validNames, LastSynchroType type) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            String dml = Queries.deleteLastSynchroDate(validNames, type);
            mDb.execSQL(dml);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Delete all the synchronization dates whose name is not in the list or is null.
     *
     * @param validLayouts the names to keep their synchro control.
     */
    public void deleteLastSynchroDate(String[] validLayouts) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            String dml = Queries.deleteLastSynchroDate(validLayouts);
            mDb.execSQL(dml);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Delete synchronization date of app / layout specified.
     *
     * @param app    Application Id.
     * @param layout Layout modified on save synchronization date.
     */
    public void deleteLastSynchroDate(LastSynchroType type, String client, String app, String layout, String name) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            String dml = Queries.deleteLastSynchroDate(type, client, app, layout, name);
            mDb.execSQL(dml);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Keep only the layout synchronization date specified.
     *
     * @param client Client contract
     * @param app    Application Id.
     * @param layout the layout to keep.
     */
    public void keepOnlyLayoutSynchroDate(String client, String app, String layout) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            String dml = Queries.keepOnlyLayoutSynchroDate(client, app, layout);
            mDb.execSQL(dml);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Insert the last Device Info information to DDBB
     *
     * @param deviceInfo the last information of the device
     */
    public void insertDeviceInfo(DeviceInfo deviceInfo) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            // Set up the device values
            ContentValues cv = new ContentValues();
            cv.put("STORAGE", String.valueOf(deviceInfo.getAlmacenamiento()));
            cv.put("BATERY", String.valueOf(deviceInfo.getBatery()));
            cv.put("DATETIME", deviceInfo.getFechaHora());
            cv.put("ICC", deviceInfo.getICC());
            cv.put("IMEI", deviceInfo.getIMEI());
            cv.put("MEMORY", String.valueOf(deviceInfo.getMemory()));
            cv.put("XCOORD", String.valueOf(deviceInfo.getXCoord()));
            cv.put("YCOORD", String.valueOf(deviceInfo.getYCoord()));
            cv.put("ZCOORD", String.valueOf(deviceInfo.getZCoord()));

            mDb.insertOrThrow(DEVICE_INFO_TABLE, null, cv);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Return the device info values stored in internal DB
     *
     * @return a list with all the Device Info values
     */
    public ArrayList<DeviceInfo> getDeviceInfoList() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(DEVICE_INFO_TABLE, null, null, null, null, null, null);
            ArrayList<DeviceInfo> res = c.moveToFirst() ? getDeviceInfoListFormCursor(c) : null;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Deletes the device info row that is on the top of the table
     */
    public void deleteLastDeviceInfo() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            String query = Queries.deleteLastDeviceInfo();
            mDb.execSQL(query);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Clean table DEVICE INFO
     */
    public void deleteDeviceInfo() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            mDb.delete(DEVICE_INFO_TABLE, null, null);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Set the user in the DB.
     *
     * @param user the user to insert.
     */
    public void insertUser(UserContract user) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            boolean existRow = check(USERS_LIST_TABLE, "LOGIN LIKE ?", new String[]{user.getLogin()});

            ContentValues cv = new ContentValues();
            cv.put("COMPOUND_USER", user.getCompoundUser());
            cv.put("CLIENT", user.getClient());
            cv.put("CONTRACT", user.getContract());
            cv.put("LOGIN", user.getLogin());
            cv.put("NAME", user.getName());
            cv.put("LASTNAME1", user.getLastName1());
            cv.put("LASTNAME2", user.getLastName2());
            cv.put("EMAIL", user.getEmail());

            if (!existRow) {
                mDb.insertOrThrow(USERS_LIST_TABLE, null, cv);
            } else {
                mDb.update(USERS_LIST_TABLE, cv, "LOGIN LIKE ?", new String[]{user.getLogin()});
            }
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Set the users in the DB.
     *
     * @param users the users to insert.
     */
    public void insertUsers(ArrayList<UserContract> users) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            if (users != null && users.size() > 0) {
                mDb.beginTransaction();
                try {
                    for (final UserContract user : users) {
                        insertUser(user);
                    }
                    mDb.setTransactionSuccessful();
                } catch (SQLException e) {
                    throw e;
                } finally {
                    mDb.endTransaction();
                }
            }
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Gets all the rows of the user table.
     *
     * @return The rows selected from DB.
     */
    public ArrayList<UserContract> getUserList() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(USERS_LIST_TABLE, null, null, null, null, null, null);
            ArrayList<UserContract> res = c.moveToFirst() ? getUserListFormCursor(c) : null;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Gets the row of table if exists.
     *
     * @return The row selected from DB.
     */
    public UserContract getUser(String login) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(USERS_LIST_TABLE, null, "LOGIN LIKE ?", new String[]{login}, null, null, null);
            UserContract res = c.moveToFirst() ? getUserFromCursor(c) : null;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Delete all the rows on the _UserList table.
     */
    public void deleteAllUsers() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            mDb.delete(USERS_LIST_TABLE, null, null);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Set a resource in the DB.
     *
     * @param resource the resource to insert.
     */
    public void insertResource(ResourceRow resource) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            if (resource != null) {
                ContentValues cv = new ContentValues();
                cv.put("ID", String.valueOf(resource.getId()));
                cv.put("PATH", resource.getPath());
                cv.put("TYPE", resource.getType());
                mDb.replaceOrThrow(RESOURCES_LIST_TABLE, null, cv);
            }
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Set the resources in the DB.
     *
     * @param resources the resources to insert.
     */
    public void insertResources(ArrayList<ResourceRow> resources) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            if (resources != null && resources.size() > 0) {
                mDb.beginTransaction();
                try {
                    for (final ResourceRow resource : resources) {
                        insertResource(resource);
                    }
                    mDb.setTransactionSuccessful();
                } catch (SQLException e) {
                    throw e;
                } finally {
                    mDb.endTransaction();
                }
            }
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Gets the rows of the given type.
     *
     * @return The rows selected from DB.
     */
    public ArrayList<ResourceRow> getResourcesList(String type) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(RESOURCES_LIST_TABLE, null, "TYPE=?", new String[]{type}, null, null, null);
            ArrayList<ResourceRow> res = c.moveToFirst() ? getResourcesFormCursor(c) : null;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Gets the row of table if exists.
     *
     * @return The row selected from DB.
     */
    public ResourceRow getResourceById(long id) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(RESOURCES_LIST_TABLE, new String[]{"ID", "PATH", "TYPE"}, "ID=?", new String[]{String.valueOf(id)}, null, null, null);
            ResourceRow res = c.moveToFirst() ? getResourceFromCursor(c) : null;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Gets the row of table if exists.
     *
     * @return The row selected from DB.
     */
    public ResourceRow getResourceByPath(String path) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(RESOURCES_LIST_TABLE, new String[]{"ID", "PATH", "TYPE"}, "PATH=?", new String[]{path}, null, null, null);
            ResourceRow res = c.moveToFirst() ? getResourceFromCursor(c) : null;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Delete all the rows on the _Resources_List table.
     */
    public void deleteResourcesList() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            mDb.delete(RESOURCES_LIST_TABLE, null, null);
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Delete the row on the _Resources_List table with the specified id.
     */
    public void deleteResourceById(long id) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            mDb.delete(RESOURCES_LIST_TABLE, "ID=?", new String[]{String.valueOf(id)});
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Delete the row on the _Resources_List table with the specified path.
     */
    public void deleteResourceByPath(String path) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            mDb.delete(RESOURCES_LIST_TABLE, "PATH=?", new String[]{path});
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Delete the rows on the _Resources_List table with the specified type.
     */
    public void deleteResourceByType(String type) throws SQLException {
        if (mDb != null && mDb.isOpen()) {
            mDb.delete(RESOURCES_LIST_TABLE, "TYPE=?", new String[]{type});
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Determines if more than one resource is stored with the given path.
     */
    public boolean isResourceDuplicated(String path) {
        if (mDb != null && mDb.isOpen()) {
            Cursor c = mDb.query(RESOURCES_LIST_TABLE, null, "PATH=?", new String[]{path}, null, null, null);
            boolean res = c.getCount() > 1;
            c.close();
            return res;
        } else {
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Extract the credentials from the cursor.
     *
     * @param cursor the cursor to get the data.
     * @return the Credentials object with the row values.
     */
    private Credentials getCredentialsFromCursor(Cursor cursor) {
        Credentials res = new Credentials();
        res.setLogin(cursor.getString(0));
        res.setPassword(cursor.getString(1));
        res.setClient(cursor.getString(2));
        return res;
    }

    /**
     * Extract the Device info list from the cursor.
     *
     * @param cursor the cursor to get the data.
     * @return the DeviceInfoList object with the row values.
     */
    private ArrayList<DeviceInfo> getDeviceInfoListFormCursor(Cursor cursor) {
        ArrayList<DeviceInfo> res = new ArrayList<DeviceInfo>();
        do {
            res.add(getDeviceInfoFromCursor(cursor));
        } while (cursor.moveToNext());
        return res;
    }

    /**
     * Extract the Device info from the cursor.
     *
     * @param cursor the cursor to get the data.
     * @return the DeviceInfo object with the row values.
     */
    private DeviceInfo getDeviceInfoFromCursor(Cursor cursor) {
        DeviceInfo res = new DeviceInfo();
        // STORAGE
        res.setAlmacenamiento(Integer.parseInt(cursor.getString(0)));
        // BATTERY
        res.setBatery(Integer.parseInt(cursor.getString(1)));
        // DATETIME
        res.setFechaHora(cursor.getString(2));
        // ICC
        res.setICC(cursor.getString(3));
        // IMEI
        res.setIMEI(cursor.getString(4));
        // MEMORY
        res.setMemory(Long.parseLong(cursor.getString(5)));
        // XCOORD
        res.setXCoord(Double.parseDouble(cursor.getString(6)));
        // YCOORD
        res.setYCoord(Double.parseDouble(cursor.getString(7)));
        // ZCOORD
        res.setZCoord(Double.parseDouble(cursor.getString(8)));

        return res;
    }

    /**
     * Extract the User list from the cursor.
     *
     * @param cursor the cursor to get the data.
     * @return the UserList object with the row values.
     */
    private ArrayList<UserContract> getUserListFormCursor(Cursor cursor) {
        ArrayList<UserContract> res = new ArrayList<UserContract>();
        do {
            res.add(getUserFromCursor(cursor));
        } while (cursor.moveToNext());
        return res;
    }

    /**
     * Extract the User from the cursor.
     *
     * @param cursor the cursor to get the data.
     * @return the User object with the row values.
     */
    private UserContract getUserFromCursor(Cursor cursor) {
        UserContract res = new UserContract();
        res.setClient(Integer.parseInt(cursor.getString(1)));
        res.setContract(Integer.parseInt(cursor.getString(2)));
        res.setLogin(cursor.getString(3));
        res.setEmail(cursor.getString(4));
        res.setName(cursor.getString(5));
        res.setLastName1(cursor.getString(6));
        res.setLastName2(cursor.getString(7));
        return res;
    }

    /**
     * Extract the resources from the cursor.
     *
     * @param cursor the cursor to get the data.
     * @return the resources object with the row values.
     */
    private ArrayList<ResourceRow> getResourcesFormCursor(Cursor cursor) {
        ArrayList<ResourceRow> res = new ArrayList<ResourceRow>();
        do {
            res.add(getResourceFromCursor(cursor));
        } while (cursor.moveToNext());
        return res;
    }

    /**
     * Extract the resource from the cursor.
     *
     * @param cursor the cursor to get the data.
     * @return the resource object with the row values.
     */
    private ResourceRow getResourceFromCursor(Cursor cursor) {
        ResourceRow res = new ResourceRow();
        res.setId(getLong(cursor.getString(0),0L));
        res.setPath(cursor.getString(1));
        res.setType(cursor.getString(2));
        return res;
    }

    /**
     * Build the where clause to update a last synchro date row.
     *
     * @param app    the application name
     * @param layout the layout name
     * @param client the client
     * @return the where clause string
     */
    private String getLastSynchroDateUpdateWhereClause(LastSynchroType type, String client, String app, String layout, String name) {

        String typeClause = type.toString();
        typeClause = typeClause != null && !typeClause.isEmpty() ? String.format("LIKE '%s'", typeClause) : "IS NULL";

        String clientClause = client;
        clientClause = clientClause != null && !clientClause.isEmpty() ? String.format("LIKE '%s'", Queries.escape(clientClause)) : "IS NULL";

        String appClause = app;
        appClause = appClause != null && !appClause.isEmpty() ? String.format("LIKE '%s'", Queries.escape(appClause)) : "IS NULL";

        String layoutClause = layout;
        layoutClause = layoutClause != null && !layoutClause.isEmpty() ? String.format("LIKE '%s'", Queries.escape(layoutClause)) : "IS NULL";

        String nameClause = name;
        nameClause = nameClause != null && !nameClause.isEmpty() ? String.format("LIKE '%s'", Queries.escape(nameClause)) : "IS NULL";

        return String.format("[TYPE] %s AND [CLIENT] %s  AND [APP] %s AND [LAYOUT] %s AND [NAME] %s", typeClause, clientClause, appClause, layoutClause, nameClause);
    }

    /**
     * Construct the necessary tables.
     */
    private void createTables() {
        createLoginTable();
        createLastSynchroDateTable();
        createDeviceInfoTable();
        createUserListTable();
        createResourcesListTable();
    }

    /**
     * Construct the Login table.
     */
    private void createLoginTable() {
        if (mDb != null && mDb.isOpen()) {
            final String createTableCommand = Queries.createLogin();
            mDb.execSQL(createTableCommand);
        }
    }

    /**
     * Construct the Last Synchronization Date table.
     */
    private void createLastSynchroDateTable() {
        if (mDb != null && mDb.isOpen()) {
            final String createTableCommand = Queries.createLastSynchroDate();
            mDb.execSQL(createTableCommand);
        }
    }

    /**
     * Construct the Device Info table.
     */
    private void createDeviceInfoTable() {
        if (mDb != null && mDb.isOpen()) {
            final String createTableCommand = Queries.createDeviceInfo();
            mDb.execSQL(createTableCommand);
        }
    }

    /**
     * Construct the UserList table.
     */
    private void createUserListTable() {
        if (mDb != null && mDb.isOpen()) {
            final String createTableCommand = Queries.createUserList();
            mDb.execSQL(createTableCommand);
        }
    }

    /**
     * Construct the ResourcesList table.
     */
    private void createResourcesListTable() {
        if (mDb != null && mDb.isOpen()) {
            final String createTableCommand = Queries.createResourcesList();
            mDb.execSQL(createTableCommand);
        }
    }

    static class Queries {
        // Doubles single quotes so the value can be placed inside a SQL string literal
        static String escape(String value) {
            return value != null ? value.replace("'", "''") : null;
        }

        public static String deleteLastSynchroDate(String[] validNames, LastSynchroType type) {

            final StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("DELETE FROM %s WHERE TYPE='%s' ");
            if (validNames != null && validNames.length > 0) {
                sBuilder.append(" AND NAME NOT IN (");
                for (final String name : validNames) {
                    sBuilder.append("'" + name.replace("'", "''").replace("%", "%%") + "',");
                }
                sBuilder.deleteCharAt(sBuilder.length() - 1);
                sBuilder.append(") ");
            }

            return String.format(sBuilder.toString(), LAST_SYNCHRO_DATE, type.name());
        }

        public static String deleteLastSynchroDate(String[] validNames) {

            final StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("DELETE FROM %s ");
            if (validNames != null && validNames.length > 0) {
                sBuilder.append(" WHERE NAME NOT IN (");
                for (final String name : validNames) {
                    sBuilder.append("'" + name.replace("'", "''").replace("%", "%%") + "',");
                }
                sBuilder.deleteCharAt(sBuilder.length() - 1);
                sBuilder.append(") ");

                sBuilder.append(" OR NAME IS NULL");
            }

            return String.format(sBuilder.toString(), LAST_SYNCHRO_DATE);
        }

        public static String getLastSynchroDate(LastSynchroType type, String client, String app, String layout, String name) {
            String typeClause = type.toString();
            typeClause = typeClause != null && !typeClause.isEmpty() ? String.format("LIKE '%s'", typeClause) : "IS NULL";

            String clientClause = client;
            clientClause = clientClause != null && !clientClause.isEmpty() ? String.format("LIKE '%s'", escape(clientClause)) : "IS NULL";

            String appClause = app;
            appClause = appClause != null && !appClause.isEmpty() ? String.format("LIKE '%s'", escape(appClause)) : "IS NULL";

            String layoutClause = layout;
            layoutClause = layoutClause != null && !layoutClause.isEmpty() ? String.format("LIKE '%s'", escape(layoutClause)) : "IS NULL";

            String nameClause = name;
            nameClause = nameClause != null && !nameClause.isEmpty() ? String.format("LIKE '%s'", escape(nameClause)) : "IS NULL";

            return String.format("SELECT DATE FROM %s WHERE [TYPE] %s AND [CLIENT] %s  AND [APP] %s AND [LAYOUT] %s AND [NAME] %s ORDER BY DATE DESC", LAST_SYNCHRO_DATE, typeClause, clientClause, appClause, layoutClause, nameClause);
        }

        public static String deleteLastSynchroDate(LastSynchroType type, String client, String app, String layout, String name) {
            String typeClause = type.toString();
            typeClause = typeClause != null && !typeClause.isEmpty() ? String.format("LIKE '%s'", typeClause) : "IS NULL";

            String clientClause = client;
            clientClause = clientClause != null && !clientClause.isEmpty() ? String.format("LIKE '%s'", escape(clientClause)) : "IS NULL";

            String appClause = app;
            appClause = appClause != null && !appClause.isEmpty() ? String.format("LIKE '%s'", escape(appClause)) : "IS NULL";

            String layoutClause = layout;
            layoutClause = layoutClause != null && !layoutClause.isEmpty() ? String.format("LIKE '%s'", escape(layoutClause)) : "IS NULL";

            String nameClause = name;
            nameClause = nameClause != null && !nameClause.isEmpty() ? String.format("LIKE '%s'", escape(nameClause)) : "IS NULL";

            return String.format("DELETE FROM %s WHERE [TYPE] %s AND [CLIENT] %s  AND [APP] %s AND [LAYOUT] %s AND [NAME] %s", LAST_SYNCHRO_DATE, typeClause, clientClause, appClause, layoutClause, nameClause);
        }

        public static String keepOnlyLayoutSynchroDate(String client, String app, String layout) {
            String clientClause = client != null && !client.isEmpty() ? String.format("= '%s'", escape(client)) : "IS NULL";
            return String.format("delete from _Last_Synchro_Date where [TYPE] = 'RESOURCE' AND [CLIENT] %s AND [APP] = '%s' AND LAYOUT <> '%s'", clientClause, escape(app), escape(layout));
        }

        public static String createDeviceInfo() {
            return "CREATE TABLE IF NOT EXISTS " +
                    "[" + DEVICE_INFO_TABLE + "] (" +
                    "[" + "STORAGE" + "] TEXT  NULL," +
                    "[" + "BATERY" + "] TEXT  NULL," +
                    "[" + "DATETIME" + "] TEXT  NULL," +
                    "[" + "ICC" + "] TEXT  NULL," +
                    "[" + "IMEI" + "] TEXT  NULL," +
                    "[" + "MEMORY" + "] TEXT  NULL," +
                    "[" + "XCOORD" + "] TEXT  NULL," +
                    "[" + "YCOORD" + "] TEXT  NULL," +
                    "[" + "ZCOORD" + "] TEXT  NULL" +
                    ")";
        }

        public static String createLastSynchroDate() {
            return "CREATE TABLE IF NOT EXISTS " +
                    "[" + LAST_SYNCHRO_DATE + "] (" + // LAST SYNCHRO TABLE NAME
                    "[" + "TYPE" + "] TEXT NULL," + // SYNCHRO TYPE
                    "[" + "CLIENT" + "] TEXT  NULL," + // CLIENT CONTRACT
                    "[" + "APP" + "] TEXT  NULL," + // APP IDS
                    "[" + "LAYOUT" + "] TEXT  NULL," + // LAYOUTS
                    "[" + "NAME" + "] TEXT  NULL," +
                    "[" + "DATE" + "] TEXT  NULL " + // DATE OF SYNCH
                    ")";
        }

        public static String createLogin() {
            return "CREATE TABLE IF NOT EXISTS " +
                    "[" + LOGIN_TABLE + "] (" + // LOGIN TABLE NAME
                    "[" + "USER" + "] TEXT  NOT NULL," + // USER
                    "[" + "PASSWORD" + "] TEXT  NOT NULL," + // PASSWORD
                    "[" + "CLIENT" + "] TEXT NOT NULL" + // CLIENT CONTRACT
                    ")";
        }

        public static String createResourcesList() {
            return "CREATE TABLE IF NOT EXISTS " +
                    "[" + RESOURCES_LIST_TABLE + "] (" + // RESOURCES LIST TABLE NAME
                    "[" + "ID" + "] TEXT UNIQUE NOT NULL," + // ID
                    "[" + "PATH" + "] TEXT NOT NULL," + // PATH
                    "[" + "TYPE" + "] TEXT NOT NULL" + // TYPE
                    ")";
        }

        public static String createUserList() {
            return "CREATE TABLE IF NOT EXISTS " +
                    "[" + USERS_LIST_TABLE + "] (" +
                    "[" + "COMPOUND_USER" + "] TEXT  NOT NULL," +
                    "[" + "CLIENT" + "] TEXT NOT NULL," +
                    "[" + "CONTRACT" + "] TEXT NOT NULL," +
                    "[" + "LOGIN" + "] TEXT NULL," +
                    "[" + "EMAIL" + "] TEXT NULL," +
                    "[" + "NAME" + "] TEXT NULL," +
                    "[" + "LASTNAME1" + "] TEXT NOT NULL," +
                    "[" + "LASTNAME2" + "] TEXT NOT NULL" +
                    ")";
        }

        public static String deleteLastDeviceInfo() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("DELETE FROM ");
            sBuilder.append(DEVICE_INFO_TABLE);
            sBuilder.append(" WHERE rowid = (SELECT rowid FROM ");
            sBuilder.append(DEVICE_INFO_TABLE);
            sBuilder.append(" LIMIT 1)");
            return sBuilder.toString();
        }
    }
}
