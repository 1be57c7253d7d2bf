package com.tw.beldelio.webviewbridge;

/**
 * Owns the one stream registry created with it. MainActivity passes this same instance to the
 * video controller.
 */
public class WebWebRTCManager {
    private final WebWebRTCStreamManager webWebRTCStreamManager = new WebWebRTCStreamManager();

    public WebWebRTCStreamManager getWebWebRTCStreamManager() {
        return webWebRTCStreamManager;
    }
}
