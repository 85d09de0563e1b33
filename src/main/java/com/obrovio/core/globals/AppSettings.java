/*
 * Holds the app's configuration as a mutable set of values passed through one 21-argument
 * constructor, with a getter and setter for each value. Two inner classes group related values:
 * Fleet carries a DevConfig mode with trace and send integers, and ConnectionParams carries two
 * timeouts and a certificate flag with fixed defaults. Nothing is validated or copied, so arrays
 * and nested objects are stored and returned by reference.
 */
package com.obrovio.core.globals;

import com.obrovio.data.services.sgf.DevConfig;

public class AppSettings {
    /**
     * Fields have package access and none is final, so other classes in com.obrovio.core.globals
     * can read or change them directly, bypassing the setters.
     */
    String directoryName;
    boolean dbEncrypted;
    int orientation;
    String appCode;
    String pushSenderId;
    /**
     * The array is shared with whoever passed it in or read it through the getter, so editing its
     * elements changes these settings.
     */
    String[] nonDeleteEntities;
    String defaultClient;
    boolean useDatetimeOffset;
    boolean useDatetimeOffsetGet;
    int uiVersion;
    long defaultLanguageId;
    boolean withAntiFilter;
    /**
     * Fleet is an inner class, so a new value must be created from an AppSettings instance, as in
     * settings.new Fleet(mode, trace, send).
     */
    Fleet fleet;
    /**
     * Null if the constructor receives null. ConnectionParams takes no arguments, so its values
     * are the class defaults unless code in this package assigns them.
     */
    ConnectionParams connectionParams;
    boolean camScanner;
    boolean inDataDir;
    int minWebViewVersion;
    boolean sendEmptyData;
    boolean backgroundSync;
    boolean sso;
    boolean smartSync;

    /**
     * Parameters map one to one onto fields in declaration order. Many neighbouring parameters
     * share a type, such as useDatetimeOffset and useDatetimeOffsetGet or the last three booleans,
     * so swapped arguments compile and silently mix up settings.
     */
    public AppSettings(String directoryName, boolean dbEncrypted, int orientation, String appCode, String pushSenderId, String[] nonDeleteEntities, String defaultClient, boolean useDatetimeOffset, boolean useDatetimeOffsetGet, int uiVersion, long defaultLanguageId, boolean withAntiFilter, Fleet fleet, ConnectionParams connectionParams, boolean camScanner, boolean inDataDir, int minWebViewVersion, boolean sendEmptyData, boolean backgroundSync, boolean sso, boolean smartSync) {
        this.directoryName = directoryName;
        this.dbEncrypted = dbEncrypted;
        this.orientation = orientation;
        this.appCode = appCode;
        this.pushSenderId = pushSenderId;
        this.nonDeleteEntities = nonDeleteEntities;
        this.defaultClient = defaultClient;
        this.useDatetimeOffset = useDatetimeOffset;
        this.useDatetimeOffsetGet = useDatetimeOffsetGet;
        this.uiVersion = uiVersion;
        this.defaultLanguageId = defaultLanguageId;
        this.withAntiFilter = withAntiFilter;
        this.fleet = fleet;
        this.connectionParams = connectionParams;
        this.camScanner = camScanner;
        this.inDataDir = inDataDir;
        this.minWebViewVersion = minWebViewVersion;
        this.sendEmptyData = sendEmptyData;
        this.backgroundSync = backgroundSync;
        this.sso = sso;
        this.smartSync = smartSync;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public boolean isDbEncrypted() {
        return dbEncrypted;
    }

    public void setDbEncrypted(boolean dbEncrypted) {
        this.dbEncrypted = dbEncrypted;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public void setPushSenderId(String pushSenderId) {
        this.pushSenderId = pushSenderId;
    }

    public String[] getNonDeleteEntities() {
        return nonDeleteEntities;
    }

    public void setNonDeleteEntities(String[] nonDeleteEntities) {
        this.nonDeleteEntities = nonDeleteEntities;
    }

    public String getDefaultClient() {
        return defaultClient;
    }

    public void setDefaultClient(String defaultClient) {
        this.defaultClient = defaultClient;
    }

    public boolean isUseDatetimeOffset() {
        return useDatetimeOffset;
    }

    public void setUseDatetimeOffset(boolean useDatetimeOffset) {
        this.useDatetimeOffset = useDatetimeOffset;
    }

    public boolean isUseDatetimeOffsetGet() {
        return useDatetimeOffsetGet;
    }

    public void setUseDatetimeOffsetGet(boolean useDatetimeOffsetGet) {
        this.useDatetimeOffsetGet = useDatetimeOffsetGet;
    }

    public int getUiVersion() {
        return uiVersion;
    }

    public void setUiVersion(int uiVersion) {
        this.uiVersion = uiVersion;
    }

    public long getDefaultLanguageId() {
        return defaultLanguageId;
    }

    public void setDefaultLanguageId(long defaultLanguageId) {
        this.defaultLanguageId = defaultLanguageId;
    }

    public boolean isWithAntiFilter() {
        return withAntiFilter;
    }

    public void setWithAntiFilter(boolean withAntiFilter) {
        this.withAntiFilter = withAntiFilter;
    }

    public Fleet getFleet() {
        return fleet;
    }

    public void setFleet(Fleet fleet) {
        this.fleet = fleet;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public void setConnectionParams(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public boolean isCamScanner() {
        return camScanner;
    }

    public void setCamScanner(boolean camScanner) {
        this.camScanner = camScanner;
    }

    public boolean isInDataDir() {
        return inDataDir;
    }

    public void setInDataDir(boolean inDataDir) {
        this.inDataDir = inDataDir;
    }

    public int getMinWebViewVersion() {
        return minWebViewVersion;
    }

    public void setMinWebViewVersion(int minWebViewVersion) {
        this.minWebViewVersion = minWebViewVersion;
    }

    public boolean isSendEmptyData() {
        return sendEmptyData;
    }

    public void setSendEmptyData(boolean sendEmptyData) {
        this.sendEmptyData = sendEmptyData;
    }

    public boolean isBackgroundSync() {
        return backgroundSync;
    }

    public void setBackgroundSync(boolean backgroundSync) {
        this.backgroundSync = backgroundSync;
    }

    public boolean isSso() {
        return sso;
    }

    public void setSso(boolean sso) {
        this.sso = sso;
    }

    public boolean isSmartSync() {
        return smartSync;
    }

    public void setSmartSync(boolean smartSync) {
        this.smartSync = smartSync;
    }

    /**
     * Inner class with no setters and no explicit constructor. A new instance starts with both
     * timeouts at 60000 and trustAllCerts false, and code outside this package has no setter to
     * change these values.
     */
    public class ConnectionParams {
        int connectionTimeout = 60000;
        int readTimeout = 60000;
        boolean trustAllCerts = false;

        public int getConnectionTimeout() {
            return connectionTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public boolean isTrustAllCerts() {
            return trustAllCerts;
        }
    }

    public class Fleet {
        /**
         * The None initializer runs before the constructor body, which then overwrites mode with
         * its argument, so a null argument leaves mode null rather than None.
         */
        private DevConfig.DevConfigMode mode = DevConfig.DevConfigMode.None;
        private int trace;
        private int send;

        /**
         * Fleet has only getters, so its values stay fixed after construction except for code
         * inside AppSettings, which can reach the private fields.
         */
        public Fleet(DevConfig.DevConfigMode mode, int trace, int send) {
            this.mode = mode;
            this.trace = trace;
            this.send = send;
        }

        public DevConfig.DevConfigMode getMode() {
            return mode;
        }

        public int getTrace() {
            return trace;
        }

        public int getSend() {
            return send;
        }
    }
}
