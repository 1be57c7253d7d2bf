// Stand-in for the WebRTC library's AudioTrack: no native engine plays sound here.
package org.webrtc;

public class AudioTrack {
    // volume: 0 - 10
    public void setVolume(double volume) {
    }
}
