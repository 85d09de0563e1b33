/*
 * Provides static helpers over DatabaseManager's last-synchronization-date records. Each helper
 * fixes a record type (ENTITY, RESOURCE or APPLICATIONS) and the current client, and fills the
 * name, path and master arguments in its own way. Readers return the stored date string or
 * whatever the database manager returns when no record exists. Writers and deleters use the same
 * argument layout as the matching reader, so a value saved by one helper is found by its paired
 * getter.
 */
package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.sqliteprovider.connectors.InternalConnector;

public class LastSynchroDateManager {

    public static String getLastSynchroDateForEntity(String entityName, String masterEntityName) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        // The master entity name goes in the last argument, the slot the database manager reads as
        // the master column.
        return dbMgr.getLastSynchroDate(InternalConnector.LastSynchroType.ENTITY, getClient(), entityName, null, masterEntityName);
    }

    public static String getLastSynchroDateForMasterEntity(String masterEntityName) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        // Passes "%" instead of a specific entity name, unlike getLastSynchroDateForEntity.
        return dbMgr.getLastSynchroDate(InternalConnector.LastSynchroType.ENTITY, getClient(), "%", null, masterEntityName);
    }

    public static String getLastSynchroDateForResources(String name, String path) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        return dbMgr.getLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE, getClient(), name, path, null);
    }

    public static String getLastSynchroDateForAMPlusResources() {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        // Name and path are null and the last argument holds a fixed key. This keeps the platform
        // group apart from the client resources row, which uses null there.
        return dbMgr.getLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE, getClient(), null, null, "AMPlus_Resources");
    }

    public static String getLastSynchroDateForLanguageResources() {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        return dbMgr.getLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE, getClient(), null, null, "Language_Resources");
    }

    public static String getLastSynchroDateForApplications() {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        return dbMgr.getLastSynchroDate(InternalConnector.LastSynchroType.APPLICATIONS, getClient(), null, null, null);
    }

    public static void saveLastSynchroDateForEntity(String name, String path, String date) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        // Here path fills the fifth argument of insertLastSynchroDate, the slot that
        // getLastSynchroDateForEntity fills with masterEntityName.
        dbMgr.insertLastSynchroDate(InternalConnector.LastSynchroType.ENTITY, getClient(), name, null, path, date);
    }

    public static void saveLastSynchroDateForResources(String name, String path, String date) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        // Name and path keep the same positions as in getLastSynchroDateForResources.
        dbMgr.insertLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE, getClient(), name, path, null, date);
    }

    public static void saveLastSynchroDateForAMPlusResources(String date) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        dbMgr.insertLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE, getClient(), null, null, "AMPlus_Resources", date);
    }

    public static void saveLastSynchroDateForLanguageResources(String date) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        dbMgr.insertLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE, getClient(), null, null, "Language_Resources", date);
    }

    public static void saveLastSynchroDateForApplications(String date) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        dbMgr.insertLastSynchroDate(InternalConnector.LastSynchroType.APPLICATIONS, getClient(), null, null, null, date);
    }

    public static void deleteLastSynchroDateForResources(String name, String path) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        dbMgr.deleteLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE, getClient(), name, path, null);
    }

    public static void deleteLastSynchroDateForEntity(String name, String path) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        dbMgr.deleteLastSynchroDate(InternalConnector.LastSynchroType.ENTITY, getClient(), name, null, path);
    }

    public static void deleteLastSynchroDateForEntities() {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        // Passes only the type, with no client, name or path.
        dbMgr.deleteLastSynchroDate(InternalConnector.LastSynchroType.ENTITY);
    }

    public static void deleteLastSynchroDateForApplications() {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        dbMgr.deleteLastSynchroDate(InternalConnector.LastSynchroType.APPLICATIONS, getClient(), null, null, null);
    }

    /**
     * Delegates entirely to DatabaseManager, scoped to the current client.
     */
    public static void keepOnlyLayoutSynchroDate(String entityName, String layoutName) {

        DatabaseManager dbMgr = Global.getDatabaseManager();
        dbMgr.keepOnlyLayoutSynchroDate(getClient(), entityName, layoutName);
    }

    /**
     * Prefers the in-memory credentials and falls back to those stored in the database. It returns
     * an empty string when neither has a client or the lookup throws, so records are then read and
     * written under an empty client.
     */
    private static String getClient() {

        if (Global._Credentials == null || Global._Credentials.getClient() == null) {
            DatabaseManager dbMgr = Global.getDatabaseManager();
            try {
                Credentials credentials = dbMgr.getCredentials();
                return credentials != null && credentials.getClient() != null ? credentials.getClient() : "";
            } catch (Exception ignored) {
                return "";
            }
        } else {
            return Global._Credentials.getClient();
        }
    }
}
