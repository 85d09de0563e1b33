/*
 * Holds process-wide static settings: connection and read timeouts, each defaulting to 60000 and
 * held above a 10000 floor, plus a certificate flag. WebService copies all three into its fields
 * once per instance.
 */
package com.obrovio.webservice;

public class Configuration {

    private static final int MIN_CONNECTION_TIMEOUT = 10000;
    private static final int MIN_READ_TIMEOUT = 10000;

    private static int mConnectionTimeout = 60000;
    private static int mReadTimeout = 60000;

    private static boolean trustAllCerts;

    public static int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public static void setConnectionTimeout(final int pConnectionTimeout) {
        // The check is strict, so 10000 itself is ignored and the old value kept, while 10001 is
        // stored.
        if (pConnectionTimeout > MIN_CONNECTION_TIMEOUT) {
            mConnectionTimeout = pConnectionTimeout;
        }
    }

    public static int getReadTimeout() {
        return mReadTimeout;
    }

    public static void setReadTimeout(final int pReadTimeout) {
        if (pReadTimeout > MIN_READ_TIMEOUT) {
            mReadTimeout = pReadTimeout;
        }
    }

    public static boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    public static void setTrustAllCerts(final boolean pTrustAllCerts) {
        trustAllCerts = pTrustAllCerts;
    }
}
