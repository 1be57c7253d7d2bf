/*
 * Places native WebRTC video views over a web page as the page asks. onMessage handles "vc"
 * messages from the WebView bridge, converts page coordinates to pixels by the ratio of the parent
 * layout width to the document width, and keeps one SimpleWebRTCViewController per view id in
 * webrtcViewMap. View changes are posted to the UI thread. A double tap or a maxsize/minsize
 * message scales a view by 1.5 and moves it into one of five screen slots tracked in
 * isPosTranslated, or brings it back. A double tap also tells the page which way the view went.
 */
package com.tw.beldelio.controller;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tw.beldelio.R;
import com.tw.beldelio.view.SimpleWebRTCViewController;
import com.tw.beldelio.webviewbridge.WebMediaStream;
import com.tw.beldelio.webviewbridge.WebViewBridge;
import com.tw.beldelio.webviewbridge.WebViewMessage;
import com.tw.beldelio.webviewbridge.WebViewMessageListener;
import com.tw.beldelio.webviewbridge.WebWebRTCManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class VideoViewController implements WebViewMessageListener, SimpleWebRTCViewController.OnWebRTCViewClickListener {
    private static final String TAG = "VideoViewController";

    private Activity activity;
    private WebWebRTCManager webWebRTCManager;
    /**
     * Maps view id to controller. Entries are added on the first show and nothing in this class
     * removes them, so hide and later show reuse the same view.
     */
    private Map<String, SimpleWebRTCViewController> webrtcViewMap = new HashMap<>();
    private WebViewBridge webViewBridge;

    private FrameLayout webRTCViewParent;
    private float documentWidth;

    /**
     * Scale factor of a maximised view; it is also the spacing unit between the five slots.
     */
    private final static float TOSCALE_VALUE = 1.5f;

    /**
     * One flag per maximise slot. The constructor fills it with false because Boolean elements
     * start null and would fail to unbox in getTranslateIndex.
     */
    private Boolean[] isPosTranslated = new Boolean[5];


    public VideoViewController(Activity activity, WebWebRTCManager webWebRTCManager, WebViewBridge webViewBridge) {
        this.activity = activity;
        this.webWebRTCManager = webWebRTCManager;
        this.webViewBridge = webViewBridge;
        // Every video view is added to this container, and its width sets the page-to-pixel scale.
        webRTCViewParent = this.activity.findViewById(R.id.webrtcview_parent);
        for(int i = 0; i < 5; i++) {
            isPosTranslated[i] = false;
        }
    }

    public void hide() {
        for(Map.Entry<String, SimpleWebRTCViewController> entry : webrtcViewMap.entrySet()) {
            entry.getValue().hide();
        }
    }

    @Override
    public boolean onMessage(WebViewMessage message) {
        // Any vc message is consumed (returns true), even for an unknown action or a missing id;
        // other addresses return false so other listeners can take them.
        if(message.address.equals("vc")) {
            if(message.action.equals("show")) {
                final Map<String, Object> data = message.data;
                String streamId = (String) data.get("stream");
                // show needs a view id and a stream id known to the stream manager; otherwise the
                // message is dropped.
                if(streamId == null) {
                    return true;
                }
                final WebMediaStream webMediaStream = webWebRTCManager.getWebWebRTCStreamManager().getStreamById(streamId);
                if(webMediaStream == null) {
                    return true;
                }
                final String viewId = (String) data.get("id");
                if(viewId == null) {
                    return true;
                }
                // pos, size and docmentSize (the key as the page sends it) must be present with
                // numeric values; BigDecimal parses their string forms.
                Map<String, Object> pos = (Map<String, Object>) data.get("pos");
                Map<String, Object> size = (Map<String, Object>) data.get("size");
                Map<String, Object> documentSize = (Map<String, Object>) data.get("docmentSize");
                final BigDecimal left = new BigDecimal(pos.get("left").toString());
                final BigDecimal top = new BigDecimal(pos.get("top").toString());
                final BigDecimal width = new BigDecimal(size.get("w").toString());
                final BigDecimal height = new BigDecimal(size.get("h").toString());
                final BigDecimal documentWidth = new BigDecimal(documentSize.get("w").toString());
                final BigDecimal documentHeight = new BigDecimal(documentSize.get("h").toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController rtcViewController = null;
                        // The first show for an id creates the view with index equal to the
                        // current map size, so indices run 0, 1, 2 in creation order.
                        if(!webrtcViewMap.containsKey(viewId)) {
                            rtcViewController = createWebRTCView(viewId, webrtcViewMap.size(), left, top, width, height, documentWidth, documentHeight);
                            webRTCViewParent.addView(rtcViewController.getRootView(), rtcViewController.getTargetParams());
                            webrtcViewMap.put(viewId, rtcViewController);
                        } else {
                            rtcViewController = webrtcViewMap.get(viewId);
                            // Page units become pixels by the width ratio alone, so height uses
                            // the same factor and the aspect ratio holds. E.g. a 1080 px parent
                            // and a 360-unit document give 3, so left 20 and width 100 become 60
                            // and 300 px; the int casts drop fractions.
                            float scale = webRTCViewParent.getWidth() * 1.0f / documentWidth.floatValue();
                            float currentLeft = left.floatValue() * scale;
                            float currentTop = top.floatValue() * scale;
                            float currentWidth = width.floatValue() * scale;
                            float currentHeight = height.floatValue() * scale;
                            rtcViewController.changePosition((int) currentLeft, (int) currentTop);
                            rtcViewController.changeSize((int) currentWidth, (int) currentHeight);
                            rtcViewController.updateViewId(viewId);
                            rtcViewController.show();
                        }
                        // Video info and stream are applied on every show, new or reused; a stream
                        // whose media stream is still null leaves the view without video.
                        rtcViewController.updateVideoInfo(data);
                        if(webMediaStream.getMediaStream() != null) {
                            rtcViewController.setMediaStream(webMediaStream.getMediaStream());
                        } else {
                            Log.d(TAG, "media stream is null:::::::::::::::::");
                        }
                    }
                });
            } else if(message.action.equals("hide")) {
                final String viewId = (String) message.data.get("id");
                if(viewId == null) {
                    return true;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController rtcViewController = webrtcViewMap.get(viewId);
                        if(rtcViewController == null) {
                            return;
                        }
                        // The view stays in the map with its stream detached, so the next show for
                        // this id repositions it and attaches the stream again.
                        rtcViewController.hide();
                        rtcViewController.setMediaStream(null);
                    }
                });
            } else if(message.action.equals("changeSize")) {
                Map<String, Object> data = message.data;
                final String viewId = (String) data.get("id");
                if(viewId == null) {
                    return true;
                }
                // Values must be Integer and are used as pixels directly, without the document
                // scaling that show applies; changePos below works the same way.
                final int width = (int) data.get("width");
                final int height = (int) data.get("height");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController rtcViewController = webrtcViewMap.get(viewId);
                        if(rtcViewController == null) {
                            return;
                        }
                        rtcViewController.changeSize(width, height);
                    }
                });
            } else if(message.action.equals("changePos")) {
                Map<String, Object> data = message.data;
                final String viewId = (String) data.get("id");
                if(viewId == null) {
                    return true;
                }
                final int x = (int) data.get("x");
                final int y = (int) data.get("y");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController rtcViewController = webrtcViewMap.get(viewId);
                        if(rtcViewController == null) {
                            return;
                        }
                        rtcViewController.changePosition(x, y);
                    }
                });
            } else if(message.action.equals("volume")) {
                Map<String, Object> data = message.data;
                String viewId = (String) data.get("id");
                if(viewId == null) {
                    return true;
                }
                // Volume is applied on the calling thread, unlike the view updates above; an
                // unknown id is ignored.
                int level = (int) data.get("level");
                SimpleWebRTCViewController rtcViewController = webrtcViewMap.get(viewId);
                if(rtcViewController != null) {
                    rtcViewController.changeVolume(level);
                }
            } else if(message.action.equals("maxsize")) {
                String viewId = (String) message.data.get("id");
                SimpleWebRTCViewController rtcViewController = webrtcViewMap.get(viewId);
                if(rtcViewController == null) {
                    return true;
                }
                // maxsize is ignored for an unknown id or an already scaled view, and minsize
                // below for an unscaled one, so repeated messages do not stack animations.
                if(rtcViewController.getIsScaled()) {
                    return true;
                }
                playScaleToMaxAnimation(rtcViewController);
            } else if(message.action.equals("minsize")) {
                String viewId = (String) message.data.get("id");
                SimpleWebRTCViewController rtcViewController = webrtcViewMap.get(viewId);
                if(rtcViewController == null) {
                    return true;
                }
                if(rtcViewController.getIsScaled() == false) {
                    return true;
                }
                playScaleToOriginAnimation(rtcViewController);
            }

            return true;
        }
        return false;
    }

    /**
     * Records the document width, converts page coordinates as the reuse path of show does, and
     * sets position and size before initOriginalLayoutParam is called. Registering this class as
     * click listener is what routes double taps to onDoubleClick.
     */
    private SimpleWebRTCViewController createWebRTCView(String viewId, int index, BigDecimal left, BigDecimal top, BigDecimal width, BigDecimal height, BigDecimal documentWidth, BigDecimal documentHeight) {

        this.documentWidth = documentWidth.floatValue();
        SimpleWebRTCViewController rtcViewController = new SimpleWebRTCViewController(activity, index, viewId);

        rtcViewController.setOnWebRTCViewClickListener(this);

        // E.g. a 1080 px parent and document width 360 give scale 3, so top 40 becomes 120 px.
        float scale = webRTCViewParent.getWidth() * 1.0f / this.documentWidth * 1.0f;
        float currentLeft = left.floatValue() * scale;
        float currentTop = top.floatValue() * scale;
        float currentWidth = width.floatValue() * scale;
        float currentHeight = height.floatValue() * scale;
        rtcViewController.setPosition(currentLeft, currentTop);
        rtcViewController.setSize((int) currentWidth, (int) currentHeight);
        rtcViewController.initOriginalLayoutParam();

        webrtcViewMap.put(viewId, rtcViewController);

        return rtcViewController;
    }

    /**
     * Local volume level, kept between 0 and 10 by the buttons in testVolume.
     */
    private int volume = 10;
    /**
     * Wires buttons: take-photo asks the stream manager for a 1280x720 photo under the DCIM path,
     * and the volume buttons step the level by one and apply it to every local stream that has a
     * media stream.
     */
    private void testVolume() {
        activity.findViewById(R.id.button_takephoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera";

                String filename =  filePath + "1.jpg";
                webWebRTCManager.getWebWebRTCStreamManager().takePhoto(filename, 1280, 720, null);
            }
        });
        activity.findViewById(R.id.volume_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(volume < 10) {
                    volume ++;
                    for(Map.Entry<String, WebMediaStream> entry : webWebRTCManager.getWebWebRTCStreamManager().getMediaStreamMap().entrySet()) {
                        if(entry.getValue().getMediaStream() != null) {
                            if(entry.getValue().isLocalStream()) {
                                entry.getValue().changeVolume(volume);
                            }
                        }
                    }
                }

            }
        });
        activity.findViewById(R.id.volume_reduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(volume > 0) {
                    volume --;
                    for(Map.Entry<String, WebMediaStream> entry : webWebRTCManager.getWebWebRTCStreamManager().getMediaStreamMap().entrySet()) {
                        if(entry.getValue().getMediaStream() != null) {
                            if(entry.getValue().isLocalStream()) {
                                entry.getValue().changeVolume(volume);
                            }
                        }

                    }
                }

            }
        });
    }

    @Override
    public void onClick(SimpleWebRTCViewController rtcViewController) {

    }

    @Override
    public void onDoubleClick(SimpleWebRTCViewController rtcViewController) {
        // Toggles the view: the animation plays locally, then the page gets the matching vc action
        // (minsize or maxsize) with the id under the key viewId, so the page can keep its own
        // state in step.
        if(rtcViewController.getIsScaled()) {
            // 执行恢复原来大小的动画
            playScaleToOriginAnimation(rtcViewController);
            WebViewMessage webViewMessage = new WebViewMessage();
            webViewMessage.address = "vc";
            webViewMessage.action = "minsize";
            webViewMessage.data = new HashMap<>();
            webViewMessage.data.put("viewId", rtcViewController.getViewId());

            if(webViewBridge != null) {
                webViewBridge.sendMessage2Web(webViewMessage);
            }
        } else {
            // 执行最大化的动画
            playScaleToMaxAnimation(rtcViewController);
            WebViewMessage webViewMessage = new WebViewMessage();
            webViewMessage.address = "vc";
            webViewMessage.action = "maxsize";
            webViewMessage.data = new HashMap<>();
            webViewMessage.data.put("viewId", rtcViewController.getViewId());

            if(webViewBridge != null) {
                webViewBridge.sendMessage2Web(webViewMessage);
            }
        }
    }

    /**
     * Translation is relative to the view's laid-out position, so each target subtracts
     * selfPosition.x to land at an absolute screen x.
     */
    private void playScaleToMaxAnimation(SimpleWebRTCViewController rtcViewController) {
        float currentX = rtcViewController.getRootView().getTranslationX();
        float currentY = rtcViewController.getRootView().getTranslationY();

        float targetX = 0f;
        float targetY = 0f;
        Point size = new Point();
        WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);

        PointF windowSize = rtcViewController.getSize();
        PointF selfPosition = rtcViewController.getPosition();

        // Reserves the lowest free slot before animating; when all five are taken the view is left
        // unscaled.
        int targetPosIndex = getTranslateIndex();
        if(targetPosIndex == -1)  {
            // 位置已被占满，不执行动画
            return;
        }

        setTranslated(targetPosIndex, true);
        rtcViewController.setTranslatedIndex(targetPosIndex);

        // Slots are centred on the display middle and spaced by the scaled width. E.g. a 1920 px
        // display and a 320 px wide view at x 100 give slot 0 700, slot 1 220, slot 2 1180, slot 3
        // -260, slot 4 1660, so left to right the order is 3, 1, 0, 2, 4 with 480 px (1.5 × 320)
        // between neighbours.
        if(targetPosIndex == 0) {
            targetX = (size.x - windowSize.x)/2 - selfPosition.x;
            // Every slot moves the view down by 0.75 of its height (half the scale factor), e.g.
            // 180 px for a 240 px tall view.
            targetY = windowSize.y * (TOSCALE_VALUE / 2.0f);
        } else if (targetPosIndex == 1) {
            float first = size.x / 2.0f;
            targetX = first - selfPosition.x - TOSCALE_VALUE * windowSize.x - 0.5f*windowSize.x;
            targetY = windowSize.y * (TOSCALE_VALUE / 2.0f);
        } else if(targetPosIndex == 2) {
            targetX = size.x / 2.0f - selfPosition.x + TOSCALE_VALUE * windowSize.x - 0.5f * windowSize.x;
            targetY = windowSize.y * (TOSCALE_VALUE / 2.0f);
        } else if (targetPosIndex == 3) {
            targetX = size.x / 2.0f - selfPosition.x - TOSCALE_VALUE * windowSize.x * 2 - 0.5f * windowSize.x;
            targetY = windowSize.y * (TOSCALE_VALUE / 2.0f);
        } else if (targetPosIndex == 4) {
            targetX = size.x / 2.0f - selfPosition.x + TOSCALE_VALUE * windowSize.x * 2 - 0.5f * windowSize.x;
            targetY = windowSize.y * (TOSCALE_VALUE / 2.0f);
        }


        // All four animations start together from the current translation and run for 500 ms.
        ObjectAnimator obj1 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "translationX", currentX, targetX);
        ObjectAnimator obj2 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "translationY", currentY, targetY);
        ObjectAnimator obj3 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "scaleX", 1f, TOSCALE_VALUE);
        ObjectAnimator obj4 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "scaleY", 1f, TOSCALE_VALUE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(obj1).with(obj2).with(obj3).with(obj4);
        animatorSet.setDuration(500);
        animatorSet.start();

    }

    /**
     * Animates back from the current translation to zero and from 1.5 to normal scale, then frees
     * the slot; the index has to be read before unTranslatedIndex clears it.
     */
    private void playScaleToOriginAnimation(SimpleWebRTCViewController rtcViewController) {
        float currentX = rtcViewController.getRootView().getTranslationX();
        float currentY = rtcViewController.getRootView().getTranslationY();

        float targetX = 0f;
        float targetY = 0f;

        ObjectAnimator obj1 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "translationX", currentX, targetX);
        ObjectAnimator obj2 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "translationY", currentY, targetY);
        ObjectAnimator obj3 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "scaleX", TOSCALE_VALUE, 1f);
        ObjectAnimator obj4 = ObjectAnimator.ofFloat(rtcViewController.getRootView(), "scaleY", TOSCALE_VALUE, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(obj1).with(obj2).with(obj3).with(obj4);
        animatorSet.setDuration(500);
        animatorSet.start();

        setTranslated(rtcViewController.getTranslatedIndex(), false);
        rtcViewController.unTranslatedIndex();
    }

    // 若有空闲，则返回索引位置
    private int getTranslateIndex() {
        // Scans from slot 0, so the lowest free slot wins; -1 means every slot is taken.
        for(int i = 0; i < isPosTranslated.length; i++) {
            if(!isPosTranslated[i]) {
                return i;
            }
        }

        return -1;
    }

    private void setTranslated(int index, boolean isTranslated) {
        isPosTranslated[index] = isTranslated;
    }

}
