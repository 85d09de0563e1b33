/*
 * Screen description: identity strings, action bindings, permission and validation maps, a
 * platform code, and the Components that hold all field groups. The no-arg constructor fills every
 * reference with an empty string, an empty array, an empty map or a new Components, so a default
 * instance has no null references. The full constructor stores what it is given. getId reports the
 * id with any leading page-id- prefix removed, while setId stores the id as given.
 */
package com.obrovio.core.data.html;

import java.util.HashMap;

public class ScreenDefinition {
    String status, requestedfrom, media, locale, id, parent, orientation;
    ActionBindingScreenDefinition actionsBinding[];
    HashMap<String,String[]> permisionsBinding;
    HashMap<String, HashMap<String, Object>> validation;
    Components components;
    /**
     * The no-arg constructor does not set this, so it stays 0.
     */
    int platform;

    public ScreenDefinition(){
        status = "";
        requestedfrom = "";
        media = "";
        locale = "";
        id = "";
        parent = "";
        orientation = "";
        actionsBinding = new ActionBindingScreenDefinition[0];
        permisionsBinding = new HashMap<>();
        validation = new HashMap<>();
        components = new Components();
    }

    /**
     * Arguments are stored by reference without checks. platform comes before orientation here,
     * unlike the field order.
     */
    public ScreenDefinition(String status, String requestedfrom, String media, String locale, String id, String parent, int platform, String orientation, ActionBindingScreenDefinition[] actionsBinding, HashMap<String, String[]> permisionsBinding, HashMap<String, HashMap<String, Object>> validation, Components components) {
        this.status = status;
        this.requestedfrom = requestedfrom;
        this.media = media;
        this.locale = locale;
        this.id = id;
        this.parent = parent;
        this.platform = platform;
        this.orientation = orientation;
        this.actionsBinding = actionsBinding;
        this.permisionsBinding = permisionsBinding;
        this.validation = validation;
        this.components = components;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestedfrom() {
        return requestedfrom;
    }

    public void setRequestedfrom(String requestedfrom) {
        this.requestedfrom = requestedfrom;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getId() {
       // The prefix is stripped only at the start: "page-id-home" gives "home" and "home" stays
       // "home". The stored id keeps its prefix, and a null id throws here.
       return (this.id.startsWith("page-id-"))?this.id.replaceFirst("page-id-",""):this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public ActionBindingScreenDefinition[] getActionsBinding() {
        return actionsBinding;
    }

    public void setActionsBinding(ActionBindingScreenDefinition[] actionsBinding) {
        this.actionsBinding = actionsBinding;
    }

    public HashMap<String, String[]> getPermisionsBinding() {
        return permisionsBinding;
    }

    public void setPermisionsBinding(HashMap<String, String[]> permisionsBinding) {
        this.permisionsBinding = permisionsBinding;
    }

    public HashMap<String, HashMap<String, Object>> getValidation() {
        return validation;
    }

    public void setValidation(HashMap<String, HashMap<String, Object>> validation) {
        this.validation = validation;
    }

    /**
     * Html.setAllFields replaces the arrays inside this object, not the object itself.
     */
    public Components getComponents() {
        return components;
    }

    public void setComponents(Components components) {
        this.components = components;
    }
}
