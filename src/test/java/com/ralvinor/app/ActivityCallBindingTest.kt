/*
 * Checks the generated binding of the call layout under Robolectric. inflate must fill each field
 * with the very view that an ID lookup finds, nested views included. bind on a tree that lacks a
 * view must throw a NullPointerException naming the first missing ID.
 */
package com.ralvinor.app

import android.view.LayoutInflater
import com.ralvinor.app.databinding.ActivityCallBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityCallBindingTest {
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun inflateBindsEveryViewOfTheLayout() {
        val binding = ActivityCallBinding.inflate(inflater)
        assertSame(binding.root.findViewById(R.id.localVideoView), binding.localVideoView)
        assertSame(binding.videoCallLayout.findViewById(R.id.bottomBarVideo), binding.bottomBarVideo)
        assertSame(binding.avatarContainer.findViewById(R.id.imgAvatarAudio), binding.imgAvatarAudio)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val root = ActivityCallBinding.inflate(inflater).root
        // Dropping the audio layout removes every view inside it, and the message names
        // audioAvatarRing as the first of those that bind looks up.
        root.removeView(root.findViewById(R.id.audioCallLayout))
        val error = runCatching { ActivityCallBinding.bind(root) }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.ralvinor.app:id/audioAvatarRing", (error as NullPointerException).message)
    }
}
