package com.obrovio.core.data.html;

public class LabelField extends BaseField{
    String value;

    public LabelField(){
        this.value = "";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
