/*
 * Sets up the only screen: a WebView with JavaScript on, a bridge to the page, a stream registry,
 * and a video view controller that listens for page messages. It then starts one upgrade
 * controller for the login bundle and one for the conference bundle. Only the login controller
 * reports back, through the WebUpgradeCallback methods. Each of those methods either loads the
 * login page or waits for a later one, and loadLoginPage loads it at most once per activity.
 * onStop hides the native video views.
 */
package com.tw.beldelio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.tw.beldelio.controller.UpgradeWebViewController;
import com.tw.beldelio.controller.VideoViewController;
import com.tw.beldelio.controller.WebUpgradeCallback;
import com.tw.beldelio.webviewbridge.WebViewBridge;
import com.tw.beldelio.webviewbridge.WebWebRTCManager;

public class MainActivity extends Activity implements WebUpgradeCallback {

    private WebView webView;
    // the WebRTC engine puts the page's streams into its stream manager
    WebWebRTCManager webWebRTCManager;
    private VideoViewController videoViewController;
    private boolean isLoginPageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        // The page needs JavaScript both to call the nativeBridge interface and to run the
        // onNativeMessage function that the bridge calls.
        webView.getSettings().setJavaScriptEnabled(true);

        WebViewBridge webViewBridge = new WebViewBridge(webView);
        webWebRTCManager = new WebWebRTCManager();
        videoViewController = new VideoViewController(this, webWebRTCManager, webViewBridge);
        // The video controller is the first listener, so it sees each page message before any
        // listener added later, and it can stop the message from reaching them.
        webViewBridge.addMessageListener(videoViewController);

        UpgradeWebViewController loginUpgradeController = new UpgradeWebViewController("login");
        // Only the login controller has this activity as its callback, so the conference result
        // never decides when the page loads.
        loginUpgradeController.setWebUpgradeCallback(this);
        loginUpgradeController.init(this);
        new UpgradeWebViewController("conference").init(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoViewController.hide();
    }

    @Override
    public void onNeedToUpgrade(boolean isForceUpdate) {
        // a forced upgrade is loaded once it settles; otherwise the new version is used from the next start
        if (!isForceUpdate) {
            // A forced upgrade loads nothing here; onUpgradeSuccess or onUpgradeFailed loads the
            // page later.
            loadLoginPage();
        }
    }

    @Override
    public void onNoNeedToUpgrade() {
        loadLoginPage();
    }

    @Override
    public void onUpgradeSuccess() {
        loadLoginPage();
    }

    @Override
    public void onUpgradeFailed() {
        loadLoginPage();
    }

    // once per start, from the folder URLS names now
    private void loadLoginPage() {
        final String url = "file://" + URLS.getInstance().getLoginFilePath() + "/index.html";
        // Callbacks can arrive on pool threads. runOnUiThread moves both the WebView call and the
        // flag onto the UI thread, so two callbacks cannot both load the page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A later callback, such as onUpgradeSuccess after a load caused by a non-forced
                // upgrade, stops here and keeps the page already shown.
                if (isLoginPageLoaded) {
                    return;
                }
                isLoginPageLoaded = true;
                webView.loadUrl(url);
            }
        });
    }
}
