/*
 * Holds one task as a Gson-mapped object, with the identifier from the JSON key ID_TASK and the
 * name from name. It has a no-argument constructor for deserializing and a full constructor for
 * building one in code.
 */
package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

public class TaskMobileContract {


    @SerializedName("ID_TASK")
    long id;
    @SerializedName("name")
    String name;
    long idTemplate;
    int corrective;

    public TaskMobileContract() {
    }

    public TaskMobileContract(long id, String name, long idTmeplate, int corrective) {

        this.id = id;
        this.name = name;
        this.idTemplate = idTmeplate;
        this.corrective = corrective;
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

    public long getIdTemplate() {
        return idTemplate;
    }

    public void setIdTemplate(long idTemplate) {
        this.idTemplate = idTemplate;
    }

    public int getCorrective() {
        return corrective;
    }

    public void setCorrective(int corrective) {
        this.corrective = corrective;
    }
}
