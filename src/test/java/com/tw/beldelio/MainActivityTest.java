/*
 * Starts MainActivity under Robolectric with a mock update server and checks which login page it
 * loads. The first test leaves the version unchanged and also checks that a page message reaches
 * the video views. The second test serves a new bundle and checks that the login page then comes
 * from the unzipped folder.
 */
package com.tw.beldelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tw.beldelio.controller.UpgradeWebViewControllerTest;
import com.tw.beldelio.webviewbridge.WebMediaStream;
import com.tw.beldelio.webviewbridge.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLoginPageAndPassesPageMessagesToVideoViews() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            String sameVersion = "{\"code\":0,\"data\":{\"version\":1,\"versionCode\":\"1.0.0\",\"isForceUpdate\":false}}";
            // The same answer is queued twice because onCreate starts two upgrade controllers, one
            // for login and one for conference.
            server.enqueue(new MockResponse().setBody(sameVersion));
            server.enqueue(new MockResponse().setBody(sameVersion));
            URLS.getInstance().setUpdateServerUrl(server.url("/").toString());

            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            WebView webView = activity.findViewById(R.id.webview);
            // Getting the asset path means the login path in URLS was not changed by an upgrade.
            assertEquals("file:///android_asset/web/login/index.html", loadedUrl(webView));

            // The stream must be in the registry before the show message arrives. A show that
            // names an unknown stream creates no view.
            activity.webWebRTCManager.getWebWebRTCStreamManager().getMediaStreamMap().put("s1", new WebMediaStream(new MediaStream(), false));
            WebViewBridge bridge = (WebViewBridge) shadowOf(webView).getJavascriptInterface("nativeBridge");
            bridge.postMessage("{\"address\":\"vc\",\"action\":\"show\",\"data\":{\"id\":\"v1\",\"stream\":\"s1\","
                    + "\"pos\":{\"left\":0,\"top\":0},\"size\":{\"w\":100,\"h\":50},\"docmentSize\":{\"w\":1000,\"h\":500}}}");
            FrameLayout videoViews = activity.findViewById(R.id.webrtcview_parent);
            // A single child proves the "vc" show message reached the video controller through the
            // bridge that MainActivity registered.
            assertEquals(1, videoViews.getChildCount());
        }
    }

    @Test
    public void forcedUpgradeLoadsTheNewLoginPageOnceUnzipped() throws Exception {
        final byte[] zip = UpgradeWebViewControllerTest.bundleZip("login-1.0.2");
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if (request.getPath().endsWith("login/version")) {
                        return new MockResponse().setBody("{\"code\":0,\"data\":{\"version\":3,\"versionCode\":\"1.0.2\",\"isForceUpdate\":false}}");
                    }
                    // Only the zip named after versionCode 1.0.2 is served. Every other path gets
                    // 404.
                    return request.getPath().endsWith("login-1.0.2.zip") ? new MockResponse().setBody(new Buffer().write(zip)) : new MockResponse().setResponseCode(404);
                }
            });
            URLS.getInstance().setUpdateServerUrl(server.url("/").toString());

            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            String pages = activity.getFilesDir().getAbsolutePath() + "/login/login-1.0.2";
            // loadLoginPage builds its URL from URLS, so this URL shows the upgrade has pointed
            // the login path at filesDir/login/login-1.0.2.
            assertEquals("file://" + pages + "/index.html", loadedUrl((WebView) activity.findViewById(R.id.webview)));
        } finally {
            // URLS is a process-wide singleton, so the asset path is put back for later tests in
            // the same process.
            URLS.getInstance().updateLoginFilePath("/android_asset/web/login");
        }
    }

    private static String loadedUrl(WebView webView) throws InterruptedException {
        // The page loads after a pool thread answers and a runOnUiThread post runs. The loop idles
        // the main looper every 10 ms, for up to 500 rounds (about 5 seconds). It returns null if
        // no URL was loaded by then.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }
}
