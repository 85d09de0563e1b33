package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TemplateTaskMobileContract {

    @SerializedName("ID_Template")
    long id;
    @SerializedName("Task")
    ArrayList<TaskMobileContract> tasks;

    public long getId() {
        return id;
    }

    public ArrayList<TaskMobileContract> getTasks() {
        return tasks;
    }
}
