// Stand-in for LiveKit's Android client library (see README.md): the entry point CallActivity uses.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /**
     * Ignores the context that LiveKit's create builds the room from.
     */
    fun create(appContext: Context): Room = Room()
}
