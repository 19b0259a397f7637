// Stand-in for a LiveKit server (see README.md): a small WebSocket room server on loopback for the
// stand-in client library in stubs/io/livekit. It reads the participant (sub) and the room (video.room)
// from the token's JWT payload, keeps each room's participants and their published tracks, and relays
// publishing, unpublishing and leaving to the room's other participants.
package roomserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode
import java.io.IOException
import java.util.Base64

/**
 * Signals with JSON text frames and relays no media, unlike a LiveKit server, which speaks
 * protobuf over its WebSocket.
 */
class RoomServer(port: Int) : NanoWSD("127.0.0.1", port) {
    private val rooms = HashMap<String, MutableList<Peer>>()

    /** Refuses a token that it can't read, or that lacks the participant or the room, with HTTP 401. */
    override fun serve(session: IHTTPSession): Response =
        if (claims(session) == null) newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "invalid token")
        else super.serve(session)

    override fun openWebSocket(handshake: IHTTPSession): WebSocket =
        claims(handshake)!!.let { (identity, room) -> Peer(handshake, identity, room) }

    /**
     * Decodes the payload without checking the signature, which a LiveKit server verifies against
     * its API secret.
     */
    private fun claims(session: IHTTPSession): Pair<String, String>? = try {
        val token = session.parameters["access_token"]!!.first()
        val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).asJsonObject
        Pair(payload["sub"].asString, payload["video"].asJsonObject["room"].asString)
    } catch (e: Exception) {
        null
    }

    inner class Peer(handshake: IHTTPSession, private val identity: String, private val room: String) : WebSocket(handshake) {
        private val tracks = LinkedHashMap<String, JsonObject>()

        /** Tracks that the others already published reach the newcomer as subscribed. */
        override fun onOpen() = synchronized(this@RoomServer) {
            val peers = rooms.getOrPut(room) { mutableListOf() }
            peers.forEach { peer -> peer.tracks.values.forEach { post("subscribed", it) } }
            peers += this
        }

        override fun onMessage(frame: WebSocketFrame) = synchronized(this@RoomServer) {
            val message = JsonParser.parseString(frame.textPayload).asJsonObject
            val sid = message["sid"].asString
            when (message["type"].asString) {
                "publish" -> {
                    tracks[sid] = message
                    post("published", message)
                    others().forEach { it.post("subscribed", message) }
                }
                "unpublish" -> tracks.remove(sid)?.let { track ->
                    post("unpublished", track)
                    others().forEach { it.post("unsubscribed", track) }
                }
            }
        }

        /** A participant that leaves, or whose connection drops, reaches the others as left. */
        override fun onClose(code: CloseCode?, reason: String?, initiatedByRemote: Boolean) = synchronized(this@RoomServer) {
            val others = others()
            val left = JsonObject()
            left.addProperty("participant", identity)
            if (rooms[room]?.remove(this) == true) others.forEach { it.post("left", left) }
            if (others.isEmpty()) rooms.remove(room)
        }

        private fun others() = rooms[room].orEmpty().filter { it !== this }

        private fun post(type: String, body: JsonObject) {
            val message = body.deepCopy()
            message.addProperty("type", type)
            try {
                send(message.toString())
            } catch (e: IOException) {
                // the peer's own close is on its way
            }
        }

        override fun onPong(pong: WebSocketFrame) {}

        override fun onException(exception: IOException) {}
    }
}

/** Starts the room server on 127.0.0.1 at the port of -Dport (default 7880) until it is stopped. */
fun main() {
    val port = System.getProperty("port", "7880").toInt()
    RoomServer(port).start(0, false)
    println("Room server on ws://127.0.0.1:$port")
}
