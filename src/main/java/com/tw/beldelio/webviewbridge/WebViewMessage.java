package com.tw.beldelio.webviewbridge;

import java.util.Map;

/**
 * Holds one bridge message for either direction. fastjson fills and writes the public fields by
 * their JSON keys.
 */
public class WebViewMessage {
    public String address;
    public String action;
    public Map<String, Object> data;
}
