/*
 * Application class whose onCreate runs the base version, logs a debug line, then hands this
 * instance to Init.initialize.
 */
package com.obrovio.porcelanosa;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.obrovio.core.Init;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyApplication", "onCreate");
        Init.initialize(this);
    }
}
