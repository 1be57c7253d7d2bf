// Stand-in for the WebRTC library's VideoSink; frames come as bitmaps here.
package org.webrtc;

import android.graphics.Bitmap;

public interface VideoSink {
    void onFrame(Bitmap frame);
}
