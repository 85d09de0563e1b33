package com.obrovio.core.data.html;

import java.util.HashMap;

public class ActionBindingScreenDefinition {
    String control, event, method;
    HashMap<String, Object> params;

    public ActionBindingScreenDefinition(String control, String event, String method, HashMap<String, Object> params) {
        this.control = control;
        this.event = event;
        this.method = method;
        this.params = params;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }
}
