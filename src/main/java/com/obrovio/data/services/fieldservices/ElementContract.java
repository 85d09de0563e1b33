package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

public class ElementContract {

    @SerializedName("ID_Element")
    long id;
    @SerializedName("Name")
    String name;

    public ElementContract() {
    }

    public ElementContract(long id, String name) {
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
