/*
 * Extends the shared field attributes with a button's text and icon.
 */
package com.obrovio.core.data.html;

public class Button extends BaseField{
    String text;
    String icon;

    public Button(String id, String data_am_type, String data_am_permission, String data_am_control, String name, String _class, String text, String icon){
        super(id, data_am_type, data_am_permission, data_am_control, name, _class);

        this.text = text;
        this.icon = icon;
    }

    /**
     * The implicit super() call leaves every inherited attribute as an empty string.
     */
    public Button(){
        this.text = "";
        this.icon = "";
    }
}
