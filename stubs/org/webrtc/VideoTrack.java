// Stand-in for the WebRTC library's VideoTrack: no native engine feeds frames here, so sinks get none.
package org.webrtc;

public class VideoTrack {
    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
