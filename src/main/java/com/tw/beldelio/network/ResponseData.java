package com.tw.beldelio.network;

/**
 * Holds the result of a version check: the server's code, and the parsed WebUpgradeData on
 * success, otherwise null.
 */
public class ResponseData {
    // 0 on success
    public int code;
    public Object data;
}
