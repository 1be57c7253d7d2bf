/*
 * Keeps the streams the WebRTC engine publishes for the page, keyed by id in a concurrent map.
 * Other code fills the map through getMediaStreamMap. takePhoto picks the first local stream that
 * has video and attaches a one-shot sink to it. That sink writes the next frame as a JPEG and
 * reports the result through the callback. If no stream qualifies, takePhoto reports failure at
 * once.
 */
package com.tw.beldelio.webviewbridge;

import android.graphics.Bitmap;

import org.webrtc.MediaStream;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebWebRTCStreamManager {

    public interface TakePhotoCallback {
        void onTakePhoto(boolean success, String filename);
    }

    /**
     * The map is concurrent because it is filled and read from more than one thread.
     * ConcurrentHashMap rejects null keys and null values.
     */
    private final Map<String, WebMediaStream> mediaStreamMap = new ConcurrentHashMap<>();

    /**
     * This returns the live map, not a copy, so the caller's puts and removes change this
     * registry.
     */
    public Map<String, WebMediaStream> getMediaStreamMap() {
        return mediaStreamMap;
    }

    public WebMediaStream getStreamById(String id) {
        return mediaStreamMap.get(id);
    }

    // Saves the next frame of the local video as a JPEG of width x height.
    public void takePhoto(final String filename, final int width, final int height, final TakePhotoCallback callback) {
        // ConcurrentHashMap has no fixed iteration order. When more than one local stream has
        // video, which one is photographed is not fixed.
        for (WebMediaStream stream : mediaStreamMap.values()) {
            MediaStream mediaStream = stream.getMediaStream();
            if (!stream.isLocalStream() || mediaStream == null || mediaStream.videoTracks.isEmpty()) {
                continue;
            }
            final VideoTrack videoTrack = mediaStream.videoTracks.get(0);
            videoTrack.addSink(new VideoSink() {
                @Override
                public void onFrame(Bitmap frame) {
                    // The sink removes itself first, so each call writes one photo rather than one
                    // per frame.
                    videoTrack.removeSink(this);
                    boolean success;
                    try (FileOutputStream out = new FileOutputStream(filename)) {
                        // The frame is scaled to exactly width x height, so a different aspect
                        // ratio is stretched. JPEG quality is 90. compress returns false if
                        // writing fails.
                        success = Bitmap.createScaledBitmap(frame, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (IOException e) {
                        success = false;
                    }
                    if (callback != null) {
                        callback.onTakePhoto(success, filename);
                    }
                }
            });
            // Returning here attaches only one sink and skips the failure report below.
            return;
        }
        // This is reached only when no local stream with a video track exists. The failure is
        // reported synchronously, before takePhoto returns.
        if (callback != null) {
            callback.onTakePhoto(false, filename);
        }
    }
}
