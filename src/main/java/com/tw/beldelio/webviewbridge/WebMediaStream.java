package com.tw.beldelio.webviewbridge;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;

/**
 * Pairs a MediaStream with a flag for whether it is a local stream.
 * WebWebRTCStreamManager.takePhoto reads that flag to choose its source.
 */
public class WebMediaStream {
    private final MediaStream mediaStream;
    private final boolean localStream;

    public WebMediaStream(MediaStream mediaStream, boolean localStream) {
        this.mediaStream = mediaStream;
        this.localStream = localStream;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public boolean isLocalStream() {
        return localStream;
    }

    // level: 0 - 10, as AudioTrack.setVolume takes it
    public void changeVolume(int level) {
        // Every audio track gets the same level. A stream with no audio tracks is left unchanged.
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            audioTrack.setVolume(level);
        }
    }
}
