/*
 * Holds one update description: target package, version code and name, APK location, checksum,
 * change log and prompt text, plus flags for forced updates, range support and whether an update
 * is needed. It is a plain bean of private fields with public getters and setters and no logic.
 * Being Serializable lets it travel as an Intent extra, and UpdateActivity reads it under the key
 * "updateInfo".
 */
package com.ixbetia.updatehelper.pojo;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    private String package_name;
    /**
     * Kept as a String, unlike the int entries of force_update_versions.
     */
    private String version_code;
    private String version_name;
    private String apk_url;

    private String md5;
    private String change_log;
    private String update_tips;

    /**
     * The getter hands back this same array, not a copy, and the field stays null until set, so
     * readers must check for null.
     */
    private int[] force_update_versions;
    /**
     * When true, UpdateActivity leaves the cancel button off the update prompt and does not make
     * the progress dialog cancelable.
     */
    private boolean is_force_update;
    private boolean is_support_range;

    public boolean is_need_update() {
        return is_need_update;
    }

    public void setIs_need_update(boolean is_need_update) {
        this.is_need_update = is_need_update;
    }

    /**
     * Declared after its accessors; like the other flags it is false until set.
     */
    private boolean is_need_update;

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getVersion_code() {
        return version_code;
    }

    public void setVersion_code(String version_code) {
        this.version_code = version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getApk_url() {
        return apk_url;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }

    public String getChange_log() {
        return change_log;
    }

    public void setChange_log(String change_log) {
        this.change_log = change_log;
    }

    public String getUpdate_tips() {
        return update_tips;
    }

    public void setUpdate_tips(String update_tips) {
        this.update_tips = update_tips;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean is_support_range() {
        return is_support_range;
    }

    public void setIs_support_range(boolean is_support_range) {
        this.is_support_range = is_support_range;
    }

    public int[] getForce_update_versions() {
        return force_update_versions;
    }

    public void setForce_update_versions(int[] force_update_versions) {
        this.force_update_versions = force_update_versions;
    }

    public boolean is_force_update() {
        return is_force_update;
    }

    public void setIs_force_update(boolean is_force_update) {
        this.is_force_update = is_force_update;
    }
}
