/*
 * A dropdown built on ListField, whose items are maps with a "name" key for the label and a
 * "value" key for the value. The selection logic comes from ListField's getSelectedItem.
 */
package com.obrovio.core.data.html;

import java.util.ArrayList;
import java.util.HashMap;

public class ComboField extends ListField {
    static final String VALUE = "value";
    static final String LABEL = "name";

    String label;

    public ComboField(){
        label = "";
        // value is inherited from ListField.
        value = "";
    }

    public ComboField(String id, String data_am_type, String data_am_permission, String data_am_control, String name, String _class, String data_am_options, String data_am_size, String value, ArrayList<HashMap<String, String>> items, String label) {
        super(id, data_am_type, data_am_permission, data_am_control, name, _class, data_am_options, data_am_size, value, items);
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns "" only when the list is null or empty; an out-of-range index still throws from
     * ArrayList.get, and an item without a "name" key gives null.
     */
    public String getLabel(int index){
        if (items != null && items.size() > 0)
            return items.get(index).get(LABEL);
        else
            return "";
    }

    public String getValue(int index){
        if (items != null && items.size() > 0)
            return items.get(index).get(VALUE);
        else
            return "";
    }

    /**
     * A null selection gives "" rather than null.
     */
    public String getSelectedLabel(){
        HashMap<String, String> item = getSelectedItem();
        return item != null ? item.get(LABEL) : "";
    }

    public String getSelectedValue(){
        HashMap<String, String> item = getSelectedItem();
        return item != null ? item.get(VALUE) : "";
    }

    /**
     * For example, addComboItem("Yes", "1") adds the map {name=Yes, value=1} through ListField's
     * addItem.
     */
    public void addComboItem(String label, String value){
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(LABEL, label);
        item.put(VALUE, value);
        addItem(item);
    }
}
