/*
 * Carries the data for a new job as a Gson-mapped object whose fields are read from and written to
 * JSON under the keys given in each @SerializedName, such as DateStartJob or RefID_Job. Values are
 * set once through the all-arguments constructor and can be changed later through plain setters.
 * No field is checked, so nulls and any numeric value pass through unchanged.
 */
package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

public class NewJobMobileContract {

    /**
     * The start date is kept as raw text; nothing here parses or validates its format.
     */
    @SerializedName("DateStartJob")
    String dateStartJob;
    @SerializedName("DescriptionTask")
    String descriptionTask;
    @SerializedName("Description_Extended")
    String descriptionExtended;
    @SerializedName("ID_Task")
    long idTask;
    @SerializedName("ID_Template")
    long idTemplate;
    @SerializedName("ID_Element")
    long idElement;
    /**
     * Responsible is held as an int, unlike the long identifiers around it.
     */
    @SerializedName("Responsible")
    int responsible;
    @SerializedName("RefID_Job")
    long refIdJob;


    /**
     * Takes the values in the order the fields are declared. The three long identifiers sit next
     * to each other, so swapped arguments still compile.
     */
    public NewJobMobileContract(String dateStartJob, String descriptionTask, String descriptionExtended, long idTask, long idTemplate, long idElement, int responsible, long refIdJob) {
        this.dateStartJob = dateStartJob;
        this.descriptionTask = descriptionTask;
        this.descriptionExtended = descriptionExtended;
        this.idTask = idTask;
        this.idTemplate = idTemplate;
        this.idElement = idElement;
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

    public long getIdTask() {
        return idTask;
    }

    public void setIdTask(long idTask) {
        this.idTask = idTask;
    }

    public long getIdTemplate() {
        return idTemplate;
    }

    public void setIdTemplate(long idTemplate) {
        this.idTemplate = idTemplate;
    }

    public long getIdElement() {
        return idElement;
    }

    public void setIdElement(long idElement) {
        this.idElement = idElement;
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
