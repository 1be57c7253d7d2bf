/*
 * Checks for a web bundle update without blocking the caller. A pool thread fetches the update
 * server base plus a path, parses the JSON body as {code, data}, and turns data into a
 * WebUpgradeData. Every failure is folded into one error code. The callback then gets exactly one
 * ResponseData on that same pool thread.
 */
package com.tw.beldelio.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.URLS;
import com.tw.beldelio.network.data.WebUpgradeData;
import com.tw.beldelio.utils.ExcutorPool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUpgradeCheckRequest {
    /**
     * Reported for any exception, whether in connecting, reading or parsing.
     */
    private static final int ERROR_CODE = -1;

    /**
     * The path is appended to the base with no separator, so the base must end with "/", as the
     * URLS default does.
     */
    private final String path;

    public WebUpgradeCheckRequest(String path) {
        this.path = path;
    }

    public void request(final RequestCallback callback) {
        ExcutorPool.submit(new Runnable() {
            @Override
            public void run() {
                ResponseData response = new ResponseData();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(URLS.getInstance().getUpdateServerUrl() + path).openConnection();
                    try (InputStream inputStream = connection.getInputStream()) {
                        JSONObject json = JSON.parseObject(inputStream, JSONObject.class);
                        // If the JSON has no "code" key, fastjson's getIntValue gives 0, which
                        // reads as success.
                        response.code = json.getIntValue("code");
                        response.data = json.getObject("data", WebUpgradeData.class);
                    }
                } catch (Exception e) {
                    // An HTTP error status also ends up here, because getInputStream throws for
                    // it. data stays null in that case.
                    response.code = ERROR_CODE;
                }
                // This call is outside the try, so it runs exactly once whether or not the request
                // succeeded.
                callback.onResponse(response);
            }
        });
    }
}
