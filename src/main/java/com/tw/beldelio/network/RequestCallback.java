package com.tw.beldelio.network;

/**
 * Receives the single result of a WebUpgradeCheckRequest, on the pool thread that ran the request.
 */
public interface RequestCallback {
    void onResponse(ResponseData response);
}
