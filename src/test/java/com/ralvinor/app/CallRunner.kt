/*
 * Runs the call screen under Robolectric in wall-clock time. The choreographer is paused, and each
 * loop round sleeps 100 ms and then idles the main looper by the same 100 ms, so socket events and
 * the screen's timers advance together. Each round sums up the visible layout's texts in one line,
 * printed only when it changes. At the end the window is drawn to a PNG, and the run reports
 * whether LOCAL_END_CALL was broadcast.
 */
package com.ralvinor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the call screen as the app does, with the Intent extras CALL_TYPE, WS_URL, TOKEN, SENDER_NAME
 * and SENDER_PHOTO taken from -D properties or the environment, and runs it in real time until it ends or
 * SECONDS (default 60) pass, printing what it shows. Not a test: the README's command names it, and the
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallRunner {
    /**
     * A -D system property wins over an environment variable of the same name.
     */
    private fun setting(name: String): String? = System.getProperty(name) ?: System.getenv(name)

    @Test
    fun run() {
        // Frames follow the clock that this loop moves in real time, and add none of their own.
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, CallActivity::class.java)
        for (name in listOf("CALL_TYPE", "WS_URL", "TOKEN", "SENDER_NAME", "SENDER_PHOTO")) {
            // An unset setting leaves its extra out, so the screen sees it as missing.
            setting(name)?.let { intent.putExtra(name, it) }
        }
        val controller = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        val activity = controller.get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        var shown = ""
        var tenths = 0
        // Counted in tenths of a second: SECONDS 60 allows 600 rounds of 100 ms.
        while (!activity.isFinishing && tenths < (setting("SECONDS") ?: "60").toInt() * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            tenths++
            val now = if (activity.findViewById<View>(R.id.videoCallLayout).visibility == View.VISIBLE) {
                val status = activity.findViewById<TextView>(R.id.txtStatusVideo)
                "video layout, status " + (if (status.visibility == View.VISIBLE) "\"${status.text}\"" else "hidden") +
                    ", timer " + text(R.id.txtTimerVideo)
            } else {
                "audio layout, name \"${text(R.id.txtNameAudio)}\", call type \"${text(R.id.txtCallTypeAudio)}\", timer " +
                    text(R.id.txtTimerAudio)
            }
            // The stamp is tenths divided by ten, so round 15 prints as 1.5 s.
            if (now != shown) println("[%5.1f s] %s".format(tenths / 10.0, now))
            shown = now
        }
        // Native graphics mode makes this drawing produce real pixels at the decor view's laid-out
        // size.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The process id keeps the screenshots of separate runs apart.
        val png = "target/call-screen-${ProcessHandle.current().pid()}.png"
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Any LOCAL_END_CALL counts here, whatever its package.
        val localEnd = shadowOf(app).broadcastIntents.any { it.action == "com.ralvinor.app.LOCAL_END_CALL" }
        println((if (activity.isFinishing) "Screen ended" else "Time is up: screen closed") +
            "; LOCAL_END_CALL " + (if (localEnd) "sent" else "not sent") + "; screenshot $png")
        // Takes the activity through the rest of its lifecycle whether or not it finished.
        controller.pause().stop().destroy()
    }
}
