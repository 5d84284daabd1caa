/*
 * Serializable bean describing the result of an update check: version strings, description text,
 * download URLs and two flags, one for forcing the update and one for prompting at launch. There
 * is only one constructor, and it takes all eight values, so code that builds an instance,
 * including any JSON mapper, must supply all of them. The accessors read and write the public
 * fields without validation. A fixed serialVersionUID keeps the stream identifier stable while the
 * field set changes.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    /**
     * Fixed at 1L, so the serialized form stays readable after compatible field changes; change it
     * only to deliberately reject older streams.
     */
    public static final long serialVersionUID = 1L;//序列化用

    public String version;
    public String description;
    public String url;
    public String currentVersion;
    public String newVersion;
    public String newVersionUrl;

    public boolean forceUpdate;

    //控制程序启动时进行前台更新
    public boolean forcePromptInLaunch;

    /**
     * Six String parameters come first and are matched only by position. Swapping version,
     * currentVersion and newVersion compiles without error and silently mislabels which version is
     * which.
     */
    public UpdateInfo(String version, String description, String url, String currentVersion, String newVersion, String newVersionUrl, boolean forceUpdate, boolean forcePromptInLaunch) {
        this.version = version;
        this.description = description;
        this.url = url;
        this.currentVersion = currentVersion;
        this.newVersion = newVersion;
        this.newVersionUrl = newVersionUrl;
        this.forceUpdate = forceUpdate;
        this.forcePromptInLaunch = forcePromptInLaunch;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getNewVersionUrl() {
        return newVersionUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isForcePromptInLaunch() {
        return forcePromptInLaunch;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setForcePromptInLaunch(boolean forcePromptInLaunch) {
        this.forcePromptInLaunch = forcePromptInLaunch;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setNewVersionUrl(String newVersionUrl) {
        this.newVersionUrl = newVersionUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "version='" + version + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                ", currentVersion='" + currentVersion + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", newVersionUrl='" + newVersionUrl + '\'' +
                ", forceUpdate=" + forceUpdate +
                ", forcePromptInLaunch=" + forcePromptInLaunch +
                '}';
    }

    /**
     * Exposes the constant through a static method, giving the same value as reading the field
     * directly.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
