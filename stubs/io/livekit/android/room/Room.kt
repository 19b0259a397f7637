// Stand-in for LiveKit's Android client library (see README.md): a room joined over a WebSocket to the
// stand-in room server (stubs/roomserver), with no media. Events come from the socket's thread.
package io.livekit.android.room

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import livekit.org.webrtc.SurfaceViewRenderer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

open class Participant

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    /** This participant's published tracks by kind, "audio" or "video". */
    private val published = ConcurrentHashMap<String, TrackPublication>()

    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = listOfNotNull(published["video"]).map { it to it.track }

    suspend fun setMicrophoneEnabled(enabled: Boolean) = setEnabled("audio", enabled)

    suspend fun setCameraEnabled(enabled: Boolean) = setEnabled("video", enabled)

    private fun setEnabled(kind: String, enabled: Boolean) {
        val current = published[kind]
        if (enabled && current == null) {
            val sid = "TR_" + UUID.randomUUID().toString().take(8)
            val publication = TrackPublication(if (kind == "video") LocalVideoTrack(sid, "front") else Track(sid, kind))
            published[kind] = publication
            room.send("publish", publication)
        } else if (!enabled && current != null) {
            published.remove(kind)
            room.send("unpublish", current)
        }
    }
}

class Room internal constructor() {
    private val mutableEvents = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RoomEvent> = mutableEvents
    val localParticipant = LocalParticipant(this)

    private var socket: WebSocketClient? = null
    @Volatile private var joined = false
    @Volatile private var leaving = false
    /** Own publications sent to the server until they are unpublished, and the other participants' tracks, by sid. */
    private val sent = ConcurrentHashMap<String, TrackPublication>()
    private val remote = ConcurrentHashMap<String, Track>()

    /** Joins the room that the token names; throws when the server refuses or can't be reached. */
    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        val ws = object : WebSocketClient(URI("$url/rtc?access_token=$token")) {
            override fun onOpen(handshake: ServerHandshake) { joined = true }
            override fun onMessage(message: String) = receive(JsonParser.parseString(message).asJsonObject)
            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                if (joined && !leaving) mutableEvents.tryEmit(RoomEvent.Disconnected)
            }
            override fun onError(ex: Exception) {}
        }
        socket = ws
        if (!ws.connectBlocking(10, TimeUnit.SECONDS)) throw IOException("could not join the room at $url")
    }

    fun disconnect() {
        leaving = true
        socket?.close()
    }

    /**
     * Does nothing here, whereas LiveKit's initVideoRenderer initialises the renderer with the
     * room's EGL context so that it can draw.
     */
    fun initVideoRenderer(renderer: SurfaceViewRenderer) {}

    internal fun send(type: String, publication: TrackPublication) {
        val track = publication.track!!
        sent[track.sid] = publication
        val message = JsonObject()
        message.addProperty("type", type)
        message.addProperty("sid", track.sid)
        message.addProperty("kind", track.kind)
        message.addProperty("facing", (track as? VideoTrack)?.facing)
        socket?.takeIf { it.isOpen }?.send(message.toString())
    }

    private fun receive(message: JsonObject) {
        val sid = message["sid"]?.asString
        val event = when (message["type"].asString) {
            "published" -> RoomEvent.TrackPublished(sent[sid] ?: return, localParticipant)
            "unpublished" -> RoomEvent.TrackUnpublished(sent.remove(sid) ?: return, localParticipant)
            "subscribed" -> RoomEvent.TrackSubscribed(
                (if (message["kind"].asString == "video") VideoTrack(sid!!, message["facing"].asString)
                else Track(sid!!, message["kind"].asString)).also { remote[sid] = it })
            "unsubscribed" -> RoomEvent.TrackUnsubscribed(remote.remove(sid) ?: return)
            "left" -> RoomEvent.ParticipantDisconnected(Participant())
            else -> return
        }
        mutableEvents.tryEmit(event)
    }
}
