package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AttachmentList {

    @SerializedName("Attachment")
    ArrayList<Attachment> attachmentList;

    public ArrayList<Attachment> getAttachmentList() {
        return attachmentList;
    }
}
