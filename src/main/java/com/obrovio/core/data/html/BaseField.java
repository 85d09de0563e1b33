/*
 * Holds the attributes shared by every HTML form control in this package, with Gson annotations
 * mapping Java fields to hyphenated JSON keys.
 */
package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

public class BaseField {
    String id;
    /**
     * Gson reads and writes this field under the key "data-am-type" rather than the Java name; the
     * two annotations below work the same way.
     */
    @SerializedName("data-am-type")
    String data_am_type;
    @SerializedName("data-am-permission")
    String data_am_permission;
    @SerializedName("data-am-control")
    String data_am_control;
    String name;
    /**
     * "class" is a Java keyword, so the field is _class and the annotation restores the JSON key.
     */
    @SerializedName("class")
    String _class;

    /**
     * Gson uses a no-arg constructor when one exists, so keys missing from the JSON leave these
     * fields as empty strings instead of null.
     */
    public BaseField(){
        id = "";
        data_am_type = "";
        data_am_permission = "";
        data_am_control = "";
        name = "";
        _class = "";
    }

    /**
     * Values are stored as given, and null is accepted.
     */
    public BaseField(String id, String data_am_type, String data_am_permission, String data_am_control, String name, String _class){
        this.id = id;
        this.data_am_type = data_am_type;
        this.data_am_permission = data_am_permission;
        this.data_am_control = data_am_control;
        this.name = name;
        this._class = _class;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData_am_type() {
        return data_am_type;
    }

    public void setData_am_type(String data_am_type) {
        this.data_am_type = data_am_type;
    }

    public String getData_am_permission() {
        return data_am_permission;
    }

    public void setData_am_permission(String data_am_permission) {
        this.data_am_permission = data_am_permission;
    }

    public String getData_am_control() {
        return data_am_control;
    }

    public void setData_am_control(String data_am_control) {
        this.data_am_control = data_am_control;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String get_class() {
        return _class;
    }

    public void set_class(String _class) {
        this._class = _class;
    }
}
