/*
 * Fetches field-service data through ServiceManager (templates, tasks, group elements and
 * attachments) and stores it through the shared DatabaseManager. Every download method lets
 * service and database exceptions reach its caller. Attachment metadata for an owner is synced
 * against the server list, and local rows and files missing from that list are deleted. A single
 * attachment fetched by id also has its bytes written under a per-application, per-owner blob
 * folder, and only the path is stored.
 */
package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FieldServicesManager {
    /**
     * For each template, one group element is stored: it takes the id from getGroupId for this
     * owner and template, has an empty description and holds a single ElementContract for the
     * owner. All templates are then inserted in one call, marked with the corrective flag.
     */
    public static void downloadAndInsertTemplates(int corrective, long idOwner) throws Exception {
        ArrayList<TemplateMobileContract> templates = ServiceManager.getTemplateAllMobile(corrective, idOwner);
        DatabaseManager databaseManager = Global.getDatabaseManager();
        if(templates != null && templates.size() > 0) {
            for (TemplateMobileContract template : templates) {
                long idGroupElement = databaseManager.getGroupId(idOwner, template.getId());
                TemplateGroupElementContract groupElementContract = new TemplateGroupElementContract();
                groupElementContract.setId(idGroupElement);
                groupElementContract.setIdTemplate(template.getId());
                groupElementContract.setDescription("");
                groupElementContract.setElements(new ArrayList<ElementContract>());
                groupElementContract.getElements().add(new ElementContract(idOwner, ""));
                databaseManager.insertGroupElements(groupElementContract);
                // The flag is set before insertTemplates runs after the loop, so every inserted
                // template carries it.
                template.setCorrective(corrective);
            }
            databaseManager.insertTemplates(templates);
        }
    }

    public static void downloadAndInsertTasks(int corrective, long idTemplate) throws Exception {
        ArrayList<TaskMobileContract> tasks = ServiceManager.getTemplateTaskAllMobile(corrective, idTemplate);
        if(tasks != null && tasks.size() > 0) {
            for (TaskMobileContract task : tasks) {
                task.setIdTemplate(idTemplate);
                task.setCorrective(corrective);
            }
        }
        // Runs outside the null and size check, so both inserts are called even when the service
        // returned null or an empty list.
        DatabaseManager databaseManager = Global.getDatabaseManager();
        databaseManager.insertTasks(tasks);
        databaseManager.insertTemplateTask(idTemplate, tasks);
    }

    public static void downloadAndInsertElements(long idGroup, long idTemplate) throws Exception {
        TemplateGroupElementContract groupElement = ServiceManager.getGroupElementTemplate(idTemplate, idGroup);
        DatabaseManager databaseManager = Global.getDatabaseManager();
        // The group element row is stored before its element rows.
        databaseManager.insertGroupElements(groupElement);
        databaseManager.insertElements(groupElement.getElements());
    }

    /**
     * Only metadata rows are stored here; no attachment bytes are written to disk by this method.
     */
    public static void downloadAndInsertAttachments(long idOwner) throws Exception {
        ArrayList<Attachment> attachments = ServiceManager.getAttachmentByOwnerID(idOwner);
        for(Attachment attachment : attachments){
            attachment.setIdOwner(idOwner);
        }
        // Runs before the insert, comparing the owner's stored attachments with the list just
        // downloaded.
        deleteMissingAttachments(idOwner, attachments);
        DatabaseManager databaseManager = Global.getDatabaseManager();
        databaseManager.insertAttachments(attachments);
    }

    public static void downloadAndInsertAttachment(long idAttachment, long idOwner) throws Exception {
        Attachment attachment = ServiceManager.getAttachmentByID(idAttachment);
        // The owner id must be set before saveAttachment, which uses it to name the folder.
        attachment.setIdOwner(idOwner);
        saveAttachment(attachment);
        DatabaseManager databaseManager = Global.getDatabaseManager();
        databaseManager.insertAttachments(new ArrayList<>(Arrays.asList(attachment)));
    }

    /**
     * Writes the bytes to <blobs dir>/<owner id>/<name>, for example owner 42 and "photo.jpg" give
     * ".../42/photo.jpg". It then stores that path and clears the bytes so the database row holds
     * only the path.
     */
    private static void saveAttachment(Attachment attachment){
        if(attachment == null || attachment.getFile() == null)
            return;
        String path_folder = String.format("%s/%s", Path.getBlobsFieldServicesDir(Global._App.getIdApplication().getValue().toString()),
                String.valueOf(attachment.getIdOwner()));
        if(!FilesUtil.exists(path_folder)){
            FilesUtil.createDirectory(path_folder, false, true);
        }
        String path = String.format("%s/%s", path_folder, attachment.getName());
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(attachment.getFile());
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure is rethrown unchecked, so the path is never set and the caller's
            // insert is skipped.
            throw new RuntimeException(e);
        }
        attachment.setPath(path);
        attachment.setFile(null);
    }

    /**
     * A stored attachment whose id is absent from the new list loses its database row and its
     * file. Nothing is deleted when the new list is null or the owner has nothing stored.
     */
    private static void deleteMissingAttachments(long idOwner, ArrayList<Attachment> newAttachments){
        DatabaseManager databaseManager = Global.getDatabaseManager();
        ArrayList<Attachment> oldAttachments = databaseManager.getAttachmentsByOwnerId(idOwner);
        if(newAttachments == null
        || oldAttachments == null || oldAttachments.size() == 0)
            return;
        // Remove stored attachments that are no longer present on the server
        for (Attachment attachment : oldAttachments){
            boolean isRemoved = true;
            for (Attachment newAttachment : newAttachments){
                if(attachment.getId() == newAttachment.getId()){
                    isRemoved = false;
                    break;
                }
            }
            if(isRemoved){
                databaseManager.deleteAttachmentById(attachment.getId());
                deleteAttachmentFile(attachment.getPath());
            }
        }
    }

    /**
     * After deleting the file, it also removes the parent owner folder once that folder is empty.
     */
    private static void deleteAttachmentFile(String path){
        if(path != null && FilesUtil.exists(path)){
            File file = new File(path);
            String parentPath = file.getParent();
            FilesUtil.deleteFile(path);
            if(parentPath != null){
                File parent = new File(parentPath);
                if(parent.list().length == 0){
                    FilesUtil.deleteDirectory(parentPath);
                }
            }
        }
    }
}
