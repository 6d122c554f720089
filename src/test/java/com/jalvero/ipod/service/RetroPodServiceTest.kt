/*
 * Binds RetroPodService through Robolectric and drives it as a client would. It checks media
 * loading with and without permission, playing within a queue, skipping, repeat at the end of a
 * track, and shuffle. Every call is asynchronous, so each helper sends a request and then calls
 * settle. Settle runs the main looper until the callbacks have filled children, song, state or the
 * command answer. Connect must run first in each test: it sets up the permission, storage,
 * provider, the player's media info, the binding, the controller and the root subscription.
 */
package com.jalvero.ipod.service

import com.jalvero.ipod.MainActivity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.jalvero.ipod.stubs.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Drives RetroPodService as a client does: a MediaBrowserCompat, its session's MediaControllerCompat and the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class RetroPodServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the shadow of the main looper is fetched anew on each use.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var browser: MediaBrowserCompat
    private lateinit var controller: MediaControllerCompat
    private val controls get() = controller.transportControls
    /**
     * children, song and state stay null until the first callback fills them.
     */
    private var children: List<MediaItem>? = null
    private var song: MediaMetadataCompat? = null
    private var state: PlaybackStateCompat? = null
    private val events = mutableListOf<String?>()
    private val id get() = song?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

    /** Runs the main looper until [done], while the service loads in the background. */
    private fun settle(done: () -> Boolean) {
        // The deadline is ten seconds of wall-clock time. Sleeping 2 ms between rounds lets the
        // service's background loading move on.
        val deadline = System.currentTimeMillis() + 10_000
        do {
            // Runs every task posted to the main looper so far. That is where the browser,
            // controller and ResultReceiver callbacks arrive.
            looper.idle()
            if (done()) return
            Thread.sleep(2)
        } while (System.currentTimeMillis() < deadline)
        fail("timed out")
    }

    private fun connect(grant: Boolean) {
        // Granting before binding lets the service's first load see the permission.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        // ShadowMediaPlayer needs media info for each data source. This supplies the duration of
        // the provider song whose path matches.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            ShadowMediaPlayer.MediaInfo(MediaProvider.songs.first { DataSource.toDataSource(it.path) == source }.duration, 0)
        }
        val name = ComponentName(app, RetroPodService::class.java)
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)
        // Binding does not start services here, so the bind intent is mapped to the binder of a
        // service that Robolectric has set up.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, Robolectric.setupService(RetroPodService::class.java).onBind(bind))
        browser = MediaBrowserCompat(app, name, MediaBrowserCompat.ConnectionCallback(), null).apply { connect() }
        // The session token is only available once the browser is connected.
        settle { browser.isConnected }
        controller = MediaControllerCompat(app, browser.sessionToken)
        controller.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) { song = metadata }
            override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) { state = playbackState }
            override fun onSessionEvent(event: String?, extras: Bundle?) { events += event }
        })
        browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaItem>) { children = items }
        })
        // Without the permission, no children arrive until ACTION_LOAD_MEDIA succeeds, so the wait
        // only happens with a grant.
        if (grant) settle { children != null }
    }

    private fun command(name: String): Pair<Int, Bundle?> {
        var answer: Pair<Int, Bundle?>? = null
        // The answer is posted to the main looper, so settle's idle delivers it.
        controller.sendCommand(name, null, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { answer = resultCode to resultData }
        })
        settle { answer != null }
        return answer!!
    }

    /** "n of m" of the queue, from the service's answer to ACTION_PLAYLIST_INFO. */
    private fun place() = command(RetroPodService.ACTION_PLAYLIST_INFO).let { (code, data) ->
        assertEquals(Activity.RESULT_OK, code)
        // The position is 0-based. Song 1 in the queue 2, 1, 3 is at index 1, which gives 2 of 3.
        data!!.getInt(RetroPodService.PLAYLIST_POSITION) + 1 to data.getInt(RetroPodService.PLAYLIST_COUNT)
    }

    private fun play(id: String, queue: List<String>?) {
        // The queue travels as an ArrayList of ids under MainActivity.QUEUE. Null sends no extras.
        controls.playFromMediaId(id, queue?.let { Bundle().apply { putStringArrayList(MainActivity.QUEUE, ArrayList(it)) } })
        // It waits for the new id and PLAYING together, so metadata from the previous song is not
        // mistaken for it.
        settle { this.id == id && state?.state == PlaybackStateCompat.STATE_PLAYING }
    }

    private fun act(action: MediaControllerCompat.TransportControls.() -> Unit) {
        controls.action()
        // Any state other than BUFFERING ends the wait, so paused or stopped count as done too.
        settle { state?.state != PlaybackStateCompat.STATE_BUFFERING }
    }

    /** Lets the playing song run to its end. */
    private fun finish() {
        // Moves the looper's clock 100 ms past the song's duration, so the shadow player reaches
        // its end.
        looper.idleFor(Duration.ofMillis(song!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) + 100))
        settle { state?.state != PlaybackStateCompat.STATE_BUFFERING }
    }

    @Test
    fun loadMediaFailsWithoutPermissionThenAnswersOkAndTheRootListsTheSongs() {
        connect(grant = false)
        // Without the permission, the command answers RESULT_CANCELED and the session sends a
        // FAILURE event.
        assertEquals(Activity.RESULT_CANCELED, command(RetroPodService.ACTION_LOAD_MEDIA).first)
        assertEquals(listOf(RetroPodService.FAILURE), events)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(Activity.RESULT_OK, command(RetroPodService.ACTION_LOAD_MEDIA).first)
        settle { children != null }
        // Each song of the provider appears as a root child once the load succeeds.
        assertEquals(MediaProvider.songs.size, children!!.size)
        val cruise = children!!.single { it.description.title == "Cruise Control" }
        assertEquals(listOf("The Rivets", "Second Gear"), listOf(cruise.description.subtitle, cruise.description.description).map { "$it" })
        // The extras use the string values of the MediaMetadata genre and track number keys.
        assertEquals("Rock,Jazz" to 2L, cruise.description.extras!!.let { it.getString("android.media.metadata.GENRE") to it.getLong("android.media.metadata.TRACK_NUMBER") })
    }

    @Test
    fun aSongPlaysWithinItsQueueAndSkipsMoveInIt() {
        connect(grant = true)
        val album = listOf("2", "1", "3")
        // Song 1 plays inside the queue 2, 1, 3, so it is Ignition at 2 of 3.
        play("1", album)
        assertEquals("Ignition" to (2 to 3), song!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE) to place())
        act { skipToNext() }
        assertEquals("3" to (3 to 3), id to place())
        // On the last song of the queue, skip-to-next is dropped from the actions, and the next
        // skip stays on song 3.
        assertEquals(0L, state!!.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        act { skipToNext() }
        assertEquals("3", id)
        act { skipToPrevious() }
        act { skipToPrevious() }
        act { skipToPrevious() }
        // From song 3, two skips back reach 1 and then 2. The third stays on the first song.
        assertEquals("2" to (1 to 3), id to place())
        // Without a queue, the song makes a queue of its own: 1 of 1.
        play("7", null)
        assertEquals(1 to 1, place())
        act { playFromMediaId("99", null) }
        // Unknown id 99 leaves song 7 as the current song.
        assertEquals("7", id)
    }

    @Test
    fun theEndOfATrackFollowsRepeat() {
        connect(grant = true)
        play("4", listOf("4", "5"))
        finish()
        // The end of song 4 moves on to song 5 and keeps playing.
        assertEquals("5" to PlaybackStateCompat.STATE_PLAYING, id to state!!.state)
        finish()
        // The end of the last song, with no repeat set, stops on song 5.
        assertEquals("5" to PlaybackStateCompat.STATE_STOPPED, id to state!!.state)
        act { setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL) }
        act { play() }
        finish()
        // REPEAT_MODE_ALL wraps from the end of song 5 back to song 4.
        assertEquals("4" to PlaybackStateCompat.STATE_PLAYING, id to state!!.state)
        act { setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE) }
        finish()
        // REPEAT_MODE_ONE plays song 4 again, still at 1 of 2.
        assertEquals("4" to (1 to 2), id to place())
        act { setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL) }
        act { skipToNext() }
        act { skipToNext() }
        // In a queue of two with repeat all, two skips go from 4 to 5 and wrap back to 4.
        assertEquals("4" to PlaybackStateCompat.STATE_PLAYING, id to state!!.state)
    }

    @Test
    fun shuffleKeepsThePlayingSongAndShufflesTheRestOfTheQueue() {
        connect(grant = true)
        val all = children!!.map { it.mediaId!! }
        // Skips size - 1 times from the first song and collects each id. It returns the rest of
        // the queue in play order.
        fun order() = (2..all.size).map { act { skipToNext() }; id!! }
        play(all[0], all)
        // Without shuffle, the queue plays in the order given.
        assertEquals(all.drop(1), order())
        act { setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL) }
        play(all[0], all)
        // With shuffle on, the chosen song still opens at position 1 of the full queue.
        assertEquals(1 to all.size, place())
        val shuffled = order()
        // The rest of the queue holds the same songs, only in another order.
        assertEquals(all.drop(1).sorted(), shuffled.sorted())
        assertNotEquals(all.drop(1), shuffled)
    }
}
