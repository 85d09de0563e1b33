package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

public class TemplateMobileContract {

    @SerializedName("ID_TEMPLATE")
    long id;
    @SerializedName("name")
    String name;
    int corrective;

    public TemplateMobileContract() {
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

    public int getCorrective() {
        return corrective;
    }

    public void setCorrective(int corrective) {
        this.corrective = corrective;
    }
}
