/*
 * Describes a type of task as read from or written to JSON by Gson, with the identifier taken from
 * the key identifier rather than id.
 */
package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

public class TypeTaskContract {

    @SerializedName("description")
    String description;
    @SerializedName("identifier")
    long id;
    /**
     * The corrective and preventive flags are stored separately, so nothing here stops both, or
     * neither, from being true.
     */
    @SerializedName("isCorrective")
    boolean isCorrective;
    @SerializedName("isPreventive")
    boolean isPreventive;

    public TypeTaskContract() {
    }


    public TypeTaskContract(String description, long id, boolean isCorrective, boolean isPreventive) {
        this.description = description;
        this.id = id;
        this.isCorrective = isCorrective;
        this.isPreventive = isPreventive;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isCorrective() {
        return isCorrective;
    }

    /**
     * The setters drop the is prefix while the getters keep it, following the boolean accessor
     * pattern.
     */
    public void setCorrective(boolean corrective) {
        isCorrective = corrective;
    }

    public boolean isPreventive() {
        return isPreventive;
    }

    public void setPreventive(boolean preventive) {
        isPreventive = preventive;
    }


}
