/*
 * Describes a sync package that Gson builds from JSON, with each field bound to the key in its
 * SerializedName. It holds platform and client blocks of the same PkgResource shape, one language
 * block, and arrays of applications, layouts and entities. The class only holds references: the
 * constructor and setters store the given objects and arrays, and the getters hand back the same
 * arrays, so changes a caller makes show up here. A key missing from the JSON leaves its field
 * null.
 */
package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

public class Package {
    @SerializedName("PlatformResources")
    private PkgResource platformResources;

    @SerializedName("LanguageResources")
    private PkgLanguageResource languageResources;

    @SerializedName("ClientResources")
    private PkgResource clientResources;

    @SerializedName("Applications")
    private PkgApplication[] applications;

    @SerializedName("Layouts")
    private PkgLayout[] layouts;

    @SerializedName("Entities")
    private PkgEntity[] entities;

    /**
     * Arguments go in the order platform, language, client, then the three arrays. The two
     * PkgResource parameters share a type, so swapping them compiles and silently mixes up the
     * platform and client blocks.
     */
    public Package(PkgResource pkgResource, PkgLanguageResource languageResources, PkgResource clientResources, PkgApplication[] applications, PkgLayout[] layouts, PkgEntity[] entities) {
        this.platformResources = pkgResource;
        this.languageResources = languageResources;
        this.clientResources = clientResources;
        this.applications = applications;
        this.layouts = layouts;
        this.entities = entities;
    }

    public PkgResource getPlatformResources() {
        return this.platformResources;
    }

    public void setPlatformResources(PkgResource platformResources) {
        this.platformResources = platformResources;
    }

    public PkgLanguageResource getLanguageResources() {
        return this.languageResources;
    }

    public void setLanguageResources(PkgLanguageResource languageResources) {
        this.languageResources = languageResources;
    }

    public PkgResource getClientResources() {
        return this.clientResources;
    }

    public void setClientResources(PkgResource clientResources) {
        this.clientResources = clientResources;
    }

    public PkgApplication[] getApplications() {
        return this.applications;
    }

    public void setApplications(PkgApplication[] applications) {
        this.applications = applications;
    }

    public PkgLayout[] getLayouts() {
        return this.layouts;
    }

    public void setLayouts(PkgLayout[] layouts) {
        this.layouts = layouts;
    }

    public PkgEntity[] getEntities() {
        return this.entities;
    }

    public void setEntities(PkgEntity[] entities) {
        this.entities = entities;
    }
}
