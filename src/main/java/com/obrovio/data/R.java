package com.obrovio.data;

public final class R {

    private R() {}  // Prevent Instantiation

    public static final class string {

        private string() {}  // Prevent Instantiation

        public static final int app_name = 0x7f120044;
    }

}
