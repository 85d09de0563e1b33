package com.obrovio.core.data.html;

public class TextAreaField extends BaseField{
    String value;

    public TextAreaField(){
        this.value = "";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
