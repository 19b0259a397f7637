/*
 * Runs the call screen end to end under Robolectric against a loopback room server. Each test
 * launches the activity with call extras, often joins a second participant, bob, through the
 * client library, and idles the main looper until the views, the speakerphone or bob's received
 * events match. Ends reported to the app are checked by counting LOCAL_END_CALL broadcasts.
 * tearDown disconnects the peers before it cancels their collectors and stops the server.
 */
package com.ralvinor.app

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Looper
import android.util.Rational
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import fi.iki.elonen.NanoHTTPD
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.SurfaceViewRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import roomserver.RoomServer

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 takes a free port, which listeningPort reads back; start(0, true) sets no read
     * timeout and runs on daemon threads.
     */
    private val server = RoomServer(0).apply { start(0, true) }
    private val url = "ws://127.0.0.1:${server.listeningPort}"
    private val scope = CoroutineScope(Dispatchers.IO)
    private val peers = mutableListOf<Peer>()

    @After
    fun tearDown() {
        peers.forEach { it.room.disconnect() }
        scope.cancel()
        server.stop()
    }

    /**
     * The room server reads only the dot-separated middle part: the unpadded URL-safe Base64 of a
     * payload naming the participant as sub and the room as r1, so every caller joins the same
     * room.
     */
    private fun token(identity: String) = "e30." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("""{"sub":"$identity","video":{"room":"r1"}}""".toByteArray()) + ".sig"

    private fun start(vararg extras: Pair<String, String>): ActivityController<CallActivity> {
        val intent = Intent(app, CallActivity::class.java)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        // setup takes the activity through create, start, resume and visible, so its screen is
        // ready when this returns.
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup()
    }

    private fun callController(type: String, vararg extras: Pair<String, String>) =
        start("CALL_TYPE" to type, "WS_URL" to url, "TOKEN" to token("alice"), *extras)

    private fun call(type: String) = callController(type).get()

    /** Runs the main looper until the condition holds: room events come from the socket's thread. */
    private fun until(condition: () -> Boolean) {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds, before the test
        // fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** A second participant of the room, joined with its mic and, where asked, its camera on. */
    private inner class Peer(camera: Boolean) {
        val room = LiveKit.create(app)
        val events = CopyOnWriteArrayList<RoomEvent>()

        init {
            // UNDISPATCHED subscribes the collector before connect starts; the flow replays
            // nothing, so events emitted earlier would be lost.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { room.events.collect { events += it } }
            runBlocking {
                // connect throws if the server refuses or can't be reached; after it, bob
                // publishes his mic and, if asked, his camera.
                room.connect(url, token("bob"))
                room.localParticipant.setMicrophoneEnabled(true)
                room.localParticipant.setCameraEnabled(camera)
            }
            peers += this
        }

        /**
         * Looks for a recorded TrackSubscribed, or a TrackUnsubscribed when subscribed is false,
         * whose track is of that kind.
         */
        fun received(kind: String, subscribed: Boolean = true) = events.any {
            (if (subscribed) (it as? RoomEvent.TrackSubscribed)?.track else (it as? RoomEvent.TrackUnsubscribed)?.track)?.kind == kind
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.renderer(id: Int) = findViewById<SurfaceViewRenderer>(id).track
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Robolectric's shadow records the resource that each drawable was created from.
     */
    private fun ImageButton.icon() = shadowOf(drawable).createdFromResId
    private fun ImageButton.bg() = shadowOf(background).createdFromResId
    private fun speakerOn() = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn
    /**
     * Only broadcasts aimed at this app's own package count.
     */
    private fun localEndsSent() = shadowOf(app).broadcastIntents.count {
        it.action == "com.ralvinor.app.LOCAL_END_CALL" && it.`package` == app.packageName
    }

    @Test
    fun audioCallShowsTheCallerOnTheEarpiece() {
        val png = File("src/main/res/drawable/ic_mic_on.png")
        // Serves the mic icon PNG for any path from a free loopback port, which gives the avatar a
        // real photo to load.
        val photos = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession) =
                newFixedLengthResponse(Response.Status.OK, "image/png", png.inputStream(), png.length())
        }.apply { start() }
        val activity = callController("audio", "SENDER_NAME" to "Ann",
            "SENDER_PHOTO" to "http://127.0.0.1:${photos.listeningPort}/ann.png").get()
        assertTrue(activity.shown(R.id.audioCallLayout))
        assertFalse(activity.shown(R.id.videoCallLayout))
        assertEquals("Ann", activity.text(R.id.txtNameAudio))
        // An audio call plays on the earpiece, so the speakerphone stays off.
        assertFalse(speakerOn())
        val avatar = activity.findViewById<ImageView>(R.id.imgAvatarAudio)
        // The photo loads asynchronously, so the looper runs until the avatar holds a bitmap.
        until { avatar.drawable is BitmapDrawable }
        assertNull("the photo shows untinted", avatar.imageTintList)
        photos.stop()
        // Without SENDER_NAME the name falls back to Unknown User.
        assertEquals("Unknown User", call("audio").text(R.id.txtNameAudio))
    }

    @Test
    fun videoIsTheDefaultCallOnTheLoudspeaker() {
        // CALL_TYPE video and no CALL_TYPE at all must both give the video layout on the
        // loudspeaker.
        for (activity in listOf(call("video"), start("WS_URL" to url, "TOKEN" to token("alice")).get())) {
            assertTrue(activity.shown(R.id.videoCallLayout))
            assertFalse(activity.shown(R.id.audioCallLayout))
            assertTrue(speakerOn())
        }
    }

    @Test
    fun joiningPublishesTheMicAndOnVideoTheCameraIntoThePreview() {
        val activity = call("video")
        // Alice's own camera reaches her preview renderer.
        until { activity.renderer(R.id.localVideoView) is LocalVideoTrack }
        val peer = Peer(camera = false)
        // Bob publishes no camera, so a video subscription can only be alice's camera.
        until { peer.received("audio") && peer.received("video") }
    }

    @Test
    fun noUrlNoTokenOrARefusedTokenEndTheCall() {
        // The three starts have no WS_URL, no TOKEN, and a token with no dot, whose payload the
        // server can't read and so answers 401. Each start must finish and send one
        // LOCAL_END_CALL.
        val calls = listOf(start("TOKEN" to token("alice")), start("WS_URL" to url),
            start("WS_URL" to url, "TOKEN" to "not-a-token"))
        until { calls.all { it.get().isFinishing } }
        assertEquals(3, localEndsSent())
    }

    @Test
    fun theOtherParticipantsVideoFillsTheScreenAndStartsTheTimer() {
        val activity = call("video")
        val peer = Peer(camera = true)
        until { activity.renderer(R.id.remoteVideoView) is VideoTrack }
        // The remote video hides the status text and shows the timer's first tick, 00:01.
        assertFalse(activity.shown(R.id.txtStatusVideo))
        assertEquals("00:01", activity.text(R.id.txtTimerVideo))
        runBlocking { peer.room.localParticipant.setCameraEnabled(false) }
        until { activity.renderer(R.id.remoteVideoView) == null }

        // Bob's mic is still in the room, so a new audio screen reports Connected and its timer
        // moves off 00:00.
        val audio = call("audio")
        until { audio.text(R.id.txtCallTypeAudio) == "Connected" }
        assertNotEquals("00:00", audio.text(R.id.txtTimerAudio))
    }

    @Test
    fun timerCountsSecondsAndSurvivesRecreation() {
        // Bob joins first, so alice gets his tracks from the server's replay to newcomers.
        val peer = Peer(camera = true)
        val controller = callController("video")
        until { controller.get().text(R.id.txtTimerVideo) == "00:01" }
        // the camera published anew restarts the one tick chain rather than adding a second one
        runBlocking { peer.room.localParticipant.setCameraEnabled(false); peer.room.localParticipant.setCameraEnabled(true) }
        until { controller.get().text(R.id.txtTimerVideo) == "00:02" }
        // a second at a time: each tick's redraw moves Robolectric's clock on by one frame
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // 00:02 plus sixty one-second steps is 01:02: one tick per second, none lost or doubled.
        assertEquals("01:02", controller.get().text(R.id.txtTimerVideo))
        // recreate rebuilds the activity, and the timer carries on from 01:02 rather than
        // restarting.
        controller.recreate()
        until { controller.get().text(R.id.txtTimerVideo) == "01:03" }
    }

    @Test
    fun micButtonMutesAndUnmutesInBothLayouts() {
        val activity = call("video")
        val peer = Peer(camera = false)
        until { peer.received("audio") }
        // A click in the video layout updates the mic buttons of both layouts.
        activity.click(R.id.btnMicVideo)
        for (id in listOf(R.id.btnMicVideo, R.id.btnMicAudio)) {
            assertEquals(R.drawable.ic_mic_off, activity.findViewById<ImageButton>(id).icon())
            assertEquals(R.drawable.bg_circle_button_active, activity.findViewById<ImageButton>(id).bg())
        }
        assertTrue(activity.shown(R.id.localMuteOverlay))
        until { peer.received("audio", subscribed = false) }
        // Cleared so that the next check sees the mic published again, not bob's first
        // subscription.
        peer.events.clear()
        activity.click(R.id.btnMicAudio)
        assertEquals(R.drawable.ic_mic_on, activity.findViewById<ImageButton>(R.id.btnMicVideo).icon())
        assertEquals(R.drawable.bg_circle_button, activity.findViewById<ImageButton>(R.id.btnMicVideo).bg())
        assertFalse(activity.shown(R.id.localMuteOverlay))
        until { peer.received("audio") }
    }

    @Test
    fun cameraButtonStopsTheCameraOnVideoOnly() {
        val activity = call("video")
        val peer = Peer(camera = false)
        until { peer.received("video") && activity.renderer(R.id.localVideoView) != null }
        activity.click(R.id.btnCameraVideo)
        val button = activity.findViewById<ImageButton>(R.id.btnCameraVideo)
        assertEquals(R.drawable.ic_camera_off, button.icon())
        assertEquals(R.drawable.bg_circle_button_active, button.bg())
        // The preview card is hidden through alpha, not visibility.
        assertEquals(0f, activity.findViewById<View>(R.id.localVideoCard).alpha)
        until { peer.received("video", subscribed = false) && activity.renderer(R.id.localVideoView) == null }

        val audio = call("audio")
        // On an audio call the camera button has no icon, and a click leaves the card opaque.
        audio.click(R.id.btnCameraVideo)
        assertNull(audio.findViewById<ImageButton>(R.id.btnCameraVideo).drawable)
        assertEquals(1f, audio.findViewById<View>(R.id.localVideoCard).alpha)
    }

    @Test
    fun speakerButtonSwitchesTheLoudspeaker() {
        val activity = call("audio")
        // Each check reads the other layout's button, so both layouts follow one speaker state.
        activity.click(R.id.btnSpeakerAudio)
        assertTrue(speakerOn())
        assertEquals(R.drawable.bg_circle_button_active, activity.findViewById<ImageButton>(R.id.btnSpeakerVideo).bg())
        activity.click(R.id.btnSpeakerVideo)
        assertFalse(speakerOn())
        assertEquals(R.drawable.bg_circle_button, activity.findViewById<ImageButton>(R.id.btnSpeakerAudio).bg())
    }

    @Test
    fun switchCameraFlipsTheLocalCamera() {
        val activity = call("video")
        until { activity.renderer(R.id.localVideoView) != null }
        activity.click(R.id.btnSwitchCamera)
        // The local camera starts front-facing, so one switch turns it to back.
        until { (activity.renderer(R.id.localVideoView) as LocalVideoTrack).facing == "back" }
    }

    @Test
    fun endBackAndMinimizeLeaveTheRoomAndTellTheApp() {
        // These are the two exits of each layout. Every one must close the screen, show bob that
        // alice has left, and send one LOCAL_END_CALL, four in all.
        for ((type, button) in listOf("video" to R.id.btnEndCallVideo, "video" to R.id.btnBackVideo,
                "audio" to R.id.btnEndCallAudio, "audio" to R.id.btnMinimizeAudio)) {
            val activity = call(type)
            val peer = Peer(camera = false)
            until { peer.received("audio") }
            activity.click(button)
            until { activity.isFinishing && peer.events.any { it is RoomEvent.ParticipantDisconnected } }
        }
        assertEquals(4, localEndsSent())
    }

    @Test
    fun endFromTheAppClosesWithoutAnsweringBack() {
        val activity = call("video")
        app.sendBroadcast(Intent("com.ralvinor.app.END_CALL_FROM_JS").setPackage(app.packageName))
        until { activity.isFinishing }
        assertEquals("Call Ended", ShadowToast.getTextOfLatestToast())
        // The app asked for this end, so nothing is sent back to it.
        assertEquals(0, localEndsSent())
    }

    @Test
    fun theOtherLeavingEndsTheCallAndTheServerGoingAwayClosesIt() {
        val activity = call("audio")
        val peer = Peer(camera = false)
        until { activity.text(R.id.txtCallTypeAudio) == "Connected" }
        // Bob leaving ends alice's call as a local end, with one broadcast.
        peer.room.disconnect()
        until { activity.isFinishing }
        assertEquals(1, localEndsSent())

        val second = call("video")
        until { second.renderer(R.id.localVideoView) != null }
        // A dropped server closes the screen without a further LOCAL_END_CALL, so the count stays
        // at one.
        server.stop()
        until { second.isFinishing }
        assertEquals(1, localEndsSent())
    }

    /**
     * Keeps the aspect ratio of the last picture-in-picture request, then lets ShadowActivity
     * handle the request.
     */
    @Implements(Activity::class)
    class PipShadow : ShadowActivity() {
        @Implementation
        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            requested = params.aspectRatio
            return super.enterPictureInPictureMode(params)
        }

        companion object {
            var requested: Rational? = null
        }
    }

    @Test
    @Config(shadows = [PipShadow::class])
    fun leavingAsksForPictureInPictureWithoutControls() {
        val controller = callController("audio")
        // userLeaving sends the user-leave hint, which must request picture-in-picture at 3:4.
        controller.userLeaving()
        assertEquals(Rational(3, 4), PipShadow.requested)
        val activity = controller.get()
        val controls = listOf(R.id.topBarVideo, R.id.bottomBarVideo, R.id.topBarAudio, R.id.audioControlsGrid, R.id.btnEndCallAudio)
        // The mode change is called directly: in picture-in-picture all these controls hide, and
        // they all return afterwards.
        activity.onPictureInPictureModeChanged(true, Configuration())
        assertTrue(controls.none { activity.shown(it) })
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertTrue(controls.all { activity.shown(it) })
    }

    @Test
    fun pauseStopsTheAvatarPulseAndResumeStartsIt() {
        val controller = callController("audio")
        val ring = controller.get().findViewById<View>(R.id.audioAvatarRing)
        val looper = shadowOf(Looper.getMainLooper())
        // While paused, the ring's scale must hold through 100 ms of looper time; once resumed, it
        // must change.
        controller.pause()
        val paused = ring.scaleX
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(paused, ring.scaleX)
        controller.resume()
        val resumed = ring.scaleX
        looper.idleFor(Duration.ofMillis(100))
        assertNotEquals(resumed, ring.scaleX)
    }
}
