/*
 * Builds Cordova's system web view engine around a MyWebView instead of the default one, passing
 * preferences through.
 */
package com.obrovio.core.cordova.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MyWebViewEngine extends SystemWebViewEngine {
    public MyWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new MyWebView(context), preferences);
    }
}
