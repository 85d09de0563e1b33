/*
 * List field data: items as string maps, a selection kept as a string index, a template, and a
 * value serialized as pkValue. getSelectedIndex turns the string into an index, and
 * getSelectedItem uses it to look up the item.
 */
package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class ListField extends BaseField {
    String template;
    String selected;
    /**
     * Gson reads and writes this field under the JSON key pkValue instead of value.
     */
    @SerializedName("pkValue")
    String value;
    ArrayList<HashMap<String,String>> items;

    /**
     * value is left null here, unlike the other three fields.
     */
    public ListField(){
        this.template = "";
        this.selected = "";
        this.items = new ArrayList<>();
    }

    public ListField(String id, String req, String css_class, String idcombo, String data_extra, String params, String template, String selected, String value, ArrayList<HashMap<String, String>> items) {
        super(id, req, css_class, idcombo, data_extra, params);
        this.template = template;
        this.selected = selected;
        this.value = value;
        this.items = items;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public ArrayList<HashMap<String, String>> getItems() {
        return items;
    }

    public void setItems(ArrayList<HashMap<String, String>> items) {
        this.items = items;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void addItem(HashMap<String,String> data){
        // items can be null after setItems or the full constructor, so the list is created on the
        // first add.
        if(this.items == null){
            this.items = new ArrayList<>();
        }

        this.items.add(data);
    }

    /**
     * Gives -1 when selected is null or not a whole number, because parseInt throws and the
     * exception is swallowed. For example, "3" gives 3 and "abc" gives -1.
     */
    public int getSelectedIndex(){
        int index = -1;
        try{
            index = Integer.parseInt(this.selected);
        }catch (Exception ignored){

        }

        return index;
    }

    public HashMap<String,String> getSelectedItem(){

        HashMap<String,String> item_selected = null;
        if(this.items != null && this.items.size() > 0){
            int selected = getSelectedIndex();
            // With 2 items, selected "2" gives index 2, which fails this test, so the method
            // returns null; an index of -1 also returns null.
            if(selected >= 0 && selected < this.items.size()){
                item_selected = this.items.get(selected);
            }
        }

        return item_selected;
    }

    public void clearItems(){
        // Empties the existing list in place, so a list obtained earlier from getItems is cleared
        // too.
        if(this.items != null)
            this.items.clear();
    }
}
