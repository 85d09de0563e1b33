/*
 * Plain holder of seven profile values, set together by the constructor and then read or replaced
 * one at a time through getter and setter pairs that do no checking or copying.
 */
package com.obrovio.core.data.html;

public class JSProfile {
    /**
     * The fields are package-private, so classes in this package can read and write them without
     * going through the accessors.
     */
    String costumerName, appsCostumer[], locale, media, parentDOM, currentApp;
    int platform;

    /**
     * Stores the given array by reference, so later changes to the caller's array are visible
     * through getAppsCostumer. Every argument may be null.
     */
    public JSProfile(String costumerName, String[] appsCostumer, String locale, String media, String parentDOM, String currentApp, int platform) {
        this.costumerName = costumerName;
        this.appsCostumer = appsCostumer;
        this.locale = locale;
        this.media = media;
        this.parentDOM = parentDOM;
        this.currentApp = currentApp;
        this.platform = platform;
    }

    public String getCostumerName() {
        return costumerName;
    }

    public void setCostumerName(String costumerName) {
        this.costumerName = costumerName;
    }

    public String[] getAppsCostumer() {
        return appsCostumer;
    }

    public void setAppsCostumer(String[] appsCostumer) {
        this.appsCostumer = appsCostumer;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getParentDOM() {
        return parentDOM;
    }

    public void setParentDOM(String parentDOM) {
        this.parentDOM = parentDOM;
    }

    public String getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(String currentApp) {
        this.currentApp = currentApp;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
