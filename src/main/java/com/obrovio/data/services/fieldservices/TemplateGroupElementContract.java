/*
 * Describes a group of elements within a template, mapped by Gson: the identifier from
 * ID_GroupElementTemplate, the text from Description and the element list from the key Element.
 */
package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TemplateGroupElementContract {


    @SerializedName("ID_GroupElementTemplate")
    long id;
    @SerializedName("Description")
    String description;
    /**
     * The field is named Elements, but its JSON key is the singular Element. The list reference
     * passed to the constructor or setter is stored as is.
     */
    @SerializedName("Element")
    ArrayList<ElementContract> Elements;
    long idTemplate;


    public TemplateGroupElementContract() {
    }

    public TemplateGroupElementContract(long id, String description, ArrayList<ElementContract> elements, long idTmeplate) {

        this.id = id;
        this.description = description;
        Elements = elements;
        this.idTemplate = idTmeplate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<ElementContract> getElements() {
        return Elements;
    }

    public void setElements(ArrayList<ElementContract> elements) {
        Elements = elements;
    }

    public long getIdTemplate() {
        return idTemplate;
    }

    public void setIdTemplate(long idTemplate) {
        this.idTemplate = idTemplate;
    }
}
