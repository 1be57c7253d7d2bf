/*
 * Connects page JavaScript and native code in both directions. Incoming JSON strings are parsed
 * and offered to the listeners in the order they were added. Outgoing messages become calls to the
 * page's function, run on the WebView's thread.
 */
package com.tw.beldelio.webviewbridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page posts messages as JSON {"address","action","data"} to nativeBridge.postMessage(json);
 * native messages reach the page's function onNativeMessage(message).
 */
public class WebViewBridge {
    private static final String INTERFACE_NAME = "nativeBridge";
    private static final String WEB_FUNCTION = "onNativeMessage";

    private final WebView webView;
    /**
     * postMessage runs on the WebView's JavaScript bridge thread, not the UI thread. A
     * copy-on-write list lets listeners be added while a message is being handed out.
     */
    private final List<WebViewMessageListener> listeners = new CopyOnWriteArrayList<>();

    public WebViewBridge(WebView webView) {
        this.webView = webView;
        // Each instance registers itself as soon as it is built. The page sees the interface after
        // its next load.
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void addMessageListener(WebViewMessageListener listener) {
        listeners.add(listener);
    }

    @JavascriptInterface
    public void postMessage(String json) {
        WebViewMessage message = JSON.parseObject(json, WebViewMessage.class);
        // The first listener that returns true consumes the message, and later listeners never see
        // it. Example: the video controller consumes "vc" messages, while other addresses go on to
        // later listeners.
        for (WebViewMessageListener listener : listeners) {
            if (listener.onMessage(message)) {
                return;
            }
        }
    }

    public void sendMessage2Web(WebViewMessage message) {
        // The message's JSON becomes the literal argument of the call, for example
        // onNativeMessage({"action":"maxsize",...}).
        final String script = WEB_FUNCTION + "(" + JSON.toJSONString(message) + ")";
        // evaluateJavascript must run on the WebView's thread, and callers may be on other
        // threads. The null callback means the result is ignored.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
