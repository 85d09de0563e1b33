/*
 * A date picker control holding its value text and a display format that Gson maps to the key
 * "data-am-format".
 */
package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

public class DatePickerField extends BaseField {
    String value;
    @SerializedName("data-am-format")
    String data_am_format;

    public DatePickerField() {
        value = "";
        data_am_format = "";
    }

    /**
     * The implicit super() leaves every BaseField attribute as an empty string; only the value and
     * format are set.
     */
    public DatePickerField(String value, String data_am_format) {
        this.value = value;
        this.data_am_format = data_am_format;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getData_am_format() {
        return data_am_format;
    }

    public void setData_am_format(String data_am_format) {
        this.data_am_format = data_am_format;
    }
}
