package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;

import java.util.ArrayList;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class FieldServicesConnector extends BaseConnector {

    public final static String FIELD_SERVICES_TEMPLATES_TABLE = "_FieldServicesTemplates";
    public final static String FIELD_SERVICES_TASKS_TABLE = "_FieldServicesTasks";
    public final static String FIELD_SERVICES_ELEMENTS_TABLE = "_FieldServicesElements";
    public final static String FIELD_SERVICES_GROUP_ELEMENT_TEMPLATE_TABLE = "_FieldServicesGroupElementTemplate";
    public final static String FIELD_SERVICES_TEMPLATE_TASK_TABLE = "_FieldServicesTemplateTask";
    public final static String FIELD_SERVICES_ATTACHMENTS_TABLE = "_FieldServicesAttachments";

    public FieldServicesConnector(String databaseName) {
        super(databaseName);
    }

    public void init(String databaseName) {

        open(databaseName);

        createTables();

        close();
    }

    // region Public Methods

    /**
     * Inserts the specified template to the database.
     * @param template {@link TemplateMobileContract} object representation with the data to insert.
     * @throws SQLException
     */
    public void insertTemplate(TemplateMobileContract template) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (template != null) {

            ContentValues values = new ContentValues();

            values.put("ID_TEMPLATE", template.getId());
            values.put("NAME", template.getName());
            values.put("CORRECTIVE", template.getCorrective());

            mDb.replaceOrThrow(FIELD_SERVICES_TEMPLATES_TABLE, null, values);
        }
    }

    /**
     * Inserts thes specified templates to the database.
     * @param templates Templates representation with the data to insert.
     * @throws SQLException
     */
    public void insertTemplates(ArrayList<TemplateMobileContract> templates) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (templates != null && templates.size() > 0) {

            mDb.beginTransaction();

            try {

                for (TemplateMobileContract template : templates)
                    insertTemplate(template);

                mDb.setTransactionSuccessful();
            }
            catch (SQLException e) {
                throw e;
            }
            finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Inserts the specified task to the database.
     * @param task {@link TaskMobileContract} object representation to insert.
     * @throws SQLException
     */
    public void insertTask(TaskMobileContract task) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (task != null) {

            ContentValues values = new ContentValues();

            values.put("ID_TASK", task.getId());
            values.put("NAME", task.getName());
            values.put("CORRECTIVE", task.getCorrective());

            mDb.replaceOrThrow(FIELD_SERVICES_TASKS_TABLE, null, values);
        }
    }

    /**
     * Inserts the specified tasks to the database.
     * @param tasks Task representations to insert.
     * @throws SQLException
     */
    public void insertTasks(ArrayList<TaskMobileContract> tasks) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (tasks != null && tasks.size() > 0) {

            mDb.beginTransaction();

            try {

                for (TaskMobileContract task : tasks)
                    insertTask(task);

                mDb.setTransactionSuccessful();
            }
            catch (SQLException e) {
                throw e;
            }
            finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Inserts the specified attachment to the database.
     * @param attachment {@link Attachment} object representation with the data to insert.
     * @throws SQLException
     */
    public void insertAttachment(Attachment attachment) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (attachment != null) {

            ContentValues values = new ContentValues();

            values.put("ID_ATTACHMENT", attachment.getId());
            values.put("ID_OWNER", attachment.getIdOwner());
            values.put("MIME", attachment.getMime());
            values.put("NAME", attachment.getName());
            values.put("FILE", attachment.getPath());

            mDb.replaceOrThrow(FIELD_SERVICES_ATTACHMENTS_TABLE, null, values);
        }
    }

    /**
     * Inserts the specified attachments to the database.
     * @param attachments {@link Attachment}'s representations to insert.
     * @throws SQLException
     */
    public void insertAttachments(ArrayList<Attachment> attachments) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (attachments != null && attachments.size() > 0) {

            mDb.beginTransaction();

            try {

                for (Attachment attachment : attachments)
                    insertAttachment(attachment);

                mDb.setTransactionSuccessful();
            }
            catch (SQLException e) {
                throw e;
            }
            finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Inserts the specified element to the database.
     * @param element {@link ElementContract} object representation with data to insert.
     * @throws SQLException
     */
    public void insertElement(ElementContract element) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (element != null) {

            ContentValues values = new ContentValues();

            values.put("ID_ELEMENT", element.getId());
            values.put("NAME", element.getName());

            mDb.replaceOrThrow(FIELD_SERVICES_ELEMENTS_TABLE, null, values);
        }
    }

    /**
     * Inserts the specified elements to the database.
     * @param elements {@link ElementContract}'s representations with the data to insert.
     * @throws SQLException
     */
    public void insertElements(ArrayList<ElementContract> elements) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (elements != null && elements.size() > 0) {

            mDb.beginTransaction();

            try {

                for (ElementContract element : elements)
                    insertElement(element);

                mDb.setTransactionSuccessful();
            }
            catch (SQLException e) {
                throw e;
            }
            finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Inserts the specified elements of the specified template group to the database.
     * @param elements Elements of a specific template group.
     * @throws SQLException
     */
    public void insertGroupElements(TemplateGroupElementContract elements) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        if (elements != null) {

            ContentValues values = new ContentValues();

            if (elements.getElements() != null) {

                mDb.beginTransaction();

                try {

                    for (ElementContract element : elements.getElements()) {

                        values.put("ID_GROUP", elements.getId());
                        values.put("ID_TEMPLATE", elements.getIdTemplate());
                        values.put("ID_ELEMENT", element.getId());
                        values.put("DESCRIPTION", elements.getDescription());

                        mDb.replaceOrThrow(FIELD_SERVICES_GROUP_ELEMENT_TEMPLATE_TABLE, null, values);
                    }

                    mDb.setTransactionSuccessful();
                }
                catch (SQLException e) {
                    throw e;
                }
                finally {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Relates a specific task with a specific template.
     * @param idTemplate ID of the template to make the relation.
     * @param idTask     ID of the task to make the relation.
     * @throws SQLException
     */
    public void insertTemplateTask(long idTemplate, long idTask) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        ContentValues values = new ContentValues();

        values.put("ID_TEMPLATE", idTemplate);
        values.put("ID_TASK", idTask);

        mDb.replaceOrThrow(FIELD_SERVICES_TEMPLATE_TASK_TABLE, null, values);
    }

    /**
     * Relates all the specified tasks with a specific template.
     * @param idTemplate ID of the template to make the relations.
     * @param tasks      Task's representations.
     * @throws SQLException
     */
    public void insertTemplateTask(long idTemplate, ArrayList<TaskMobileContract> tasks) throws SQLException {

        if (mDb != null && mDb.isOpen()) {

            if (tasks != null && tasks.size() > 0) {

                mDb.beginTransaction();

                try {

                    for (TaskMobileContract task : tasks)
                        insertTemplateTask(idTemplate, task.getId());

                    mDb.setTransactionSuccessful();
                }
                catch (SQLException e) {
                    throw e;
                }
                finally {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes all the templates from the database.
     * @throws SQLException
     */
    public void deleteTemplates() throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_TEMPLATES_TABLE, null, null);
    }

    /**
     * Deletes the specified template from the database.
     * @param idTemplate ID of the template to delete.
     * @throws SQLException
     */
    public void deleteTemplateById(long idTemplate) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_TEMPLATES_TABLE, "ID_TEMPLATE=?", new String[] { String.valueOf(idTemplate) });
    }

    /**
     * Deletes all the tasks from the database.
     * @throws SQLException
     */
    public void deleteTasks() throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_TASKS_TABLE, null, null);
    }

    /**
     * Deletes the specified task from the database.
     * @param idTask ID of the task to delete.
     * @throws SQLException
     */
    public void deleteTaskById(long idTask) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_TASKS_TABLE, "ID_TASK=?", new String[] { String.valueOf(idTask) });
    }

    /**
     * Deletes all the attachments from the database.
     * @throws SQLException
     */
    public void deleteAttachments() throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_ATTACHMENTS_TABLE, null, null);
    }

    /**
     * Deletes the specified attachment from the database.
     * @param idAttachment ID of the attachment to delete.
     * @throws SQLException
     */
    public void deleteAttachmentById(long idAttachment) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_ATTACHMENTS_TABLE, "ID_ATTACHMENT=?", new String[] { String.valueOf(idAttachment) });
    }

    /**
     * Deletes all the elements from the database.
     * @throws SQLException
     */
    public void deleteElements() throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_ELEMENTS_TABLE, null, null);
    }

    /**
     * Deletes the specified element from the database.
     * @param idElement ID of the element to be deleted.
     * @throws SQLException
     */
    public void deleteElementById(long idElement) throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_ELEMENTS_TABLE, "ID_ELEMENT=?", new String[] { String.valueOf(idElement) });
    }

    /**
     * Deletes all the template group elements from the database.
     * @throws SQLException
     */
    public void deleteGroupElements() throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_GROUP_ELEMENT_TEMPLATE_TABLE, null, null);
    }

    /**
     * Deletes all the relations between a task and a template from the database.
     * @throws SQLException
     */
    public void deleteTemplateTask() throws SQLException {

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        mDb.delete(FIELD_SERVICES_TEMPLATE_TASK_TABLE, null, null);
    }

    /**
     * Gets the registered templates related with the specified element.
     * @param idElement  ID of the element being related with the templates to get.
     * @param corrective Integer value that defines if the getting templates are preventive or corrective.
     * @return Related templates.
     * @throws SQLException
     */
    public ArrayList<TemplateMobileContract> getTemplates(long idElement, int corrective) throws SQLException {

        ArrayList<TemplateMobileContract> templates = null;

        if (mDb != null && mDb.isOpen()) {

            String query = Queries.getTemplates();

            Cursor cursor = mDb.rawQuery(query, new String[] { String.valueOf(idElement), String.valueOf(corrective) });

            if (cursor.moveToFirst())
                templates = getTemplatesFromCursor(cursor);

            cursor.close();
        }

        return templates;
    }

    /**
     * Gets the registered tasks related with the specified template.
     * @param idTemplate ID of the template being related with the tasks to get.
     * @param corrective Integer value that defines if the getting tasks are preventive or corrective.
     * @return Related tasks.
     * @throws SQLException
     */
    public ArrayList<TaskMobileContract> getTasks(long idTemplate, int corrective) throws SQLException {

        ArrayList<TaskMobileContract> tasks = null;

        if (mDb != null && mDb.isOpen()) {

            String query = Queries.getTasks();

            Cursor cursor = mDb.rawQuery(query, new String[] { String.valueOf(idTemplate), String.valueOf(corrective) });

            if (cursor.moveToFirst())
                tasks = getTasksFromCursor(cursor);

            cursor.close();
        }

        return tasks;
    }

    /**
     * Gets the registered attachments related with the specified owner.
     * @param idOwner ID of the owner of the attachments to get.
     * @return Related attachments.
     * @throws SQLException
     */
    public ArrayList<Attachment> getAttachmentsByOwnerId(long idOwner) throws SQLException {

        ArrayList<Attachment> attachments = null;

        if (mDb != null && mDb.isOpen()) {

            Cursor cursor = mDb.query(FIELD_SERVICES_ATTACHMENTS_TABLE, null, "ID_OWNER=?", new String[] { String.valueOf(idOwner) }, null, null, null);

            if (cursor.moveToFirst())
                attachments = getAttachmentsFromCursor(cursor);

            cursor.close();
        }

        return attachments;
    }

    /**
     * Gets data of an attachment searching by ID.
     * @param idAttachment ID of the attachment being searched.
     * @return Attachment found.
     * @throws SQLException
     */
    public Attachment getAttachmentById(long idAttachment) throws SQLException {

        Attachment attachment = null;

        if (mDb != null && mDb.isOpen()) {

            Cursor cursor = mDb.query(FIELD_SERVICES_ATTACHMENTS_TABLE, null, "ID_ATTACHMENT=?", new String[] { String.valueOf(idAttachment) }, null, null, null);

            if (cursor.moveToFirst())
                attachment = getAttachmentFromCursor(cursor);

            cursor.close();

        }

        return attachment;
    }

    /**
     * Gets the elements of a specific group of a specific template.
     * @param idGroup ID of the group being searched.
     * @param idTemplate ID of the template being searched.
     * @return Elements of the group.
     * @throws SQLException
     */
    public ArrayList<ElementContract> getElements(long idGroup, long idTemplate) throws SQLException {

        ArrayList<ElementContract> elements = null;

        if (mDb != null && mDb.isOpen()) {

            String query = Queries.getElements();

            Cursor cursor = mDb.rawQuery(query, new String[] { String.valueOf(idGroup), String.valueOf(idTemplate) });

            if (cursor.moveToFirst())
                elements = getElementsFromCursor(cursor);

            cursor.close();
        }

        return elements;
    }

    /**
     * Gets the ID of the group of an element in a specific template.
     * @param idElement ID of the element of which group is being searched.
     * @param idTemplate ID of the template being searched.
     * @return ID of the group associated with the element.
     * @throws SQLException
     */
    public long getGroupId(long idElement, long idTemplate) throws SQLException {

        long groupId = 0;

        if (mDb != null && mDb.isOpen()) {

            Cursor cursor = mDb.query(FIELD_SERVICES_GROUP_ELEMENT_TEMPLATE_TABLE,
                    new String[] { "ID_GROUP" },
                    "ID_ELEMENT=? AND ID_TEMPLATE=?",
                    new String[] { String.valueOf(idElement), String.valueOf(idTemplate) },
                    null,
                    null,
                    null);

            if (cursor.moveToFirst())
                groupId = getLong(cursor.getString(0), 0);

            cursor.close();
        }

        return groupId;
    }

    // endregion

    // region Getters

    /**
     * Gets templates from a cursor.
     * @param cursor Cursor where to get data.
     * @return Templates found into the cursor.
     */
    private ArrayList<TemplateMobileContract> getTemplatesFromCursor(Cursor cursor) {

        ArrayList<TemplateMobileContract> templates = new ArrayList<>();

        do {
            templates.add(getTemplateFromCursor(cursor));
        }
        while (cursor.moveToNext());

        return templates;
    }

    /**
     * Gets data of a template from a cursor.
     * @param cursor Cursor where to get data.
     * @return Template found into the cursor.
     */
    private TemplateMobileContract getTemplateFromCursor(Cursor cursor) {

        TemplateMobileContract template = new TemplateMobileContract();

        template.setId(getLong(cursor.getString(0), 0));
        template.setName(cursor.getString(1));
        template.setCorrective(getInteger(cursor.getString(2), 0));

        return template;
    }

    /**
     * Gets tasks from a cursor.
     * @param cursor Cursor where to get data.
     * @return Tasks found into the cursor.
     */
    private ArrayList<TaskMobileContract> getTasksFromCursor(Cursor cursor) {

        ArrayList<TaskMobileContract> tasks = new ArrayList<>();

        do {
            tasks.add(getTaskFromCursor(cursor));
        }
        while (cursor.moveToNext());

        return tasks;
    }

    /**
     * Gets data of a task from a cursor.
     * @param cursor Cursor where to get data.
     * @return Task found into the cursor.
     */
    private TaskMobileContract getTaskFromCursor(Cursor cursor) {

        TaskMobileContract task = new TaskMobileContract();

        task.setId(getLong(cursor.getString(0), 0));
        task.setName(cursor.getString(1));
        task.setCorrective(getInteger(cursor.getString(2), 0));

        return task;
    }

    /**
     * Gets attachments from a cursor.
     * @param cursor Cursor where to get data.
     * @return Attachments found into the cursor.
     */
    private ArrayList<Attachment> getAttachmentsFromCursor(Cursor cursor) {

        ArrayList<Attachment> attachments = new ArrayList<>();

        do {
            attachments.add(getAttachmentFromCursor(cursor));
        }
        while (cursor.moveToNext());

        return attachments;
    }

    /**
     * Gets data of an attachment from a cursor.
     * @param cursor Cursor where to get data.
     * @return Attachment found into the cursor.
     */
    private Attachment getAttachmentFromCursor(Cursor cursor) {

        Attachment attachment = new Attachment();

        attachment.setId(getLong(cursor.getString(0), 0));
        attachment.setIdOwner(getLong(cursor.getString(1), 0));
        attachment.setMime(cursor.getString(2));
        attachment.setName(cursor.getString(3));
        attachment.setPath(cursor.getString(4));

        return attachment;
    }

    /**
     * Gets elements from a cursor.
     * @param cursor Cursor where to get data.
     * @return Elements found into the cursor.
     */
    private ArrayList<ElementContract> getElementsFromCursor(Cursor cursor) {

        ArrayList<ElementContract> elements = new ArrayList<>();

        do {
            elements.add(getElementFromCursor(cursor));
        }
        while (cursor.moveToNext());

        return elements;
    }

    /**
     * Gets data of an element from a cursor.
     * @param cursor Cursor where to get data.
     * @return Element found into the cursor.
     */
    private ElementContract getElementFromCursor(Cursor cursor) {

        ElementContract element = new ElementContract();

        element.setId(getLong(cursor.getString(0), 0));
        element.setName(cursor.getString(1));

        return element;
    }

    // endregion

    // region Table Creation

    /**
     * Creates all the tables of the Field services provider.
     */
    private void createTables() {

        createFieldServicesTemplates();
        createFieldServicesTasks();
        createFieldServicesElements();
        createFieldServicesGroupElements();
        createFieldServicesTemplateTask();
        createFieldServicesAttachments();
    }

    /**
     * Creates the field services templates table.
     */
    public void createFieldServicesTemplates() {

        if (mDb != null && mDb.isOpen())
            mDb.execSQL(Queries.createFieldServicesTemplates());
    }

    /**
     * Creates the field services tasks table.
     */
    public void createFieldServicesTasks() {

        if (mDb != null && mDb.isOpen())
            mDb.execSQL(Queries.createFieldServicesTasks());
    }

    /**
     * Creates the field services attachments table.
     */
    public void createFieldServicesAttachments() {

        if (mDb != null && mDb.isOpen())
            mDb.execSQL(Queries.createFieldServicesAttachments());
    }

    /**
     * Create the field services elements table.
     */
    public void createFieldServicesElements() {

        if (mDb != null && mDb.isOpen())
            mDb.execSQL(Queries.createFieldServicesElements());
    }

    /**
     * Creates the field services group elements table.
     */
    public void createFieldServicesGroupElements() {

        if (mDb != null && mDb.isOpen())
            mDb.execSQL(Queries.createFieldServicesGroupElements());
    }

    /**
     * Create the field services template task table.
     */
    public void createFieldServicesTemplateTask() {

        if (mDb != null && mDb.isOpen())
            mDb.execSQL(Queries.createFieldServicesTemplateTask());
    }

    // endregion

    // region Queries

    static class Queries {

        public static String getTemplates() {

            String sql = "SELECT %1$s.* FROM %2$s" +
                         " INNER JOIN %3$s ON %2$s.ID_ELEMENT = %3$s.ID_ELEMENT" +
                         " INNER JOIN %1$s ON %1$s.ID_TEMPLATE = %3$s.ID_TEMPLATE" +
                         " WHERE %2$s.ID_ELEMENT=? AND %1$s.CORRECTIVE=?";

            return String.format(sql, FIELD_SERVICES_TEMPLATES_TABLE, FIELD_SERVICES_ELEMENTS_TABLE, FIELD_SERVICES_GROUP_ELEMENT_TEMPLATE_TABLE);
        }

        public static String getTasks() {

            String sql = "SELECT %1$s.* FROM %1$s" +
                         " INNER JOIN %2$s ON %1$s.ID_TASK = %2$s.ID_TASK" +
                         " INNER JOIN %3$s ON %2$s.ID_TEMPLATE = %3$s.ID_TEMPLATE" +
                         " WHERE %2$s.ID_TEMPLATE=? AND %1$s.CORRECTIVE=?";

            return String.format(sql, FIELD_SERVICES_TASKS_TABLE, FIELD_SERVICES_TEMPLATE_TASK_TABLE, FIELD_SERVICES_TEMPLATES_TABLE);
        }

        public static String getElements() {

            String sql = "SELECT %1$s.* FROM %1$s" +
                         " INNER JOIN %2$s ON %1$s.ID_ELEMENT = %2$s.ID_ELEMENT" +
                         " WHERE %2$s.ID_GROUP=? AND %2$s.ID_TEMPLATE=?";

            return String.format(sql, FIELD_SERVICES_ELEMENTS_TABLE, FIELD_SERVICES_GROUP_ELEMENT_TEMPLATE_TABLE);
        }

        public static String createFieldServicesAttachments() {

            String sql = "CREATE TABLE IF NOT EXISTS [_FieldServicesAttachments]"
                    + " ([ID_ATTACHMENT] TEXT UNIQUE NOT NULL,"
                    + "[ID_OWNER] TEXT NOT NULL,"
                    + "[MIME] TEXT NOT NULL,"
                    + "[NAME] TEXT NOT NULL,"
                    + "[FILE] TEXT NULL)";

            return sql;
        }

        public static String createFieldServicesElements() {

            String sql = "CREATE TABLE IF NOT EXISTS [_FieldServicesElements]"
                    + " ([ID_ELEMENT] TEXT UNIQUE NOT NULL,"
                    + "[NAME] TEXT NOT NULL)";

            return sql;
        }

        public static String createFieldServicesGroupElements() {

            String sql = "CREATE TABLE IF NOT EXISTS [_FieldServicesGroupElementTemplate]"
                    + " ([ID_GROUP] TEXT NOT NULL,"
                    + "[ID_ELEMENT] TEXT NOT NULL,"
                    + "[ID_TEMPLATE] TEXT NOT NULL,"
                    + "[DESCRIPTION] TEXT NOT NULL,"
                    + "PRIMARY KEY ([ID_ELEMENT],[ID_TEMPLATE]))";

            return sql;
        }

        public static String createFieldServicesTasks() {

            String sql = "CREATE TABLE IF NOT EXISTS [_FieldServicesTasks]"
                    + " ([ID_TASK] TEXT UNIQUE NOT NULL,"
                    + "[NAME] TEXT NOT NULL,"
                    + "[CORRECTIVE] TEXT NOT NULL)";

            return sql;
        }

        public static String createFieldServicesTemplateTask() {

            String sql = "CREATE TABLE IF NOT EXISTS [_FieldServicesTemplateTask]"
                    + " ([ID_TEMPLATE] TEXT  NULL,"
                    + "[ID_TASK] TEXT  NULL,"
                    + "PRIMARY KEY ([ID_TEMPLATE],[ID_TASK]))";

            return sql;
        }

        public static String createFieldServicesTemplates() {

            String sql = "CREATE TABLE IF NOT EXISTS [_FieldServicesTemplates]"
                    + " ([ID_TEMPLATE] TEXT UNIQUE NOT NULL,"
                    + "[NAME] TEXT NOT NULL,"
                    + "[CORRECTIVE] TEXT NOT NULL)";

            return sql;
        }
    }

    // endregion
}
