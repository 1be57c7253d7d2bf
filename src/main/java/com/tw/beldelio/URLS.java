/*
 * Holds one process-wide set of mutable locations: the update server base URL, and the folders of
 * the login and conference pages. The folders default to the app's bundled assets. The set lives
 * for the whole process, so a value changed by an upgrade or by a test stays until something sets
 * it back.
 */
package com.tw.beldelio;

public class URLS {
    private static final URLS instance = new URLS();

    private String updateServerUrl = "https://update-server.example/";
    private String loginFilePath = "/android_asset/web/login";
    private String conferenceFilePath = "/android_asset/web/conference";

    public static URLS getInstance() {
        return instance;
    }

    public String getUpdateServerUrl() {
        return updateServerUrl;
    }

    public void setUpdateServerUrl(String updateServerUrl) {
        this.updateServerUrl = updateServerUrl;
    }

    public String getLoginFilePath() {
        return loginFilePath;
    }

    public void updateLoginFilePath(String loginFilePath) {
        this.loginFilePath = loginFilePath;
    }

    public String getConferenceFilePath() {
        return conferenceFilePath;
    }

    public void updateConferenceFilePath(String conferenceFilePath) {
        this.conferenceFilePath = conferenceFilePath;
    }
}
