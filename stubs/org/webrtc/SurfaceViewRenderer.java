// Stand-in for the WebRTC library's SurfaceViewRenderer: a plain view that draws nothing.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    @Override
    public void onFrame(Bitmap frame) {
    }
}
