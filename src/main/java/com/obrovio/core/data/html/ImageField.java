package com.obrovio.core.data.html;

public class ImageField extends BaseField{
    String src;

    public ImageField(){
        this.src = "";
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
