/*
 * Checks the web-page upgrade flow against a local mock HTTP server that plays the update server.
 * Each test queues server responses in the order the controller will request them, then starts
 * controllers through one helper. That helper records every callback as a short string in a shared
 * queue. The test then reads those strings back in order, waiting for each. It also checks
 * requested paths, the files written under the app's files directory, and the page paths stored in
 * the URLS singleton.
 */
package com.tw.beldelio.controller;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.URLS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeWebViewControllerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit makes a new instance for each test, so this queue and the server start empty every
     * time. Within one test, events from several controllers land here in arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Points the singleton at this test's server before any controller starts, so the
        // controller's requests are answered by the queued responses.
        URLS.getInstance().setUpdateServerUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void newerVersionIsDownloadedUnzippedAndUsedFromThenOn() throws Exception {
        server.enqueue(versionResponse(2));
        server.enqueue(new MockResponse().setBody(new Buffer().write(bundleZip("conference-1.0.1"))));
        UpgradeWebViewController controller = start("conference");
        // Server version 2 with isForceUpdate false is expected to produce need:false.
        assertEquals("need:false", nextEvent());
        assertEquals("success", nextEvent());
        assertEquals("/webupgrade/conference/version", server.takeRequest().getPath());
        // The zip request is expected under a path that starts with two slashes, followed by the
        // versionCode from the version response.
        assertEquals("//webupgrade/conference/conference-1.0.1.zip", server.takeRequest().getPath());

        File pages = new File(context.getFilesDir(), "conference/conference-1.0.1");
        assertEquals("<h1>1.0.1</h1>", new String(Files.readAllBytes(new File(pages, "index.html").toPath()), "utf8"));
        JSONObject version = JSON.parseObject(new String(Files.readAllBytes(new File(context.getFilesDir(), "conference/version").toPath()), "utf8"));
        assertEquals("2", version.getString("version"));
        assertEquals("1.0.1", version.getString("versionCode"));
        assertEquals(pages.getAbsolutePath(), URLS.getInstance().getConferenceFilePath());
        assertEquals("1.0.1", controller.getVersion());

        // Only a version response is queued: the same version 2 must now count as current, so no
        // zip request is made.
        server.enqueue(versionResponse(2));
        UpgradeWebViewController next = start("conference");
        assertEquals("none", nextEvent());
        assertEquals("1.0.1", next.getVersion());
    }

    @Test
    public void twoVersionsAheadIsForcedAndMissingZipFails() throws Exception {
        // versionResponse(3) still sends isForceUpdate false, yet need:true is expected; the 404
        // on the zip then gives failed.
        server.enqueue(versionResponse(3));
        server.enqueue(new MockResponse().setResponseCode(404));
        start("login");
        assertEquals("need:true", nextEvent());
        assertEquals("failed", nextEvent());
    }

    @Test
    public void sameVersionOrServerErrorNeedsNoUpgrade() throws Exception {
        server.enqueue(versionResponse(1));
        // The second controller's version request gets this 500, which must also end in none.
        server.enqueue(new MockResponse().setResponseCode(500));
        start("login");
        assertEquals("none", nextEvent());
        start("login");
        assertEquals("none", nextEvent());
    }

    @Test
    public void emptyStoredVersionFileFallsBackToTheBundledPages() throws Exception {
        File versionFile = new File(context.getFilesDir(), "login/version");
        versionFile.getParentFile().mkdirs();
        // Leaves a zero-length version file, which must not stop the login page path from being
        // set to the bundled assets.
        versionFile.createNewFile();
        server.enqueue(versionResponse(1));
        start("login");
        assertEquals("none", nextEvent());
        assertEquals("/android_asset/web/login", URLS.getInstance().getLoginFilePath());
    }

    private UpgradeWebViewController start(String tag) {
        UpgradeWebViewController controller = new UpgradeWebViewController(tag);
        controller.setWebUpgradeCallback(new WebUpgradeCallback() {
            @Override
            public void onNeedToUpgrade(boolean isForceUpdate) {
                events.add("need:" + isForceUpdate);
            }

            @Override
            public void onNoNeedToUpgrade() {
                events.add("none");
            }

            @Override
            public void onUpgradeSuccess() {
                events.add("success");
            }

            @Override
            public void onUpgradeFailed() {
                events.add("failed");
            }
        });
        controller.init(context);
        return controller;
    }

    private String nextEvent() throws InterruptedException {
        // Returns null if nothing arrives within 10 seconds, so a missing callback fails the
        // assertEquals instead of hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private static MockResponse versionResponse(int version) {
        // For example, version 2 gives versionCode "1.0.1", the folder suffix the first test
        // expects.
        return new MockResponse().setBody("{\"code\":0,\"data\":{\"version\":" + version
                + ",\"versionCode\":\"1.0." + (version - 1) + "\",\"isForceUpdate\":false}}");
    }

    // a bundle zip as the update server serves it: one folder <tag>-<versionCode>/ with the pages
    public static byte[] bundleZip(String folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(folder + "/"));
            zip.putNextEntry(new ZipEntry(folder + "/index.html"));
            // The text after the first '-' becomes the page body: "conference-1.0.1" gives
            // "<h1>1.0.1</h1>".
            zip.write(("<h1>" + folder.substring(folder.indexOf('-') + 1) + "</h1>").getBytes("utf8"));
        }
        return bytes.toByteArray();
    }
}
