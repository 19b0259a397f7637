// Stand-in for LiveKit's Android client library (see README.md): the room events CallActivity handles.
package io.livekit.android.events

import io.livekit.android.room.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

/**
 * Unlike LiveKit's events, these carry no room, and TrackSubscribed and TrackUnsubscribed carry
 * only the track.
 */
sealed class RoomEvent {
    /** Another participant's track, received by this one. */
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()

    /** This participant's own track, accepted or dropped by the server. */
    class TrackPublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnpublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()

    class ParticipantDisconnected(val participant: Participant) : RoomEvent()

    /** The server ended the connection. */
    object Disconnected : RoomEvent()
}
