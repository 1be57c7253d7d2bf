/*
 * Keeps a web bundle named by a tag up to date. init finds the installed version from a version
 * file under the app's files directory, or from the bundled asset when no valid upgrade is on
 * disk, then asks the update server for the latest version. When the server has a higher version,
 * the listener is told whether the upgrade is forced, and a zip is downloaded on a pool thread,
 * unzipped under the same root and recorded in the version file. The tag login or any other tag
 * decides which URLS file path points at the upgraded folder. currentVersionData is shared by the
 * check, the download listener and the version file writer.
 */
package com.tw.beldelio.controller;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.URLS;
import com.tw.beldelio.network.RequestCallback;
import com.tw.beldelio.network.ResponseData;
import com.tw.beldelio.network.WebUpgradeCheckRequest;
import com.tw.beldelio.network.data.WebUpgradeData;
import com.tw.beldelio.utils.ExcutorPool;
import com.tw.beldelio.utils.FileDownLoader;
import com.tw.beldelio.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UpgradeWebViewController {
    private static final String TAG = "WebUpgradeController";


    /**
     * Holds only the leaf name until init rewrites it to a path under the tag's root folder.
     */
    private String VERSION_FILEPATH = "/version";
    /**
     * Starts as "/" plus the tag, and init prefixes the files directory, so tag login gives
     * <filesDir>/login. init must run only once, because each call prefixes both paths again.
     */
    private String UPDATE_ROOT_PATH = "";
    private String upgradeWebViewTag = "";

    private WebUpgradeCheckRequest webUpgradeCheckRequest;
    private WebUpgradeData currentVersionData;
    /**
     * Version code of the upgraded bundle in use; it stays empty while the bundled asset version
     * is in effect.
     */
    private String upgradedVersion = "";

    public UpgradeWebViewController(String upgradeToVersionTag) {
        this.upgradeWebViewTag = upgradeToVersionTag;
        UPDATE_ROOT_PATH = "/" + upgradeWebViewTag;
    }

    public void init(Context context) {
        UPDATE_ROOT_PATH = context.getFilesDir().getAbsolutePath() + UPDATE_ROOT_PATH;
        VERSION_FILEPATH = UPDATE_ROOT_PATH + "/" + VERSION_FILEPATH;
        // A recorded upgrade counts only when its version file parses and its tag-versionCode
        // folder exists; otherwise the bundled asset's version file is the baseline.
        if(!loadUpdatedFilesVersion()) {
            loadOriginVersion(context);
        } else {
            upgradedVersion = currentVersionData.versionCode;
            if(upgradeWebViewTag.equals("login")) {
                // Points the login page at the unzipped folder, e.g. <root>/login-v2 for version
                // code v2; every tag other than login is treated as the conference page.
                URLS.getInstance().updateLoginFilePath(UPDATE_ROOT_PATH + "/" + upgradeWebViewTag + "-" + upgradedVersion);
            } else {
                URLS.getInstance().updateConferenceFilePath(UPDATE_ROOT_PATH + "/" + upgradeWebViewTag + "-" + upgradedVersion);
            }
        }

        // webUpgradeCallback is read when the response is handled, not when init runs.
        webUpgradeCheckRequest = new WebUpgradeCheckRequest("webupgrade/" + upgradeWebViewTag + "/version");
        webUpgradeCheckRequest.request(new RequestCallback() {
            @Override
            public void onResponse(ResponseData response) {
                // A failed check or empty data is reported the same way as being up to date.
                if(response.code != 0 || response.data == null) {
                    if(webUpgradeCallback != null) {
                        webUpgradeCallback.onNoNeedToUpgrade();
                    }
                    return;
                }

                WebUpgradeData webUpgradeData = (WebUpgradeData) response.data;
                // A missing baseline counts as version 0. E.g. local 3 and server 5 give 2, which
                // forces the upgrade even if the server's flag is off; local 4 and server 5 give 1
                // and keep the server's flag; zero or less means no upgrade.
                int result = webUpgradeData.version - (currentVersionData == null ? 0 : currentVersionData.version);
                if(result > 0) {
                    // 需要升级到最新版本
                    boolean isForceUpdate = webUpgradeData.isForceUpdate;
                    if(result > 1) {
                        // 跨版本升级
                        isForceUpdate = true;
                    }
                    // The new version is stored before downloading because the download listener
                    // takes versionCode from currentVersionData when it records the upgrade.
                    if(currentVersionData == null) {
                        currentVersionData = webUpgradeData;
                    } else {
                        currentVersionData.version = webUpgradeData.version;
                        currentVersionData.versionCode = webUpgradeData.versionCode;
                    }
                    if (webUpgradeCallback != null) {
                        webUpgradeCallback.onNeedToUpgrade(isForceUpdate);
                    }

                    // 开始后台下载
                    downLoadNewVersion(webUpgradeData.versionCode);
                } else {
                    if(webUpgradeCallback != null) {
                        webUpgradeCallback.onNoNeedToUpgrade();
                    }
                }
            }
        });
    }

    private WebUpgradeCallback webUpgradeCallback;
    public void setWebUpgradeCallback(WebUpgradeCallback callback) {
        this.webUpgradeCallback = callback;
    }

    /**
     * Downloads <update server>/webupgrade/<tag>/<tag>-<versionCode>.zip into the root folder on a
     * pool thread; the result arrives in OnWebDownLoadListener.
     */
    private void downLoadNewVersion(final String versionCode) {
        ExcutorPool.submit(new Runnable() {
            @Override
            public void run() {
                FileDownLoader downLoader = new FileDownLoader();
                downLoader.download(URLS.getInstance().getUpdateServerUrl() + "/webupgrade/" + upgradeWebViewTag + "/" + upgradeWebViewTag + "-" + versionCode + ".zip",
                        UPDATE_ROOT_PATH,
                        upgradeWebViewTag + "-" + versionCode + ".zip",
                        new OnWebDownLoadListener());
            }
        });
    }

    private class OnWebDownLoadListener implements FileDownLoader.OnDownloadListener {

        @Override
        public void onDownloadSuccess(File zipFile) {
            try {
                // Unpacks into the root, where the next init looks for a <tag>-<versionCode>
                // folder; the archive is deleted after extraction.
                ZipUtils.UnZipFolder(zipFile.getAbsolutePath(), UPDATE_ROOT_PATH);
                zipFile.delete();

                // 更新版本信息
                upgradedVersion = currentVersionData.versionCode;
                // The URL switch and success callback happen only after the version file is
                // written; a write failure reaches onUpgradeFailed through the catch.
                if(!saveUpdatedFilesVersion()) {
                    throw new IOException("version file not written");
                }
                if(upgradeWebViewTag.equals("login")) {
                    URLS.getInstance().updateLoginFilePath(UPDATE_ROOT_PATH + "/" + upgradeWebViewTag + "-" + upgradedVersion);
                } else {
                    URLS.getInstance().updateConferenceFilePath(UPDATE_ROOT_PATH + "/" + upgradeWebViewTag + "-" + upgradedVersion);
                }
                if(webUpgradeCallback != null) {
                    webUpgradeCallback.onUpgradeSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(webUpgradeCallback != null) {
                    webUpgradeCallback.onUpgradeFailed();
                }
            }
        }

        @Override
        public void onDownloadFailed(Exception exception) {
            if(webUpgradeCallback != null) {
                webUpgradeCallback.onUpgradeFailed();
            }
        }

        @Override
        public void onDownloading(int progress) {

        }
    }

    /**
     * Writes both fields as JSON strings, e.g. {"version":"5","versionCode":"v2"};
     * loadUpdatedFilesVersion parses version back with Integer.parseInt. Returns false when an I/O
     * exception occurs.
     */
    private boolean saveUpdatedFilesVersion() {
        File file = new File(VERSION_FILEPATH);
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            Map<String, String> data = new HashMap<>();
            data.put("version", "" + currentVersionData.version);
            data.put("versionCode", "" + currentVersionData.versionCode);
            try {
                fileOutputStream.write(JSON.toJSONString(data).getBytes());
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Missing file, read errors and parse errors, including a non-numeric version, give false.
     * currentVersionData is set even when the folder check then fails, and init replaces it
     * through loadOriginVersion.
     */
    private boolean loadUpdatedFilesVersion() {
        File file = new File(VERSION_FILEPATH);
        if(!file.exists()) {
            return false;
        }
        String path = file.getParent();
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();
            JSONObject json = JSON.parseObject(new String(buffer, "utf8"));
            currentVersionData = new WebUpgradeData();
            currentVersionData.version = Integer.parseInt(json.getString("version"));
            currentVersionData.versionCode = json.getString("versionCode");
            File versionFolder = new File(path + "/" +  upgradeWebViewTag + "-" + currentVersionData.versionCode);
            if(versionFolder.exists() && versionFolder.isDirectory()) {
                return true;
            }
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the version shipped in assets at web/<tag>/version and leaves URLS paths unchanged; an
     * I/O error leaves no baseline, which the server check treats as version 0.
     */
    private void loadOriginVersion(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("web/" + upgradeWebViewTag + "/version");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            JSONObject json = JSON.parseObject(new String(buffer, "utf8"));
            currentVersionData = new WebUpgradeData();
            currentVersionData.version = Integer.parseInt(json.getString("version"));
            currentVersionData.versionCode = json.getString("versionCode");
        } catch (IOException e) {
            e.printStackTrace();
            currentVersionData = null;
        }
    }

    public String getVersion() {
        return upgradedVersion;
    }
}
