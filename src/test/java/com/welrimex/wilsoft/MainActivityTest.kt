/*
 * Drives MainActivity under Robolectric and checks its behaviour through the views, the attached
 * player and the recorded intents. Each test starts from Launch.launch and finds tiles with
 * Launch.tiles, in layout order. Taps go through performClick, and the main looper is run where
 * the test needs the player's state. The tests cover the grid, tapping to play, recreation,
 * destroy, the options menu and back. Tests that leave a player running release it at the end.
 */
package com.welrimex.wilsoft

import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The PlayerView must already have a player attached when the activity launches; the !! fails
     * the test otherwise.
     */
    private fun player(activity: MainActivity) = activity.findViewById<PlayerView>(R.id.player_view).player!!

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)

    private fun assertPlaying(activity: MainActivity, url: String) {
        val player = player(activity)
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // One item after two taps shows that a tap replaces the queue instead of adding to it.
        assertEquals(1, player.mediaItemCount)
        assertTrue(player.playWhenReady)
        // Any state other than IDLE means the player was prepared, not just given a media item.
        assertTrue(player.playbackState != Player.STATE_IDLE)
    }

    /**
     * Each call takes the next recorded intent off the queue, so the order of calls matters.
     */
    private fun nextStartedService() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    private fun nextStoppedService() = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService

    @Test
    fun launchShowsTheStationGridAndStartsTheService() {
        val activity = Launch.launch().get()
        val tiles = Launch.tiles(activity)
        assertEquals(40, tiles.size)
        assertEquals(3, (activity.findViewById<RecyclerView>(R.id.radio_list).layoutManager as GridLayoutManager).spanCount)
        // 40 tiles in 3 columns make 13 full rows plus one row holding a single tile, which gives
        // 14 distinct top edges.
        assertEquals(14, tiles.groupBy { it.top }.size)
        assertEquals(listOf("Sendero", "Piedra Viva", "FM del Rey"), tiles.take(3).map { Launch.text(it, R.id.radio_name).toString() })
        // Forty distinct names show that no station appears twice.
        assertEquals(40, tiles.map { Launch.text(it, R.id.radio_name) }.toSet().size)
        val last = tiles.last()
        assertEquals("Surdeste", Launch.text(last, R.id.radio_name).toString())
        assertEquals("Triunfo km9 | +595900000038", Launch.text(last, R.id.radio_description).toString())
        assertEquals(R.drawable.surdeste, shadowOf(last.findViewById<ImageView>(R.id.radio_image).drawable).createdFromResId)
        assertEquals(View.VISIBLE, text(activity, R.id.now_playing_text).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.player_view).visibility)
        // Launching alone starts the audio service, before any tap.
        assertEquals(AudioService::class.java.name, nextStartedService().component!!.className)
    }

    @Test
    fun tapPlaysTheStationAndASecondTapReplacesIt() {
        val activity = Launch.launch().get()
        val tiles = Launch.tiles(activity)
        tiles[0].performClick()
        // Runs the work queued on the main thread so the player's state has settled before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertPlaying(activity, "https://radio.example:8040/stream")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.player_view).visibility)
        assertEquals(View.GONE, text(activity, R.id.now_playing_text).visibility)

        // Index 39 is the last tile, the same station checked at the end of the launch test.
        tiles[39].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertPlaying(activity, "https://radio.example:8002/stream")
        assertEquals("Sonando ahora: Surdeste", text(activity, R.id.now_playing_text).text.toString())
        assertEquals("Triunfo km9 | +595900000038", text(activity, R.id.now_playing_description).text.toString())
        assertEquals(View.VISIBLE, text(activity, R.id.now_playing_description).visibility)
        // Releases the player so its playback thread does not outlive the test.
        player(activity).release()
    }

    @Test
    fun recreationPlaysTheSavedStationAgainOrStaysIdle() {
        val chosen = Launch.launch()
        // The second tile is tapped before the recreate, so the choice must come back through the
        // saved state.
        Launch.tiles(chosen.get())[1].performClick()
        val restored = chosen.recreate().get()
        assertPlaying(restored, "https://radio.example:8034/stream")
        assertEquals("Sonando ahora: Piedra Viva", text(restored, R.id.now_playing_text).text.toString())
        assertEquals("Central | +595900000002", text(restored, R.id.now_playing_description).text.toString())
        player(restored).release()

        // A recreate with no station chosen must leave the new player empty and idle.
        val idle = Launch.launch().recreate().get()
        assertNull(player(idle).currentMediaItem)
        assertEquals(Player.STATE_IDLE, player(idle).playbackState)
    }

    @Test
    fun destroyReleasesThePlayer() {
        val controller = Launch.launch()
        // The playback looper's thread belongs to this player, and the test ends only when that
        // thread does.
        val playbackThread = (player(controller.get()) as ExoPlayer).playbackLooper.thread
        controller.destroy()
        // Waits up to five seconds for release to end the thread; if it is still alive after that,
        // the assert fails.
        playbackThread.join(5000)
        assertFalse(playbackThread.isAlive)
    }

    @Test
    fun menuSharesShowsTheProgrammerAndExits() {
        val activity = Launch.launch().get()
        val menu = shadowOf(activity).optionsMenu
        assertEquals(listOf("Compartir", "Programador", "Salir"),
            listOf(R.id.compartir, R.id.programador, R.id.exit).map { menu.findItem(it).title.toString() })

        shadowOf(activity).clickMenuItem(R.id.compartir)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=com.welrimex.wilsoft"))

        shadowOf(activity).clickMenuItem(R.id.programador)
        assertEquals("Una programación más de desarrollador.example", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)

        shadowOf(activity).clickMenuItem(R.id.exit)
        // Exit asks for the audio service to stop before it finishes the activity.
        assertEquals(AudioService::class.java.name, nextStoppedService().component!!.className)
        assertTrue(activity.isFinishing)
        // Beyond finishing, exit kills the process, which the shadow records by pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun backStopsTheServiceAndFinishes() {
        val activity = Launch.launch().get()
        // Back does the same service stop and finish as the exit item, but leaves the process
        // alive.
        activity.onBackPressed()
        assertEquals(AudioService::class.java.name, nextStoppedService().component!!.className)
        assertTrue(activity.isFinishing)
    }
}
