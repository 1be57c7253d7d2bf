/*
 * Drives the video controller the way the app does. Page messages are posted to the bridge's
 * interface, and streams with recording tracks sit in the activity's registry. After each message
 * the main looper is idled, then the native views are checked under webrtcview_parent. The checks
 * cover their layout params, scale, renderer sinks, volume, visibility, and the messages sent back
 * to the page. Coordinates from the page are given on a document 200 wide.
 */
package com.tw.beldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.webviewbridge.WebMediaStream;
import com.tw.beldelio.webviewbridge.WebViewBridge;
import com.tw.beldelio.webviewbridge.WebViewMessage;
import com.tw.beldelio.webviewbridge.WebViewMessageListener;
import com.tw.beldelio.webviewbridge.WebWebRTCStreamManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The page's part: messages posted to the bridge's JavaScript interface; the WebRTC engine's part: streams in the stream manager.
@RunWith(RobolectricTestRunner.class)
public class VideoViewControllerTest {
    private ActivityController<MainActivity> activityController;
    private WebView webView;
    private WebViewBridge bridge;
    private FrameLayout videoViews;
    private final RecordingVideoTrack[] videoTracks = {new RecordingVideoTrack(), new RecordingVideoTrack()};
    private final RecordingAudioTrack audioTrack = new RecordingAudioTrack();

    @Before
    public void setUp() {
        // Nothing is expected to listen on port 1 of localhost. The version checks therefore fail
        // with code -1 instead of reaching a real server.
        URLS.getInstance().setUpdateServerUrl("http://127.0.0.1:1/");
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = activityController.get();
        webView = activity.findViewById(R.id.webview);
        bridge = (WebViewBridge) shadowOf(webView).getJavascriptInterface("nativeBridge");
        videoViews = activity.findViewById(R.id.webrtcview_parent);
        WebWebRTCStreamManager streams = activity.webWebRTCManager.getWebWebRTCStreamManager();
        // Builds streams "s0" and "s1", each with its own recording video track. Only s0 gets the
        // recording audio track, below.
        for (int i = 0; i < 2; i++) {
            MediaStream mediaStream = new MediaStream();
            mediaStream.videoTracks.add(videoTracks[i]);
            streams.getMediaStreamMap().put("s" + i, new WebMediaStream(mediaStream, false));
        }
        streams.getStreamById("s0").getMediaStream().audioTracks.add(audioTrack);
    }

    @Test
    public void showPlacesScaledViewsRenderingTheirStreamsAndHideDetaches() {
        show("v0", "s0", 10, 20, 100, 50);
        show("v1", "s1", 110.5f, 20, 50, 25);
        assertEquals(2, videoViews.getChildCount());
        // Page coordinates are scaled by the container width over the document width. Example: if
        // the container is 400 px wide, scale is 2, and v0 at left 10 with width 100 gets
        // leftMargin 20 and width 200.
        float scale = videoViews.getWidth() / 200f;
        assertTrue(scale > 0);
        assertPlaced(view(0), 10 * scale, 20 * scale, 100 * scale, 50 * scale);
        assertPlaced(view(1), 110.5f * scale, 20 * scale, 50 * scale, 25 * scale);
        // The first sink on each track is the renderer, whose parent is that tile's root
        // FrameLayout. This shows each tile renders its own stream.
        assertSame(view(0), ((View) videoTracks[0].sinks.get(0)).getParent());
        assertSame(view(1), ((View) videoTracks[1].sinks.get(0)).getParent());
        // Child 1 is the name label. The show helper sends the view id as the name, so the label
        // reads "v0".
        assertEquals("v0", ((TextView) view(0).getChildAt(1)).getText().toString());

        post("hide", "{\"id\":\"v0\"}");
        assertEquals(View.GONE, view(0).getVisibility());
        // Hiding also detaches the renderer, so the track keeps no sink.
        assertTrue(videoTracks[0].sinks.isEmpty());

        show("v0", "s0", 30, 40, 60, 30);
        // Showing v0 again reuses its tile (still two children), makes it visible, places it
        // afresh, and attaches exactly one sink.
        assertEquals(2, videoViews.getChildCount());
        assertEquals(View.VISIBLE, view(0).getVisibility());
        assertPlaced(view(0), 30 * scale, 40 * scale, 60 * scale, 30 * scale);
        assertEquals(1, videoTracks[0].sinks.size());

        // onStop calls the controller's hide, which hides every tile.
        activityController.pause().stop();
        assertEquals(View.GONE, view(0).getVisibility());
        assertEquals(View.GONE, view(1).getVisibility());
    }

    @Test
    public void changeSizePositionAndVolume() {
        show("v0", "s0", 10, 20, 100, 50);
        post("changeSize", "{\"id\":\"v0\",\"width\":80,\"height\":60}");
        post("changePos", "{\"id\":\"v0\",\"x\":5,\"y\":6}");
        post("volume", "{\"id\":\"v0\",\"level\":3}");
        // changeSize and changePos values land in the layout params unscaled, unlike the values
        // from show.
        assertPlaced(view(0), 5, 6, 80, 60);
        assertEquals(3.0, audioTrack.volume, 0);
    }

    @Test
    public void maxsizeScalesUpAndMinsizeRestores() {
        show("v0", "s0", 10, 20, 100, 50);
        show("v1", "s1", 0, 0, 50, 25);
        post("maxsize", "{\"id\":\"v0\"}");
        // maxsize on v0 sets its scale to 1.5. minsize on v1 then leaves v0 maximized, and only
        // minsize on v0 restores scale 1 and translation 0.
        assertEquals(1.5f, view(0).getScaleX(), 0.001f);
        post("minsize", "{\"id\":\"v1\"}");
        assertEquals(1.5f, view(0).getScaleX(), 0.001f);
        post("minsize", "{\"id\":\"v0\"}");
        assertEquals(1f, view(0).getScaleX(), 0.001f);
        assertEquals(0f, view(0).getTranslationX(), 0.001f);
    }

    @Test
    public void unknownStreamOrViewChangesNothingAndOtherAddressesPassOn() {
        final List<String> passedOn = new ArrayList<>();
        // The listener is added after the video controller, so it only sees messages the
        // controller does not consume.
        bridge.addMessageListener(new WebViewMessageListener() {
            @Override
            public boolean onMessage(WebViewMessage message) {
                passedOn.add(message.address);
                return true;
            }
        });
        // Stream "none" is not in the registry, so no view is created. The changeSize and maxsize
        // messages for unknown id v9 then change nothing either.
        show("v0", "none", 0, 0, 50, 25);
        post("changeSize", "{\"id\":\"v9\",\"width\":80,\"height\":60}");
        post("maxsize", "{\"id\":\"v9\"}");
        assertEquals(0, videoViews.getChildCount());
        bridge.postMessage("{\"address\":\"chat\",\"action\":\"show\",\"data\":{}}");
        // Only "chat" comes through. The "vc" messages were consumed earlier in the listener
        // order.
        assertEquals(List.of("chat"), passedOn);
    }

    @Test
    public void doubleTapMaximizesAndTellsThePageThenRestores() {
        show("v0", "s0", 10, 20, 100, 50);
        // A double tap both maximizes the tile and sends a "vc"/"maxsize" message carrying the
        // viewId back to the page.
        doubleTap(view(0));
        assertEquals(1.5f, view(0).getScaleX(), 0.001f);
        JSONObject message = lastMessageToPage();
        assertEquals("vc", message.getString("address"));
        assertEquals("maxsize", message.getString("action"));
        assertEquals("v0", message.getJSONObject("data").getString("viewId"));

        doubleTap(view(0));
        assertEquals(1f, view(0).getScaleX(), 0.001f);
        assertEquals("minsize", lastMessageToPage().getString("action"));
    }

    // on a page 200 wide
    private void show(String id, String stream, float left, float top, int width, int height) {
        // %1$s reuses the id as the name, and the later plain specifiers continue with stream,
        // left, top, w and h. Locale.ROOT keeps %d in ASCII digits, so the JSON stays parseable.
        post("show", String.format(Locale.ROOT, "{\"id\":\"%s\",\"stream\":\"%s\",\"name\":\"%1$s\",\"pos\":{\"left\":%s,\"top\":%s},"
                + "\"size\":{\"w\":%d,\"h\":%d},\"docmentSize\":{\"w\":200,\"h\":100}}", id, stream, left, top, width, height));
    }

    private void post(String action, String data) {
        bridge.postMessage("{\"address\":\"vc\",\"action\":\"" + action + "\",\"data\":" + data + "}");
        // Idling for a second runs main-thread work that the handling posts, including work
        // delayed by up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ViewGroup view(int index) {
        return (ViewGroup) videoViews.getChildAt(index);
    }

    private static void assertPlaced(View view, float left, float top, float width, float height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals((int) left, params.leftMargin);
        assertEquals((int) top, params.topMargin);
        assertEquals((int) width, params.width);
        assertEquals((int) height, params.height);
    }

    private void doubleTap(View view) {
        long time = SystemClock.uptimeMillis();
        // Two down/up pairs are sent 100 ms apart at the same point, which falls inside the
        // double-tap window. The root view's touch listener passes them to its GestureDetector.
        for (long down : new long[] {time, time + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private JSONObject lastMessageToPage() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps only the argument between the first "(" and the last ")" of the
        // onNativeMessage(...) script built by sendMessage2Web.
        return JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /**
     * Records sinks in a list instead of rendering, so tests can check which renderer is attached.
     */
    private static class RecordingVideoTrack extends VideoTrack {
        final List<VideoSink> sinks = new ArrayList<>();

        @Override
        public void addSink(VideoSink sink) {
            sinks.add(sink);
        }

        @Override
        public void removeSink(VideoSink sink) {
            sinks.remove(sink);
        }
    }

    private static class RecordingAudioTrack extends AudioTrack {
        /**
         * The volume starts at -1, which shows whether setVolume was ever called.
         */
        double volume = -1;

        @Override
        public void setVolume(double volume) {
            this.volume = volume;
        }
    }
}
