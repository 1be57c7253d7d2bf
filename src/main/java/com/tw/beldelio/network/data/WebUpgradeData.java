package com.tw.beldelio.network.data;

/**
 * Holds the fields of a check response's "data" object, filled by key, for example
 * {"version":1,"versionCode":"1.0.0","isForceUpdate":false}.
 */
public class WebUpgradeData {
    public int version;
    public String versionCode;
    public boolean isForceUpdate;
}
