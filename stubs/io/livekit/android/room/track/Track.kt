// Stand-in for LiveKit's Android client library (see README.md): tracks are plain records, no media.
package io.livekit.android.room.track

import livekit.org.webrtc.SurfaceViewRenderer

open class Track(val sid: String, val kind: String)

open class VideoTrack(sid: String, var facing: String) : Track(sid, "video") {
    /**
     * Only records this track on the renderer, whereas LiveKit's addRenderer feeds it video
     * frames.
     */
    fun addRenderer(renderer: SurfaceViewRenderer) {
        renderer.track = this
    }

    fun removeRenderer(renderer: SurfaceViewRenderer) {
        if (renderer.track === this) renderer.track = null
    }
}

/** This device's camera; facing is "front" or "back". */
class LocalVideoTrack(sid: String, facing: String) : VideoTrack(sid, facing) {
    fun switchCamera() {
        facing = if (facing == "front") "back" else "front"
    }
}

class TrackPublication(val track: Track?)
