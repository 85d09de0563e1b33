/*
 * A checkbox control whose state is a single string value.
 */
package com.obrovio.core.data.html;

public class CheckField extends BaseField{
    /**
     * ON and OFF name the two check states, but setValue accepts any string, so callers compare
     * against these constants themselves.
     */
    public static final String ON = "on";
    public static final String OFF = "off";


    String value;

    public CheckField(String id, String data_am_type, String data_am_permission, String data_am_control, String name, String _class, String value){
        super(id, data_am_type, data_am_permission, data_am_control, name, _class);
        this.value = value;
    }

    public CheckField(){
        this.value = "";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
