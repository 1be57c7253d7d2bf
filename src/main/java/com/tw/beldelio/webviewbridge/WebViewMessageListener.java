package com.tw.beldelio.webviewbridge;

public interface WebViewMessageListener {
    // true when the message is handled
    boolean onMessage(WebViewMessage message);
}
