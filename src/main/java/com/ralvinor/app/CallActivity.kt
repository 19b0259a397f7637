/*
 * Runs a one-to-one LiveKit call screen that shows either a video layout or an audio layout,
 * picked once from the CALL_TYPE extra. onCreate reads that extra, then sets up views, audio
 * routing, the Room, the UI, click listeners and the room event collector, and only then connects.
 * The flags isMicOn, isCameraOn and isSpeakerOn are shared state: each toggle flips its flag,
 * pushes it to the room or AudioManager, and updateButtonStates redraws both layouts from the
 * flags. End buttons, a failed connect, a remote leaving, a room disconnect and the
 * END_CALL_FROM_JS broadcast all lead to disconnectAndExit, which stops the animation and timer,
 * restores audio mode and finishes after room.disconnect.
 */
package com.ralvinor.app

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.launch

import livekit.org.webrtc.SurfaceViewRenderer

class CallActivity : AppCompatActivity() {

    /**
     * Created in onCreate after setupAudioRouting and before setupUI; being lateinit, any use
     * before that point throws.
     */
    private lateinit var room: Room
    
    // Video Call UI Elements
    private lateinit var videoCallLayout: ConstraintLayout
    /**
     * Gets a room renderer only for video calls, and onDestroy releases both renderers under that
     * same condition.
     */
    private lateinit var localVideoView: SurfaceViewRenderer
    private lateinit var remoteVideoView: SurfaceViewRenderer
    private lateinit var localVideoCard: CardView
    private lateinit var btnMicVideo: ImageButton
    private lateinit var btnCameraVideo: ImageButton
    private lateinit var btnSpeakerVideo: ImageButton
    private lateinit var btnEndCallVideo: ImageButton
    private lateinit var btnSwitchCamera: ImageButton
    private lateinit var btnBackVideo: ImageButton
    private lateinit var txtTimerVideo: TextView
    private lateinit var txtStatusVideo: TextView
    /**
     * Its visibility follows isMicOn in every call type, even though it sits with the video views.
     */
    private lateinit var localMuteOverlay: ImageView
    private lateinit var topBarVideo: ConstraintLayout
    private lateinit var bottomBarVideo: LinearLayout

    // Audio Call UI Elements
    private lateinit var audioCallLayout: ConstraintLayout
    private lateinit var btnMicAudio: ImageButton
    private lateinit var btnSpeakerAudio: ImageButton
    private lateinit var btnEndCallAudio: ImageButton
    private lateinit var btnMinimizeAudio: ImageButton
    private lateinit var txtTimerAudio: TextView
    private lateinit var txtNameAudio: TextView
    private lateinit var txtCallTypeAudio: TextView
    private lateinit var imgAvatarAudio: ImageView
    /**
     * Target of pulseAnimator, which scales and fades it in a loop during audio calls.
     */
    private lateinit var audioAvatarRing: View
    private lateinit var audioControlsGrid: LinearLayout
    private lateinit var topBarAudio: ConstraintLayout

    // Call State
    private var isMicOn = true
    private var isCameraOn = true
    private var isSpeakerOn = false
    /**
     * setupUI tests for "audio" and treats anything else as video, while most other checks test
     * for "video", so only these two values give matching layout and event handling.
     */
    private var callType = "video" // "audio" or "video"

    // Timer
    private var secondsElapsed = 0
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the tick so the runnable can post itself again by reference.
     */
    private var timerRunnable: Runnable? = null

    // Animation
    private var pulseAnimator: ObjectAnimator? = null

    // Audio Manager
    private lateinit var audioManager: AudioManager

    // Broadcast Receiver to end the call when triggered from JavaScript
    private val endCallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.ralvinor.app.END_CALL_FROM_JS") {
                Toast.makeText(this@CallActivity, "Call Ended", Toast.LENGTH_SHORT).show()
                disconnectAndExit()
            }
        }
    }

    /**
     * Order matters: callType must be read before setupAudioRouting and setupUI, the room must
     * exist before setupUI calls initVideoRenderer, and the event collector is launched before
     * connecting so early track events are not missed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep screen on during call
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.parseColor("#090E1D")
        
        setContentView(R.layout.activity_call)

        // A missing extra selects the video layout and turns the speaker on.
        callType = intent.getStringExtra("CALL_TYPE") ?: "video"

        // Register Receiver
        val filter = IntentFilter("com.ralvinor.app.END_CALL_FROM_JS")
        // Unregistered in onDestroy; the receiver lives as long as this activity.
        ContextCompat.registerReceiver(this, endCallReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Initialize Views
        initializeViews()

        // Initialize Audio Manager
        setupAudioRouting()

        // Create the LiveKit room, needed by the video renderers
        room = LiveKit.create(applicationContext)

        // Setup initial UI state based on call type
        setupUI()

        // Setup Click Listeners
        setupClickListeners()

        // Connect to LiveKit
        setupLiveKitListeners()
        connectToLiveKit()
    }

    private fun initializeViews() {
        // Layouts
        videoCallLayout = findViewById(R.id.videoCallLayout)
        audioCallLayout = findViewById(R.id.audioCallLayout)

        // Video View Elements
        localVideoView = findViewById(R.id.localVideoView)
        remoteVideoView = findViewById(R.id.remoteVideoView)
        localVideoCard = findViewById(R.id.localVideoCard)
        btnMicVideo = findViewById(R.id.btnMicVideo)
        btnCameraVideo = findViewById(R.id.btnCameraVideo)
        btnSpeakerVideo = findViewById(R.id.btnSpeakerVideo)
        btnEndCallVideo = findViewById(R.id.btnEndCallVideo)
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera)
        btnBackVideo = findViewById(R.id.btnBackVideo)
        txtTimerVideo = findViewById(R.id.txtTimerVideo)
        txtStatusVideo = findViewById(R.id.txtStatusVideo)
        localMuteOverlay = findViewById(R.id.localMuteOverlay)
        topBarVideo = findViewById(R.id.topBarVideo)
        bottomBarVideo = findViewById(R.id.bottomBarVideo)

        // Audio View Elements
        btnMicAudio = findViewById(R.id.btnMicAudio)
        btnSpeakerAudio = findViewById(R.id.btnSpeakerAudio)
        btnEndCallAudio = findViewById(R.id.btnEndCallAudio)
        btnMinimizeAudio = findViewById(R.id.btnMinimizeAudio)
        txtTimerAudio = findViewById(R.id.txtTimerAudio)
        txtNameAudio = findViewById(R.id.txtNameAudio)
        txtCallTypeAudio = findViewById(R.id.txtCallTypeAudio)
        imgAvatarAudio = findViewById(R.id.imgAvatarAudio)
        audioAvatarRing = findViewById(R.id.audioAvatarRing)
        audioControlsGrid = findViewById(R.id.audioControlsGrid)
        topBarAudio = findViewById(R.id.topBarAudio)
    }

    /**
     * Puts audio into communication mode and picks the route from the call type: a video call
     * starts on speaker, an audio call on the earpiece. The speaker button's look follows
     * isSpeakerOn set here.
     */
    private fun setupAudioRouting() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Switch to communication mode and use the speaker phone for video calls
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        isSpeakerOn = callType == "video"
        try {
            // isSpeakerOn keeps its new value even if this setter throws, and the button state is
            // drawn from the flag.
            audioManager.isSpeakerphoneOn = isSpeakerOn
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows one layout and hides the other. For audio it fills in the caller and starts the ring
     * pulse. For video it readies both SurfaceViewRenderers through the room.
     */
    private fun setupUI() {
        if (callType == "audio") {
            videoCallLayout.visibility = View.GONE
            audioCallLayout.visibility = View.VISIBLE
            
            // Get caller info
            val callerName = intent.getStringExtra("SENDER_NAME") ?: "Unknown User"
            val callerPhoto = intent.getStringExtra("SENDER_PHOTO")
            
            txtNameAudio.text = callerName
            
            // Load Photo if available
            if (!callerPhoto.isNullOrEmpty()) {
                // Network I/O runs on a plain background thread, and the decoded bitmap is handed
                // to the main thread to be set. If decodeStream returns null, setImageBitmap(null)
                // clears the image view.
                Thread {
                    try {
                        val url = URL(callerPhoto)
                        val connection = url.openConnection() as HttpURLConnection
                        val bitmap = try {
                            connection.doInput = true
                            connection.connect()
                            connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
                        } finally {
                            connection.disconnect()
                        }
                        runOnUiThread {
                            imgAvatarAudio.setImageBitmap(bitmap)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.start()
            }

            // Start Pulse Animation for audio avatar ring
            startAvatarPulseAnimation()
        } else {
            videoCallLayout.visibility = View.VISIBLE
            audioCallLayout.visibility = View.GONE
            
            // Allow local video preview to be displayed on top
            localVideoView.setZOrderMediaOverlay(true)
            
            // Initialize WebRTC Video Renderers
            localVideoView.setEnableHardwareScaler(true)
            remoteVideoView.setEnableHardwareScaler(true)
            
            // Renderers must be initialised with the room's EGL context before tracks can draw
            // into them later in the event handlers.
            room.initVideoRenderer(localVideoView)
            room.initVideoRenderer(remoteVideoView)
        }

        // Set initial button icons
        updateButtonStates()
    }

    /**
     * Each 1500 ms cycle grows the ring from 1x to 1.4x while its alpha falls from 0.3 to 0, then
     * jumps back to the start values and repeats until cancelled.
     */
    private fun startAvatarPulseAnimation() {
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.4f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.4f)
        val alpha = PropertyValuesHolder.ofFloat("alpha", 0.3f, 0f)
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(audioAvatarRing, scaleX, scaleY, alpha).apply {
            duration = 1500
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    /**
     * Back and minimise do not leave the call running; like the end buttons, they end it.
     */
    private fun setupClickListeners() {
        // End call buttons
        btnEndCallVideo.setOnClickListener { endCall() }
        btnEndCallAudio.setOnClickListener { endCall() }
        btnBackVideo.setOnClickListener { endCall() }
        btnMinimizeAudio.setOnClickListener { endCall() }

        // Mic Toggle
        val micListener = View.OnClickListener { toggleMic() }
        btnMicVideo.setOnClickListener(micListener)
        btnMicAudio.setOnClickListener(micListener)

        // Speaker Toggle
        val speakerListener = View.OnClickListener { toggleSpeaker() }
        btnSpeakerVideo.setOnClickListener(speakerListener)
        btnSpeakerAudio.setOnClickListener(speakerListener)

        // Video Call Specific Actions
        btnCameraVideo.setOnClickListener {
            // The camera button sits only in the video layout; the check keeps camera publishing
            // off for audio calls.
            if (callType == "video") {
                toggleCamera()
            }
        }
        btnSwitchCamera.setOnClickListener {
            if (callType == "video") {
                // Takes the first local video publication; if there is none yet, or its track is
                // not a LocalVideoTrack, the tap does nothing.
                lifecycleScope.launch {
                    val videoTrack = room.localParticipant.videoTrackPublications
                        .firstOrNull()
                        ?.second as? LocalVideoTrack
                    videoTrack?.switchCamera()
                }
            }
        }
    }

    /**
     * Collects room events in lifecycleScope, so collection stops when the activity is destroyed.
     * Each UI change is wrapped in runOnUiThread.
     */
    private fun setupLiveKitListeners() {
        lifecycleScope.launch {
            room.events.collect { event ->
                when (event) {
                    is RoomEvent.TrackSubscribed -> {
                        val track = event.track
                        // In a video call only remote video tracks are attached and start the
                        // timer; remote audio tracks are ignored here. In an audio call any
                        // subscribed track, audio or video, sets the "Connected" subtitle and
                        // restarts the timer.
                        if (track is VideoTrack && callType == "video") {
                            // Add remote video track to remoteVideoView
                            runOnUiThread {
                                track.addRenderer(remoteVideoView)
                                txtStatusVideo.visibility = View.GONE
                                // startCallTimer does not reset secondsElapsed, so a second
                                // subscription at 00:05 ticks straight to 00:06 and keeps counting
                                // from there.
                                startCallTimer()
                            }
                        } else if (callType == "audio") {
                            // If it's an audio call, change the call type subtitle and start the timer
                            runOnUiThread {
                                txtCallTypeAudio.text = "Connected"
                                startCallTimer()
                            }
                        }
                    }
                    is RoomEvent.TrackUnsubscribed -> {
                        val track = event.track
                        if (track is VideoTrack && callType == "video") {
                            runOnUiThread {
                                // Detaches the renderer so a removed track no longer draws into
                                // the full-screen view.
                                track.removeRenderer(remoteVideoView)
                            }
                        }
                    }
                    is RoomEvent.TrackPublished -> {
                        val track = event.publication.track
                        // Only the local participant's own video is sent to the small preview;
                        // remote publications reach the screen through TrackSubscribed instead.
                        if (track is VideoTrack && event.participant == room.localParticipant && callType == "video") {
                            runOnUiThread {
                                track.addRenderer(localVideoView)
                            }
                        }
                    }
                    is RoomEvent.TrackUnpublished -> {
                        val track = event.publication.track
                        if (track is VideoTrack && event.participant == room.localParticipant && callType == "video") {
                            runOnUiThread {
                                track.removeRenderer(localVideoView)
                            }
                        }
                    }
                    is RoomEvent.ParticipantDisconnected -> {
                        // Remote disconnected -> End call
                        runOnUiThread {
                            endCall()
                        }
                    }
                    is RoomEvent.Disconnected -> {
                        // Room disconnected -> Close the call screen
                        runOnUiThread {
                            disconnectAndExit()
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Reads WS_URL and TOKEN; if either is missing or empty, the call ends at once before any
     * connect attempt.
     */
    private fun connectToLiveKit() {
        val url = intent.getStringExtra("WS_URL") ?: ""
        val token = intent.getStringExtra("TOKEN") ?: ""

        if (url.isEmpty() || token.isEmpty()) {
            endCall()
            return
        }

        lifecycleScope.launch {
            try {
                // connect suspends until the room is joined. The mic is then published according
                // to isMicOn, and the camera only for video calls. Any exception ends the call
                // through endCall.
                room.connect(url, token)
                
                // After successful connection, enable tracks based on callType
                room.localParticipant.setMicrophoneEnabled(isMicOn)
                if (callType == "video") {
                    room.localParticipant.setCameraEnabled(isCameraOn)
                }
            } catch (e: Exception) {
                endCall()
            }
        }
    }

    /**
     * The flag and buttons change at once, while the room update runs in a coroutine afterwards.
     */
    private fun toggleMic() {
        isMicOn = !isMicOn
        lifecycleScope.launch {
            room.localParticipant.setMicrophoneEnabled(isMicOn)
        }
        updateButtonStates()
    }

    private fun toggleCamera() {
        isCameraOn = !isCameraOn
        lifecycleScope.launch {
            room.localParticipant.setCameraEnabled(isCameraOn)
        }
        updateButtonStates()
    }

    /**
     * Changes only the audio route; nothing is sent to the room.
     */
    private fun toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn
        try {
            audioManager.isSpeakerphoneOn = isSpeakerOn
        } catch (e: Exception) {
            e.printStackTrace()
        }
        updateButtonStates()
    }

    /**
     * Redraws both layouts from the flags. The active background marks a muted mic and an off
     * camera, but for the speaker it marks on, so the same drawable means opposite states on
     * different buttons.
     */
    private fun updateButtonStates() {
        // Mic Button logic
        val micIcon = if (isMicOn) R.drawable.ic_mic_on else R.drawable.ic_mic_off
        val micBg = if (isMicOn) ContextCompat.getDrawable(this, R.drawable.bg_circle_button)
                    else ContextCompat.getDrawable(this, R.drawable.bg_circle_button_active)
        btnMicVideo.setImageResource(micIcon)
        btnMicAudio.setImageResource(micIcon)
        btnMicVideo.background = micBg
        btnMicAudio.background = micBg
        localMuteOverlay.visibility = if (isMicOn) View.GONE else View.VISIBLE

        // Camera Button logic for video
        if (callType == "video") {
            val camIcon = if (isCameraOn) R.drawable.ic_camera_on else R.drawable.ic_camera_off
            val camBg = if (isCameraOn) ContextCompat.getDrawable(this, R.drawable.bg_circle_button)
                        else ContextCompat.getDrawable(this, R.drawable.bg_circle_button_active)
            btnCameraVideo.setImageResource(camIcon)
            btnCameraVideo.background = camBg
            
            // Alpha 0 hides the preview card but keeps it in the layout, so the constraint
            // positions do not shift.
            localVideoCard.alpha = if (isCameraOn) 1f else 0f
        }

        // Speaker Button logic
        val speakerBg = if (isSpeakerOn) ContextCompat.getDrawable(this, R.drawable.bg_circle_button_active)
                        else ContextCompat.getDrawable(this, R.drawable.bg_circle_button)
        btnSpeakerVideo.background = speakerBg
        btnSpeakerAudio.background = speakerBg
    }

    /**
     * Ticks once a second on the main looper and writes the same text to both timers, whichever
     * layout is shown.
     */
    private fun startCallTimer() {
        // Each further subscribed track restarts the one tick chain instead of adding a second one.
        timerHandler.removeCallbacksAndMessages(null)
        timerRunnable = Runnable {
            // Increments before formatting, so the first tick, posted with no delay, shows 00:01
            // right away.
            secondsElapsed++
            val mins = secondsElapsed / 60
            val secs = secondsElapsed % 60
            // Minutes are not wrapped into hours: 125 s gives "02:05", and 6000 s gives "100:00"
            // because %02d only sets a minimum width.
            val timeStr = String.format("%02d:%02d", mins, secs)
            txtTimerVideo.text = timeStr
            txtTimerAudio.text = timeStr
            
            // Reposts itself; the chain ends only when removeCallbacksAndMessages clears the
            // handler.
            timerHandler.postDelayed(timerRunnable!!, 1000)
        }
        timerHandler.post(timerRunnable!!)
    }

    /**
     * Leaving the app by the home action moves the call into a 3:4 portrait picture-in-picture
     * window on API 26 and above; on older versions the call just goes to the background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enter PiP Mode on Android 8.0+ (API 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(3, 4))
                .build()
            enterPictureInPictureMode(params)
        }
    }

    /**
     * Toggles the bars of both layouts together; the hidden layout stays unseen because its parent
     * container is GONE.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            // Hide control bars in PiP
            topBarVideo.visibility = View.GONE
            bottomBarVideo.visibility = View.GONE
            topBarAudio.visibility = View.GONE
            audioControlsGrid.visibility = View.GONE
            btnEndCallAudio.visibility = View.GONE
        } else {
            // Show control bars back
            topBarVideo.visibility = View.VISIBLE
            bottomBarVideo.visibility = View.VISIBLE
            topBarAudio.visibility = View.VISIBLE
            audioControlsGrid.visibility = View.VISIBLE
            btnEndCallAudio.visibility = View.VISIBLE
        }
    }

    private fun endCall() {
        // Let the rest of the app know the call was ended locally
        val localEndIntent = Intent("com.ralvinor.app.LOCAL_END_CALL")
        // setPackage keeps delivery of this broadcast inside this app.
        localEndIntent.setPackage(packageName)
        sendBroadcast(localEndIntent)
        disconnectAndExit()
    }

    /**
     * Runs the synchronous cleanup first, then disconnects in a coroutine. finish in finally
     * closes the screen even if disconnect throws.
     */
    private fun disconnectAndExit() {
        pulseAnimator?.cancel()
        timerHandler.removeCallbacksAndMessages(null)
        
        // Reset audio mode
        try {
            // Returns audio to normal mode and the earpiece, undoing setupAudioRouting.
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        lifecycleScope.launch {
            try {
                room.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                finish()
            }
        }
    }

    override fun onStart() { super.onStart() }
    override fun onStop() { super.onStop() }
    override fun onResume() { 
        super.onResume() 
        // start restarts the ring from its first frame after onPause cancelled it; video calls
        // have no animator to resume.
        if (callType == "audio") {
            pulseAnimator?.start()
        }
    }
    override fun onPause() { 
        super.onPause() 
        // Stops the pulse while the activity is not in the foreground.
        pulseAnimator?.cancel()
    }
    override fun onRestart() { super.onRestart() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the counter so the next instance can continue from it.
        outState.putInt("SECONDS_ELAPSED", secondsElapsed)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Falls back to 0 if the key is absent.
        secondsElapsed = savedInstanceState.getInt("SECONDS_ELAPSED", 0)
    }

    /**
     * Final cleanup. lifecycleScope is already cancelled here, so the room is disconnected
     * directly instead of in a coroutine.
     */
    override fun onDestroy() {
        super.onDestroy()
        pulseAnimator?.cancel()
        timerHandler.removeCallbacksAndMessages(null)
        try {
            // Errors from unregistering, such as the receiver not being registered, are swallowed.
            unregisterReceiver(endCallReceiver)
        } catch (e: Exception) {}
        
        room.disconnect()
        if (callType == "video") {
            // Renderers are released only for video calls, matching the only place they were
            // initialised.
            localVideoView.release()
            remoteVideoView.release()
        }
    }
}
