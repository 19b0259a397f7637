// Stand-in for the WebRTC renderer of LiveKit's Android client library (see README.md): it draws
// nothing and remembers the track it was handed.
package livekit.org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import io.livekit.android.room.track.VideoTrack

class SurfaceViewRenderer(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {
    var track: VideoTrack? = null

    /**
     * Ignored here, whereas WebRTC's renderer applies it to its surface's scaling.
     */
    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun release() {
        track = null
    }
}
