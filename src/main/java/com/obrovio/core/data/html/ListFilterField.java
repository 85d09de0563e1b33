/*
 * List field with an added placeholder string. Its no-arg constructor runs ListField's first, so
 * template, selected and items get their defaults.
 */
package com.obrovio.core.data.html;

import java.util.ArrayList;
import java.util.HashMap;

public class ListFilterField extends ListField {

    String placeholder;

    public ListFilterField(){
        this.placeholder = "";
    }

    public ListFilterField(String id, String req, String css_class, String idcombo, String data_extra, String params, String template, String selected, String value, ArrayList<HashMap<String, String>> items, String placeholder) {
        super(id, req, css_class, idcombo, data_extra, params, template, selected, value, items);
        this.placeholder = placeholder;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
