// Stand-in for the WebRTC library's MediaStream (the library is native and does not run under Robolectric):
// only the track lists that the app reads.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<AudioTrack> audioTracks = new ArrayList<>();
}
