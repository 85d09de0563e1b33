package com.obrovio.webservice;

/* Automatically generated file. DO NOT MODIFY */
public final class R {

    private R() {
        // Do nothing
    }

    public static final class string {


        public static final int app_name = 2131886148;

        private string() {
            // Do nothing
        }
    }

}
