package com.obrovio.core.cordova.engine;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;

public class MyWebView extends SystemWebView {
    public MyWebView(Context context) {
        super(context);
    }
}
