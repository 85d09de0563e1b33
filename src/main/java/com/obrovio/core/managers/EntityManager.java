package com.obrovio.core.managers;

import android.text.TextUtils;

import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.BlobManager;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.webservice.objects.SoapException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Entidades del esquema de la aplicación y de sus datos en la base local.
 */
public class EntityManager {

    static final int RECORDS_PER_PAGE = 100;
    static final int BLOB_NAME_LENGTH = 100;

    public enum EntityType {
        Principal, Child, Master
    }

    /**
     * Entidades cuyos datos se envían: las guardadas en disco y las hijas de la app cargada.
     * Null si no hay ninguna
     */
    public static ArrayList<EntityVersion> getEntities() {
        if (Global._Entities == null)
            Global.loadEntitiesFromDisk();

        if (Global._Entities == null)
            return null;

        if (Global._EntityWork != null) {
            Global.setEntity(Global._EntityWork.getEntity());
            for (EntityWork child : Global._EntityWork.getChildrens())
                Global.setEntity(child.getEntity());
        }

        return new ArrayList<EntityVersion>(Global._Entities);
    }

    /**
     * Entidad del esquema de la app cargada, si es la versión indicada (nombre del esquema)
     */
    public static EntityVersion getEntity(String name, String version) {
        for (EntityVersion entity : getSchemaEntities(getSchemaVersion(version)))
            if (entity.getName().equals(name))
                return entity;

        return null;
    }

    public static EntityVersion getEntity(long entityId, SchemaVersion schemaVersion) {
        for (EntityVersion entity : getSchemaEntities(schemaVersion))
            if (entity.getIdentity().getLong() == entityId)
                return entity;

        return null;
    }

    public static EntityType getEntityType(String name, String version) {
        SchemaVersion schemaVersion = getSchemaVersion(version);
        if (schemaVersion == null)
            return null;

        DefinitionSchema definition = schemaVersion.getDefinitionSchema();
        if (definition.getPrincipal().getEntity().getName().equals(name))
            return EntityType.Principal;

        for (EntityWork child : definition.getPrincipal().getChildrens())
            if (child.getEntity().getName().equals(name))
                return EntityType.Child;

        for (EntityVersion master : definition.getMasters())
            if (master.getName().equals(name))
                return EntityType.Master;

        return null;
    }

    public static boolean checkIfEntityExists(String name, String version) {
        return getEntity(name, version) != null;
    }

    /**
     * Registros pendientes de envío de todas las entidades
     */
    public static int getDataPendingCount() {
        DatabaseManager dbManager = Global.getDatabaseManager();
        ArrayList<EntityVersion> entities = getEntities();
        int count = 0;
        if (entities != null)
            for (EntityVersion entity : entities)
                count += dbManager.getRowsCount(entity.getName());

        return count;
    }

    /**
     * Registros pendientes de envío de la entidad modificados antes de la fecha indicada
     */
    public static int getDataPendingCount(String entityName, long maxDate) {
        return Global.getDatabaseManager().getRowsCount(entityName, maxDate);
    }

    public static boolean checkIfRowDelete(EntityRow row) {
        return "true".equals(row.getColumnValue("$delete"));
    }

    public static void removeDeleteField(EntityRow row) {
        row.deleteColumn("$delete");
    }

    public static void removePKField(EntityRow row) {
        row.deleteColumn("$PK");
    }

    public static void removeOperationId(EntityRow row) {
        row.deleteColumn("$operation_id");
    }

    /**
     * Quita de [$update_fields] las columnas de la fila, que ya se han enviado
     */
    public static void clearUpdateFields(EntityRow row) {
        Global.getDatabaseManager().clearUpdateFields(new EntityRow[]{row});
    }

    /**
     * $PK a partir de los campos clave: sus valores separados por '|'
     */
    public static String getPKValue(EntityVersion entity, EntityRow row) {
        ArrayList<String> values = new ArrayList<String>();
        for (FieldVersion field : entity.getColumns()) {
            if (field.isPK()) {
                String value = row.getColumnValue(field.getName());
                values.add(value != null ? value : "");
            }
        }

        return TextUtils.join("|", values);
    }

    /**
     * Nombre con el que se envía un blob (máximo 100 caracteres)
     */
    public static String getBlobFileName(String entityId, String fieldId, String fileName, String pk) {
        String name = String.format("%s_%s_%s_%s", entityId, fieldId, pk, fileName).replaceAll("[^\\w.-]", "_");
        if (name.length() > BLOB_NAME_LENGTH)
            name = name.substring(name.length() - BLOB_NAME_LENGTH);

        return name;
    }

    /**
     * Añade las columnas que falten a todas las tablas de entidad
     */
    public static void addNewEntityColumns(ColumnDefinition[] columns) {
        DatabaseManager dbManager = Global.getDatabaseManager();
        String[] names = dbManager.getEntityNames();
        if (names != null)
            for (String name : names)
                dbManager.alterTable(name, columns);
    }

    /**
     * Descarga los registros de la entidad que cumplen los filtros, con sus blobs, y los guarda
     */
    public static void saveEntityData(String appId, EntityVersion entity, FilterGroup filters) throws SoapException, IOException, TokenException {
        DatabaseManager dbManager = Global.getDatabaseManager();
        int page = 0;
        int saved = 0;

        do {
            ServiceManager.getDataEntityLang(entity, filters, page, RECORDS_PER_PAGE, LanguageManager.getId(), null);
            int count = entity.getRowsCount();
            if (count == 0)
                break;

            for (EntityRow row : entity.getRows())
                for (EntityColumn column : row.getColumns()) {
                    FieldVersion field = entity.getColumnByName(column.getName());
                    if (field != null && field.getFieldType().equals("BINARY") && !TextUtils.isEmpty(column.getValue()))
                        column.setValue(saveBlob(appId, ServiceManager.getDataBlobField(entity, row.getColumnValue("$PK"), field.getName())));
                }

            dbManager.insertEntity(entity);
            saved += count;
            page++;
        } while (saved < entity.getRegCount());
    }

    /**
     * Guarda una página de datos de un paquete descargado. Devuelve los registros guardados
     */
    public static int savePkgEntityData(File pkgDir, long appId, EntityVersion entityVersion, PkgEntityResponse data) throws IOException {
        EntityVersion entity = entityVersion.clone();
        Entity rows = new Entity(entity.getName());

        for (HashMap<String, String> values : data.getData().getData()) {
            EntityRow row = new EntityRow(entity.getName());
            for (Map.Entry<String, String> value : values.entrySet()) {
                String columnValue = value.getValue();
                FieldVersion field = entity.getColumnByName(value.getKey());
                if (field != null && field.getFieldType().equals("BINARY") && !TextUtils.isEmpty(columnValue))
                    columnValue = savePkgBlob(pkgDir, String.valueOf(appId), columnValue);
                row.addColumn(value.getKey(), columnValue);
            }
            rows.addRow(row);
        }

        entity.setXmlDataSerialized(new DataSerialized(rows));
        entity.setXmlRowState(new ArrayList<String>(Arrays.asList(data.getRowState())));
        Global.getDatabaseManager().insertEntity(entity);

        return rows.getRows().size();
    }

    private static SchemaVersion getSchemaVersion(String version) {
        if (Global._App != null && TextUtils.equals(Global._App.getSchemaVersion().getName(), version))
            return Global._App.getSchemaVersion();

        return null;
    }

    private static ArrayList<EntityVersion> getSchemaEntities(SchemaVersion schemaVersion) {
        ArrayList<EntityVersion> entities = new ArrayList<EntityVersion>();
        if (schemaVersion == null)
            return entities;

        DefinitionSchema definition = schemaVersion.getDefinitionSchema();
        entities.add(definition.getPrincipal().getEntity());
        for (EntityWork child : definition.getPrincipal().getChildrens())
            entities.add(child.getEntity());
        entities.addAll(definition.getMasters());

        return entities;
    }

    private static String saveBlob(String appId, String base64) throws IOException {
        if (TextUtils.isEmpty(base64))
            return "";

        DataBlob blob = BlobManager.getBlobFromBase64(base64);
        String blobsDir = Path.getBlobsDir(appId);
        FilesUtil.createDirectory(blobsDir, false, true);
        blob.save(blobsDir);

        return blobsDir.concat(blob.getName());
    }

    private static String savePkgBlob(File pkgDir, String appId, String path) throws IOException {
        File source = new File(pkgDir, path.replace("\\", "/"));
        String blobsDir = Path.getBlobsDir(appId);
        FilesUtil.createDirectory(blobsDir, false, true);
        File target = new File(blobsDir, source.getName());

        return FilesUtil.copyFile(source, target) ? target.getPath() : "";
    }
}
