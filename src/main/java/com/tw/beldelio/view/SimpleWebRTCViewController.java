/*
 * Manages one native video tile: a black FrameLayout holding a SurfaceViewRenderer that fills it,
 * and a name label at the bottom-start that stays hidden until a name arrives. Touches go through
 * a GestureDetector, which turns them into single-tap or double-tap calls on the click listener.
 * Placement is kept twice: as float PointFs and as one reusable LayoutParams. The set methods only
 * record values, while the change methods also apply them to the root view. translatedIndex
 * records whether the tile is maximized.
 */
package com.tw.beldelio.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

import java.util.Map;

public class SimpleWebRTCViewController {

    public interface OnWebRTCViewClickListener {
        void onClick(SimpleWebRTCViewController rtcViewController);

        void onDoubleClick(SimpleWebRTCViewController rtcViewController);
    }

    private final FrameLayout rootView;
    private final SurfaceViewRenderer renderer;
    private final TextView nameView;
    /**
     * This is one shared instance: setPosition and setSize change it in place, and getTargetParams
     * returns it rather than a copy.
     */
    private final FrameLayout.LayoutParams targetParams = new FrameLayout.LayoutParams(0, 0);
    /**
     * This stays null until initOriginalLayoutParam takes a snapshot.
     */
    private FrameLayout.LayoutParams originalParams;
    /**
     * These PointFs keep the fractional values that the int margins drop. Example: left 110.5 is
     * stored as 110.5 here but becomes leftMargin 110.
     */
    private final PointF position = new PointF();
    private final PointF size = new PointF();
    private String viewId;
    private MediaStream mediaStream;
    // which of VideoViewController's places the maximized view holds, -1 for none
    private int translatedIndex = -1;
    private OnWebRTCViewClickListener onWebRTCViewClickListener;

    public SimpleWebRTCViewController(Activity activity, int index, String viewId) {
        this.viewId = viewId;
        rootView = new FrameLayout(activity);
        rootView.setBackgroundColor(Color.BLACK);
        renderer = new SurfaceViewRenderer(activity);
        rootView.addView(renderer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nameView = new TextView(activity);
        nameView.setTextColor(Color.WHITE);
        nameView.setVisibility(View.GONE);
        rootView.addView(nameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));

        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down event must be consumed. If it were not, the view would get no further
                // events of the gesture and no tap would be detected.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onWebRTCViewClickListener != null) {
                    onWebRTCViewClickListener.onClick(SimpleWebRTCViewController.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (onWebRTCViewClickListener != null) {
                    onWebRTCViewClickListener.onDoubleClick(SimpleWebRTCViewController.this);
                }
                return true;
            }
        });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public FrameLayout.LayoutParams getTargetParams() {
        return targetParams;
    }

    /**
     * Nothing moves until rootView.setLayoutParams(targetParams) is called, either here through
     * changePosition or by the caller.
     */
    public void setPosition(float left, float top) {
        position.set(left, top);
        targetParams.leftMargin = (int) left;
        targetParams.topMargin = (int) top;
    }

    public void setSize(int width, int height) {
        size.set(width, height);
        targetParams.width = width;
        targetParams.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public PointF getSize() {
        return size;
    }

    public void initOriginalLayoutParam() {
        // The copy constructor copies width, height, margins and gravity. Later changes to
        // targetParams therefore leave this snapshot unchanged.
        originalParams = new FrameLayout.LayoutParams(targetParams);
    }

    public void changePosition(int left, int top) {
        setPosition(left, top);
        // Setting the same object again is what makes the view lay out again; changing its fields
        // alone does not.
        rootView.setLayoutParams(targetParams);
    }

    public void changeSize(int width, int height) {
        setSize(width, height);
        rootView.setLayoutParams(targetParams);
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public void updateViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewId() {
        return viewId;
    }

    /**
     * Only the "name" key is read. If it is absent, the label keeps its earlier text, or stays
     * hidden if no name ever arrived.
     */
    public void updateVideoInfo(Map<String, Object> data) {
        Object name = data.get("name");
        if (name != null) {
            nameView.setText(name.toString());
            nameView.setVisibility(View.VISIBLE);
        }
    }

    // renders the stream's first video track; null detaches the old one
    public void setMediaStream(MediaStream stream) {
        // When the stream is the same, including null and null, this returns early. That avoids
        // detaching and reattaching the renderer.
        if (stream == mediaStream) {
            return;
        }
        if (mediaStream != null && !mediaStream.videoTracks.isEmpty()) {
            // Only the first video track ever has the renderer attached, so that is the only track
            // it needs to be removed from.
            mediaStream.videoTracks.get(0).removeSink(renderer);
        }
        mediaStream = stream;
        if (stream != null && !stream.videoTracks.isEmpty()) {
            stream.videoTracks.get(0).addSink(renderer);
        }
    }

    // level: 0 - 10
    public void changeVolume(int level) {
        // Without a stream the volume change is dropped, and nothing is stored for a stream set
        // later.
        if (mediaStream == null) {
            return;
        }
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            audioTrack.setVolume(level);
        }
    }

    public void setTranslatedIndex(int translatedIndex) {
        this.translatedIndex = translatedIndex;
    }

    public int getTranslatedIndex() {
        return translatedIndex;
    }

    public void unTranslatedIndex() {
        translatedIndex = -1;
    }

    /**
     * This is true for any index except -1, including index 0.
     */
    public boolean getIsScaled() {
        return translatedIndex != -1;
    }

    public void setOnWebRTCViewClickListener(OnWebRTCViewClickListener listener) {
        this.onWebRTCViewClickListener = listener;
    }
}
