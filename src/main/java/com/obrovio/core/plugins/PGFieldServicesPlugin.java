/*
 * Bridges JavaScript calls to field services data: execute matches an action name and hands the
 * work to a handler that runs on Cordova's thread pool, so the calling thread returns at once.
 * Each handler parses the first JSON argument into a request object and, when the request's
 * download flag is set, first calls a FieldServicesManager download step. It then reads from the
 * local database, maps the records to small response objects and returns them as JSON through the
 * callback. CreateJob differs: it sends a new job to the service and returns the value the service
 * gives back. Failures at any step are reported through the same callback as error codes with
 * localized or raw messages.
 */
package com.obrovio.core.plugins;

import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.FieldServicesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.NewJobMobileContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.rest.RestException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Exposes field services data (templates, tasks, elements, attachments, jobs) to JavaScript.
 */
public class PGFieldServicesPlugin extends BasePlugin {

    /**
     * Dispatches the requested action to its handler.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, false otherwise.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored on the inherited plugin field, but every handler below uses the callbackContext
        // parameter its Runnable captures. A later call that replaces this field therefore does
        // not redirect the reply of a request still running on the thread pool.
        this.callbackContext = callbackContext;

        Log.d("Plugin", action);

        // Handlers only queue work and return at once, so this catch sees failures raised while
        // scheduling. Parse and lookup failures inside the queued work are caught and reported by
        // each Runnable itself.
        try {
            // Action names are compared exactly and case-sensitively. Returning true means the
            // work was queued, not that it succeeded; the real reply arrives later through the
            // callback.
            if (action.equals("GetTemplateList")) {
                getTemplates(action, args, callbackContext);
                return true;
            } else if (action.equals("GetTaskList")) {
                getTasks(action, args, callbackContext);
                return true;
            } else if (action.equals("GetElementList")) {
                getElements(action, args, callbackContext);
                return true;
            } else if (action.equals("GetAttachmentList")) {
                getAttachments(action, args, callbackContext);
                return true;
            } else if (action.equals("GetAttachment")) {
                getAttachment(action, args, callbackContext);
                return true;
            } else if (action.equals("CreateJob")) {
                createJob(action, args, callbackContext);
                return true;
            }
        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        // Reached for any unknown action name, and also after a dispatch exception that error has
        // already reported; Cordova treats false as an invalid action.
        return false;
    }

    // region Actions

    private void getTemplates(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Runs off the calling thread because the download and the database read can block.
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Only the first argument is read, as a TemplateListRequest. An empty args array
                // is answered with the missing-parameters error instead of throwing.
                if (args.length() > 0) {
                    try {
                        // optString turns a non-string entry, such as a JSON object, into its
                        // text, so the request may arrive either as a string or as an object.
                        TemplateListRequest request = JsonHelper.fromJson(
                                args.optString(0),
                                TemplateListRequest.class);
                        getTemplates(callbackContext, request);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * The sequence is an optional server download, then a local read. The reply is always built
     * from the database read, never from the download call itself.
     */
    private void getTemplates(final CallbackContext callbackContext, final TemplateListRequest request) throws JSONException {
        DatabaseManager dbManager = Global.getDatabaseManager();

        // When download is false, the reply comes only from records already stored locally.
        if (request.isDownload()) {
            try {
                FieldServicesManager.downloadAndInsertTemplates(request.getCorrective(), request.getElementId());
            } catch (Exception ex) {
                // A failed download ends the request with an error and skips the local read, so
                // stale local data is not sent as a fallback.
                sendException(callbackContext, ex);
                return;
            }
        }

        // The argument order differs from the download call: element id comes first here and
        // corrective second.
        ArrayList<TemplateMobileContract> contracts = dbManager.getTemplates(request.getElementId(), request.getCorrective());

        TemplateResponse[] result = null;

        // A null list leaves result null, and that null is passed on to getJsonArray. An empty
        // list produces an empty array instead.
        if (contracts != null) {
            // The list is copied into a sized array because the converters work on arrays; order
            // and any null entries are kept.
            TemplateMobileContract[] array = new TemplateMobileContract[contracts.size()];
            contracts.toArray(array);
            result = convert(array);
        }

        callbackContext.success(getJsonArray(result));
    }

    private void getTasks(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (args.length() > 0) {
                    try {
                        TaskListRequest request = JsonHelper.fromJson(
                                args.optString(0),
                                TaskListRequest.class);
                        getTasks(callbackContext, request);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Follows the same download-then-read sequence as the template lookup, keyed by template id
     * and the corrective value instead of element id.
     */
    private void getTasks(final CallbackContext callbackContext, final TaskListRequest request) throws JSONException {
        DatabaseManager dbManager = Global.getDatabaseManager();

        if (request.isDownload()) {
            try {
                FieldServicesManager.downloadAndInsertTasks(request.getCorrective(), request.getTemplateId());
            } catch (Exception ex) {
                sendException(callbackContext, ex);
                return;
            }
        }

        // Template id comes first and corrective second, the reverse of the download call above.
        ArrayList<TaskMobileContract> contracts = dbManager.getTasks(request.getTemplateId(), request.getCorrective());

        TaskResponse[] result = null;

        if (contracts != null) {
            TaskMobileContract[] array = new TaskMobileContract[contracts.size()];
            contracts.toArray(array);
            result = convert(array);
        }

        callbackContext.success(getJsonArray(result));
    }

    private void getElements(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (args.length() > 0) {
                    try {
                        ElementListRequest request = JsonHelper.fromJson(
                                args.optString(0),
                                ElementListRequest.class);
                        getElements(callbackContext, request);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Follows the same sequence again, keyed by group id and template id; both calls take the two
     * ids in the same order.
     */
    private void getElements(final CallbackContext callbackContext, final ElementListRequest request) throws JSONException {

        DatabaseManager dbManager = Global.getDatabaseManager();

        if (request.isDownload()) {
            try {
                FieldServicesManager.downloadAndInsertElements(request.getGroupId(),
                        request.getTemplateId());
            } catch (Exception ex) {
                sendException(callbackContext, ex);
                return;
            }
        }

        ArrayList<ElementContract> contracts = dbManager.getElements(request.getGroupId(), request.getTemplateId());

        ElementResponse[] result = null;

        if (contracts != null) {
            ElementContract[] array = new ElementContract[contracts.size()];
            contracts.toArray(array);
            result = convert(array);
        }

        callbackContext.success(getJsonArray(result));
    }

    private void getAttachments(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (args.length() > 0) {
                    try {
                        AttachmentListRequest request = JsonHelper.fromJson(
                                args.optString(0),
                                AttachmentListRequest.class);
                        getAttachments(callbackContext, request);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * The download needs only the owner id, and the local read then looks attachments up by that
     * same owner id.
     */
    private void getAttachments(final CallbackContext callbackContext, final AttachmentListRequest request) throws JSONException {

        if (request.isDownload()) {
            try {
                FieldServicesManager.downloadAndInsertAttachments(request.getOwnerId());
            } catch (Exception ex) {
                sendException(callbackContext, ex);
                return;
            }
        }

        DatabaseManager dbManager = Global.getDatabaseManager();

        ArrayList<Attachment> list = dbManager.getAttachmentsByOwnerId(request.getOwnerId());

        AttachmentResponse[] result = null;

        if (list != null) {
            Attachment[] array = new Attachment[list.size()];
            list.toArray(array);
            result = convert(array);
        }

        callbackContext.success(getJsonArray(result));
    }

    private void getAttachment(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (args.length() > 0) {
                    try {
                        AttachmentRequest request = JsonHelper.fromJson(
                                args.optString(0),
                                AttachmentRequest.class);
                        getAttachment(callbackContext, request);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * AttachmentRequest inherits download and ownerId from AttachmentListRequest. The download
     * uses both ids, while the local lookup uses only id.
     */
    private void getAttachment(final CallbackContext callbackContext, final AttachmentRequest request) throws JSONException {
        DatabaseManager dbManager = Global.getDatabaseManager();

        if (request.isDownload()) {
            try {
                FieldServicesManager.downloadAndInsertAttachment(request.getId(), request.getOwnerId());
            } catch (Exception ex) {
                sendException(callbackContext, ex);
                return;
            }
        }

        Attachment attachment = dbManager.getAttachmentById(request.getId());
        // If the lookup yields null, convert passes it through as null and getJsonObject receives
        // null.
        AttachmentResponse result = convert(attachment);
        callbackContext.success(getJsonObject(result));
    }

    private void createJob(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (args.length() > 0) {
                    try {
                        CreateJobRequest request = JsonHelper.fromJson(
                                args.getString(0),
                                CreateJobRequest.class);
                        createJob(callbackContext, request);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * The contract's constructor takes taskId before templateId, while CreateJobRequest declares
     * templateId before taskId; match the constructor's order when editing either one.
     */
    private void createJob(final CallbackContext callbackContext, final CreateJobRequest request) throws JSONException {
        NewJobMobileContract contract = new NewJobMobileContract(
                request.getDateStartJob(),
                request.getDescriptionTask(),
                request.getDescriptionExtended(),
                request.getTaskId(),
                request.getTemplateId(),
                request.getElementId(),
                request.getResponsible(),
                request.getRefIdJob());

        // Starts at zero but is only used after createJobMobile returns. On failure the method
        // replies with an error and returns before building a response.
        long response = 0;

        try {
            response = ServiceManager.createJobMobile(contract);
        } catch (Exception ex) {
            sendException(callbackContext, ex);
            return;
        }

        // The service's returned value is wrapped in an object that holds it under result.
        CreateJobResponse result = new CreateJobResponse(response);

        callbackContext.success(getJsonObject(result));
    }

    // endregion

    // region Errors
    private void sendMissingParametersError(CallbackContext context) {
        // Shared by all handlers when the args array is empty; the message text is looked up under
        // the MissingParameters key through LanguageManager.
        sendErrorResponse(
                context,
                CommonError.MissingParameters.value,
                LanguageManager.getText("MissingParameters"));
    }

    /**
     * Maps an exception to an error code. A RestException yields ServerError (101) with a message
     * localized from the server's message key. An IOException, for example one thrown by a
     * download, yields ConnectionError (100) with its raw message. Anything else yields
     * GenericError with its raw message.
     */
    private void sendException(CallbackContext context, Exception ex) {
        boolean isRestException = ex instanceof RestException;

        if (isRestException) {
            // RestException is tested first, so it takes this branch even if it would also match a
            // later one. LanguageManager translates the server's key, not raw server text.
            String message = ((RestException) ex).getErrorResponse().getMessageKey();
            sendErrorResponse(
                    context,
                    FieldServicesError.ServerError.value,
                    LanguageManager.getText(message));
        } else if (ex instanceof IOException || isRestException) {
            sendErrorResponse(
                    context,
                    FieldServicesError.ConnectionError.value,
                    ex.getMessage());
        } else {
            sendErrorResponse(
                    context,
                    CommonError.GenericError.value,
                    ex.getMessage());
        }
    }
    // endregion

    // region Converters
    private TemplateResponse convert(TemplateMobileContract data) {
        // Keeps only the template's id and name; a null record maps to null instead of throwing.
        TemplateResponse result = null;

        if (data != null) {
            result = new TemplateResponse(data.getId(), data.getName());
        }

        return result;
    }

    private TemplateResponse[] convert(TemplateMobileContract[] items) {
        TemplateResponse[] result = null;

        // The output array has the same length and order as the input, and null entries stay null
        // at their index. For example, three records yield three responses at indexes 0 to 2.
        if (items != null) {
            result = new TemplateResponse[items.length];

            for (int i = 0; i < items.length; i++) {
                result[i] = convert(items[i]);
            }
        }

        return result;
    }

    private TaskResponse convert(TaskMobileContract data) {
        // Keeps the task's id and name; a null record maps to null.
        TaskResponse result = null;

        if (data != null) {
            result = new TaskResponse(data.getId(), data.getName());
        }

        return result;
    }

    private TaskResponse[] convert(TaskMobileContract[] items) {
        TaskResponse[] result = null;

        if (items != null) {
            result = new TaskResponse[items.length];

            for (int i = 0; i < items.length; i++) {
                result[i] = convert(items[i]);
            }
        }

        return result;
    }

    private ElementResponse convert(ElementContract data) {
        // Keeps the element's id and name; a null record maps to null.
        ElementResponse result = null;

        if (data != null) {
            result = new ElementResponse(data.getId(), data.getName());
        }

        return result;
    }

    private ElementResponse[] convert(ElementContract[] items) {
        ElementResponse[] result = null;

        if (items != null) {
            result = new ElementResponse[items.length];

            for (int i = 0; i < items.length; i++) {
                result[i] = convert(items[i]);
            }
        }

        return result;
    }

    private AttachmentResponse convert(Attachment data) {
        // Unlike the other converters, this one keeps four fields: id, MIME type, name and stored
        // path.
        AttachmentResponse result = null;

        if (data != null) {
            result = new AttachmentResponse(data.getId(), data.getMime(), data.getName(), data.getPath());
        }

        return result;
    }

    private AttachmentResponse[] convert(Attachment[] items) {
        AttachmentResponse[] result = null;

        if (items != null) {
            result = new AttachmentResponse[items.length];

            for (int i = 0; i < items.length; i++) {
                result[i] = convert(items[i]);
            }
        }

        return result;
    }
    // endregion

    // region De-serialization
    class DownloadRequest {
        /**
         * Read by every handler except createJob. When true, the handler calls
         * FieldServicesManager's download step before the local read.
         */
        boolean download;

        public DownloadRequest(boolean download) {
            this.download = download;
        }

        public boolean isDownload() {
            return download;
        }

        public void setDownload(boolean download) {
            this.download = download;
        }
    }

    /**
     * Request for GetTemplateList; its fields feed both the download call and the local template
     * query.
     */
    class TemplateListRequest
            extends DownloadRequest {

        /**
         * Passed unchanged to FieldServicesManager and DatabaseManager, where its meaning is
         * defined.
         */
        int corrective;
        long elementId;

        public TemplateListRequest(boolean download, int corrective, long elementId) {
            super(download);
            this.corrective = corrective;
            this.elementId = elementId;
        }

        public int getCorrective() {
            return corrective;
        }

        public void setCorrective(int corrective) {
            this.corrective = corrective;
        }

        public long getElementId() {
            return elementId;
        }

        public void setElementId(long elementId) {
            this.elementId = elementId;
        }
    }

    /**
     * Request for GetTaskList, scoped by template id and the corrective value.
     */
    class TaskListRequest
            extends DownloadRequest {

        int corrective;
        long templateId;

        public TaskListRequest(boolean download, int corrective, long templateId) {
            super(download);
            this.corrective = corrective;
            this.templateId = templateId;
        }

        public int getCorrective() {
            return corrective;
        }

        public void setCorrective(int corrective) {
            this.corrective = corrective;
        }

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }
    }

    /**
     * Request for GetElementList, scoped by group id and template id.
     */
    class ElementListRequest extends DownloadRequest {

        long groupId;
        long templateId;

        public ElementListRequest(boolean download, long groupId, long templateId) {
            super(download);
            this.groupId = groupId;
            this.templateId = templateId;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }
    }

    /**
     * Request for GetAttachmentList; the one-argument constructor leaves ownerId at zero.
     */
    class AttachmentListRequest extends DownloadRequest {
        long ownerId;

        public AttachmentListRequest(boolean download) {
            super(download);
        }

        public AttachmentListRequest(boolean download, long ownerId) {
            super(download);
            this.ownerId = ownerId;
        }

        public long getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(long ownerId) {
            this.ownerId = ownerId;
        }
    }

    /**
     * Request for GetAttachment. It extends the list request, so it also carries download and
     * ownerId, and the single-attachment download uses both.
     */
    class AttachmentRequest extends AttachmentListRequest {
        /**
         * Id of the attachment to download and then read back from the database.
         */
        long id;

        public AttachmentRequest(boolean download) {
            super(download);
        }

        public AttachmentRequest(boolean download, long id) {
            super(download);
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    /**
     * Request for CreateJob. Its values go one to one into NewJobMobileContract, and it has no
     * download flag because createJob always calls the service.
     */
    class CreateJobRequest {
        /**
         * Passed on as text; no date parsing or format check happens in this plugin.
         */
        String dateStartJob;
        String descriptionTask;
        String descriptionExtended;
        long templateId;
        long taskId;
        long elementId;
        /**
         * Held as an int, unlike the long ids around it.
         */
        int responsible;
        long refIdJob;

        public CreateJobRequest(String dateStartJob, String descriptionTask, String descriptionExtended, long templateId, long taskId, long elementId, int responsible, long refIdJob) {
            this.dateStartJob = dateStartJob;
            this.descriptionTask = descriptionTask;
            this.descriptionExtended = descriptionExtended;
            this.templateId = templateId;
            this.taskId = taskId;
            this.elementId = elementId;
            this.responsible = responsible;
            this.refIdJob = refIdJob;
        }

        public String getDateStartJob() {
            return dateStartJob;
        }

        public void setDateStartJob(String dateStartJob) {
            this.dateStartJob = dateStartJob;
        }

        public String getDescriptionTask() {
            return descriptionTask;
        }

        public void setDescriptionTask(String descriptionTask) {
            this.descriptionTask = descriptionTask;
        }

        public String getDescriptionExtended() {
            return descriptionExtended;
        }

        public void setDescriptionExtended(String descriptionExtended) {
            this.descriptionExtended = descriptionExtended;
        }

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }

        public long getElementId() {
            return elementId;
        }

        public void setElementId(long elementId) {
            this.elementId = elementId;
        }

        public int getResponsible() {
            return responsible;
        }

        public void setResponsible(int responsible) {
            this.responsible = responsible;
        }

        public long getRefIdJob() {
            return refIdJob;
        }

        public void setRefIdJob(long refIdJob) {
            this.refIdJob = refIdJob;
        }
    }
    // endregion

    // region Serialization
    class TemplateResponse {
        /**
         * Id and name copied from a TemplateMobileContract by convert.
         */
        long id;
        String name;

        public TemplateResponse(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    class TaskResponse {
        /**
         * Id and name copied from a TaskMobileContract by convert.
         */
        long id;
        String name;

        public TaskResponse(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    class ElementResponse {
        /**
         * Id and name copied from an ElementContract by convert.
         */
        long id;
        String name;

        public ElementResponse(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    class AttachmentResponse {
        /**
         * Id, MIME type, name and path copied from a stored Attachment; no file content is read
         * here.
         */
        long id;
        String mime;
        String name;
        String path;

        public AttachmentResponse(long id, String mime, String name, String path) {
            this.id = id;
            this.mime = mime;
            this.name = name;
            this.path = path;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getMime() {
            return mime;
        }

        public void setMime(String mime) {
            this.mime = mime;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    class CreateJobResponse {
        /**
         * Holds the value that ServiceManager.createJobMobile returned for the new job.
         */
        long result;

        public CreateJobResponse(long result) {
            this.result = result;
        }

        public long getResult() {
            return result;
        }

        public void setResult(long result) {
            this.result = result;
        }
    }
    // endregion

    // region Enums
    enum FieldServicesError {
        /**
         * Codes sent to JavaScript by sendException: 100 for an IOException and 101 for a
         * RestException.
         */
        ConnectionError(100),
        ServerError(101);

        /**
         * Read directly as .value by the enclosing plugin, which private access within the same
         * top-level class allows.
         */
        private int value;

        private FieldServicesError(int value) {
            this.value = value;
        }
    }
    // endregion
}
