/*
 * Robolectric tests that each start the app on Phone, drive it with text steps such as taps,
 * swipes, waits and key presses, and then check the screen text, views, toasts and started
 * intents. All the helper extensions read from the activity that Phone holds. forget runs before
 * and after every test because the menu, music and product objects keep their state across tests.
 * Tests start with or without the storage grant, and those that play music rely on the songs Phone
 * supplies.
 */
package com.jalvero.ipod

import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.jalvero.ipod.menu.MainMenu
import com.jalvero.ipod.menu.MusicMenu
import com.jalvero.ipod.stubs.Phone
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheel
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.PreferenceHelper
import com.jalvero.ipod.utils.ProductsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** One test per job of JOBS.md, each played on the phone stand-in as a user plays it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /** MainMenu, MusicMenu and ProductsHelper are objects that outlive one test. */
    @Before
    @After
    fun forget() {
        // MainMenu keeps its built root in a private field; nulling it by reflection makes the
        // next get build a fresh menu without a Now Playing row.
        ReflectionHelpers.setStaticField(MainMenu::class.java, "menu", null)
        // Clears the song list and the fetched flag so that no library carries over into the next
        // test.
        MusicMenu.setMusic(emptyList())
        MusicMenu.hasFetchedMusic = false
        // No purchase or product list carries over either.
        ProductsHelper.purchased.clear()
        ProductsHelper.products.clear()
    }

    /**
     * Pieces are passed untrimmed: tap middle; swipe cw 1 sends tap middle, then swipe cw 1 with a
     * leading space.
     */
    private fun Phone.go(script: String) = script.split(";").forEach { step(it) }
    /**
     * Reads the texts of the menu that the list's adapter holds, not of the views, so rows
     * scrolled off screen count too.
     */
    private fun Phone.rows() = (activity.findViewById<RecyclerView>(R.id.list).adapter as MenuItemAdapter).menu.items.map { it.text }
    private fun Phone.text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun Phone.shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun Phone.bar(id: Int) = activity.findViewById<ProgressBar>(id).progress
    /**
     * Expects a ColorDrawable background; any other drawable makes the cast throw.
     */
    private fun Phone.color(id: Int) = (activity.findViewById<View>(id).background as ColorDrawable).color
    /**
     * True only when every fragment occurs in the screen text; a fragment may include newlines.
     */
    private fun Phone.has(vararg lines: String) = screen().let { s -> lines.all { it in s } }
    /**
     * The second line of the screen text names the active layer.
     */
    private fun Phone.layer() = screen().lines()[1].removePrefix("layer: ")
    /**
     * Per the tests below, this reads Play while music plays and Pause once it is paused.
     */
    private fun Phone.state() = activity.findViewById<View>(R.id.display_play_state).contentDescription
    private fun Phone.title() = text(R.id.now_playing_title)
    /**
     * Robolectric hands out each started intent only once, so a second call returns the next
     * intent or null.
     */
    private fun Phone.started() = shadowOf(activity).nextStartedActivity
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /** Music, Artists, Juno Park, Neon Streets: 1 of 2, 3:25. */
    private fun Phone.play() = go("tap middle; swipe cw 1; tap middle; tap middle; tap middle")

    /**
     * Colours and the wheel style are committed to preferences before start, so the very first
     * screen must already use them. The root must hold exactly five rows, with no Now Playing row
     * while nothing plays, and the header must show the battery charging.
     */
    @Test
    fun job01Start() {
        val app = RuntimeEnvironment.getApplication()
        fun res(id: Int) = ContextCompat.getColor(app, id)
        // commit writes synchronously, so the values exist before the activity reads them.
        PreferenceHelper.getPreferencesEditor(app).putInt("color", R.color.white_overlay).putInt("display_color", R.color.display_dark)
            .putInt("wheel_color", R.color.red_clickwheel).putInt("wheel_style", ClickWheel.STYLE_TOUCH).commit()
        Phone.start().apply {
            assertTrue(screen().startsWith("header: Click Wheel | state - | battery 80% charging\nlayer: menu\n"))
            assertEquals(listOf("Music", "Extras", "Settings", "Shuffle Songs", "Sleep"), rows())
            assertEquals(res(R.color.white_overlay) to res(R.color.display_dark), color(R.id.content) to color(R.id.display))
            val wheel = activity.findViewById<ClickWheel>(R.id.clickwheel)
            assertEquals(res(R.color.red_clickwheel) to ClickWheel.STYLE_TOUCH, wheel.wheelColor to wheel.wheelStyle)
        }
    }

    /**
     * Songs is row 3 of Music; nine clockwise steps put the cursor on row 9, and by then row 0
     * must have left the screen text. Each Menu tap goes back one level and keeps that level's
     * cursor.
     */
    @Test
    fun job02MenuNavigation() {
        Phone.start(grant = true).apply {
            go("tap middle; swipe cw 3; tap middle; swipe cw 9")
            assertTrue(screen(), has("> 9. Velvet Night") && !has(" 0. Autumn Rain"))
            step("tap menu")
            assertTrue(has("header: Music |", "> 3. Songs"))
            step("tap menu")
            assertTrue(has("> 0. Music"))
        }
    }

    /**
     * Without the storage grant, both Music and Shuffle Songs lead to the permissions layer, and
     * Menu leaves it. Clicking the panel must request READ_EXTERNAL_STORAGE, and after the grant
     * the pending Shuffle Songs plays with a queue of ten.
     */
    @Test
    fun job03StoragePermission() {
        Phone.start().apply {
            step("tap middle")
            assertTrue(has("layer: permissions\npanel: Allow access to your music. Press the middle button."))
            step("tap menu")
            assertEquals("menu", layer())
            go("swipe cw 3; tap middle") // Shuffle Songs
            assertEquals("permissions", layer())
            activity.findViewById<View>(R.id.permissions).performClick()
            assertTrue("android.permission.READ_EXTERNAL_STORAGE" in shadowOf(activity).lastRequestedPermission.requestedPermissions)
            go("grant; wait 600")
            assertEquals("now playing" to "1 of 10", layer() to text(R.id.now_playing_count))
        }
    }

    /**
     * Clearing the fetched flag after start keeps Music on the loading layer until
     * subscribeToMusic delivers the library; after that, the five music categories appear.
     */
    @Test
    fun job04LibraryLoading() {
        Phone.start(grant = true).apply {
            MusicMenu.hasFetchedMusic = false
            go("tap middle; tap middle")
            assertTrue(has("layer: loading\npanel: Loading music…"))
            activity.subscribeToMusic() // the service's list arrives
            step("wait 600")
            assertEquals("menu" to listOf("Playlists", "Artists", "Albums", "Songs", "Genres"), layer() to rows())
        }
    }

    /**
     * Walks Artists, one artist's albums with All first, one album's songs, then the rows of a
     * second artist, and finally the songs of the first genre.
     */
    @Test
    fun job05BrowseMusic() {
        Phone.start(grant = true).apply {
            go("tap middle; swipe cw 1; tap middle")
            assertEquals(listOf("Juno Park", "Mona Lake", "The Rivets"), rows())
            go("swipe cw 2; tap middle")
            assertEquals(listOf("All", "First Gear", "Second Gear"), rows())
            go("swipe cw 1; tap middle")
            assertEquals(listOf("Spark Plug", "Ignition", "Open Road"), rows())
            go("tap menu; tap menu; swipe ccw 1; tap middle")
            assertEquals(listOf("Velvet Night", "Blue Hour", "Autumn Rain"), rows())
            go("tap menu; tap menu; swipe cw 3; tap middle; tap middle")
            assertEquals(listOf("Autumn Rain", "Blue Hour", "Cruise Control", "Velvet Night"), rows())
        }
    }

    /**
     * Playing shows the title, artist, album and queue position, with a 3:25 duration. Progress is
     * checked with slack: at least 1500 ms over a 2000 ms wait. Once something plays, the root
     * gains Now Playing as its last row, row 5, which reopens the song.
     */
    @Test
    fun job06PlayASong() {
        Phone.start(grant = true).apply {
            play()
            assertTrue(has("now playing: Neon Streets | Juno Park | Night Bus | 1 of 2"))
            assertEquals("3:25" to "Play", text(R.id.now_playing_duration) to state())
            val at = bar(R.id.now_playing_progress)
            step("wait 2000")
            assertTrue(bar(R.id.now_playing_progress) >= at + 1500)
            assertEquals("0:03", text(R.id.now_playing_elapsed))
            go("tap menu; tap menu; tap menu; tap menu")
            assertEquals("Now Playing", rows().last())
            go("swipe cw 5; tap middle")
            assertEquals("now playing" to "Neon Streets", layer() to title())
        }
    }

    /**
     * Play toggles the state icon. A long press on previous must leave the bar under one second,
     * and a long press on next must move it by at least 5000 ms. A touch on next that is cancelled
     * after 500 ms must end that seek, so two more seconds add under 10000 ms and the wheel is no
     * longer pressed. Next and previous then move through the two-song queue.
     */
    @Test
    fun job07Transport() {
        Phone.start(grant = true).apply {
            play()
            step("tap play")
            assertEquals("Pause", state())
            step("tap play")
            assertEquals("Play", state())
            step("long prev")
            val at = bar(R.id.now_playing_progress)
            assertTrue(at < 1000)
            step("long next")
            assertTrue(bar(R.id.now_playing_progress) >= at + 5000)
            val held = bar(R.id.now_playing_progress)
            spot("next", true).let { touch(MotionEvent.ACTION_DOWN, it); step("wait 500"); touch(MotionEvent.ACTION_CANCEL, it) }
            step("wait 2000") // a parent took the gesture over: the seeks end with it
            assertTrue(bar(R.id.now_playing_progress) < held + 10000 && !activity.findViewById<View>(R.id.clickwheel).isPressed)
            step("tap next")
            assertEquals("Last Stop" to "2 of 2", title() to text(R.id.now_playing_count))
            step("tap prev")
            assertEquals("Neon Streets", title())
            // 206 s is longer than the 205 s of a 3:25 song, so the song's end must already have
            // started the second one.
            step("wait 206000") // Repeat All: the end of the song plays the next one
            assertEquals("Last Stop" to "Play", title() to state())
            step("long play")
            assertTrue(activity.isFinishing)
        }
    }

    /**
     * On Now Playing, a swipe shows the volume bar at 8, which hides again after 3.5 s, and the
     * volume key lowers it to 7. A middle tap switches to scrubbing, where one clockwise step adds
     * 5000 ms. The next middle tap shows album art, which returns to Now Playing after 3.5 s. Menu
     * first closes the scrub bar and then leaves for the menu.
     */
    @Test
    fun job08NowPlayingLayers() {
        Phone.start(grant = true).apply {
            play()
            step("swipe cw 1")
            assertEquals(true to 8, shown(R.id.now_playing_volume_controls) to bar(R.id.now_playing_volume))
            step("wait 3500")
            assertEquals(false, shown(R.id.now_playing_volume_controls))
            step("voldown")
            assertEquals(true to 7, shown(R.id.now_playing_volume_controls) to bar(R.id.now_playing_volume))
            go("wait 3500; tap middle")
            val at = bar(R.id.now_playing_scrub)
            step("swipe cw 1")
            assertEquals(true to at + 5000, shown(R.id.now_playing_scrub) to bar(R.id.now_playing_scrub))
            step("tap middle")
            assertEquals("album art", layer())
            step("wait 3500")
            assertEquals("now playing", layer())
            go("tap middle; tap menu")
            assertEquals("now playing" to false, layer() to shown(R.id.now_playing_scrub))
            step("tap menu")
            assertEquals("menu", layer())
        }
    }

    /**
     * Shuffle Songs from the root queues all ten songs; stepping through them with next must meet
     * each title exactly once, in an order other than alphabetical.
     */
    @Test
    fun job09ShuffleSongs() {
        Phone.start(grant = true).apply {
            go("swipe cw 3; tap middle")
            assertEquals("1 of 10", text(R.id.now_playing_count))
            val titles = (1..10).map { title().also { step("tap next") } }
            val library = listOf("Autumn Rain", "Blue Hour", "Cruise Control", "Ignition", "Last Stop", "Neon Streets", "Open Road", "Overdrive", "Spark Plug", "Velvet Night")
            assertEquals(library, titles.sorted())
            assertNotEquals(library, titles)
        }
    }

    /**
     * Checks, in turn, the Shuffle and Repeat values, the clicker's toast and sound-settings
     * intent, the folder rows, and the email, web and store intents of the About rows. Once
     * Download is turned off, both the song count and a new queue are 8. A cancelled Reset leaves
     * Shuffle On; after the following steps Shuffle is Off and Repeat is All, and the now playing
     * icons follow.
     */
    @Test
    fun job10Settings() {
        Phone.start(grant = true).apply {
            go("swipe cw 2; tap middle; swipe cw 1; tap middle; swipe cw 1; tap middle; swipe cw 1; tap middle")
            assertTrue(has("1. Shuffle  [On]", "2. Repeat  [One]"))
            go("swipe cw 1; tap middle; swipe cw 1; tap middle") // Clicker, Sound
            assertEquals("Turn on touch sounds to hear the clicker." to Settings.ACTION_SOUND_SETTINGS, toast() to started().action)
            go("tap menu; swipe cw 1; tap middle")
            assertEquals(listOf("Download/", "Music/"), rows())
            go("tap middle; tap menu; swipe ccw 4; tap middle; swipe cw 2; tap middle") // Download off; About, email
            assertEquals("mailto", started().data!!.scheme)
            go("swipe cw 1; tap middle")
            assertEquals("https://example.com", started().dataString)
            go("swipe cw 1; tap middle")
            assertEquals("market://details?id=com.jalvero.ipod", started().dataString)
            assertTrue(has("5. Version  [1.8]", "6. Songs  [8]"))
            go("tap menu; tap menu; swipe ccw 2; tap middle; swipe cw 3; tap middle; tap middle")
            assertTrue(has("now playing: Autumn Rain | Mona Lake | Blue Hours | 1 of 8"))
            assertEquals(true to true, shown(R.id.now_playing_shuffle) to shown(R.id.now_playing_repeat_all))
            go("tap menu; tap menu; tap menu; swipe cw 2; tap middle; swipe cw 7; tap middle; tap middle") // Reset, Cancel
            assertTrue(has("1. Shuffle  [On]"))
            go("tap middle; swipe cw 1; tap middle")
            assertTrue(has("1. Shuffle  [Off]", "2. Repeat  [All]"))
            assertEquals(false to true, shown(R.id.now_playing_shuffle) to shown(R.id.now_playing_repeat_all))
        }
    }

    @Test
    fun job11Playlists() {
        // A long middle press on a song opens Select Playlist with only New Playlist in it;
        // choosing that row creates On-The-Go 1, which then holds the added songs. Further long
        // presses offer to delete one song and then the whole playlist, which returns the display
        // to Music.
        Phone.start(grant = true).apply {
            go("tap middle; swipe cw 3; tap middle; long middle")
            assertEquals("Select Playlist" to listOf("New Playlist"), text(R.id.display_title) to rows())
            go("tap middle; swipe cw 1; long middle")
            assertEquals(listOf("New Playlist", "On-The-Go 1"), rows())
            go("swipe cw 1; tap middle; tap menu; swipe ccw 3; tap middle")
            assertEquals(listOf("On-The-Go 1"), rows())
            step("tap middle")
            assertEquals(listOf("Autumn Rain", "Blue Hour"), rows())
            step("long middle")
            assertEquals(listOf("Delete Autumn Rain", "Cancel"), rows())
            step("tap middle")
            assertEquals(listOf("Blue Hour"), rows())
            go("tap menu; long middle")
            assertEquals(listOf("Delete", "Cancel"), rows())
            step("tap middle")
            assertEquals("Music", text(R.id.display_title))
        }
    }

    /**
     * With no purchase, Brick shows its $2.99 price, and the failed payment returns to the menu
     * with a toast. Brick Trial opens the game, where three clockwise steps move the bat 120 along
     * x, 40 per step. The middle tap starts play, the score must rise within two seconds, and Menu
     * stops the game.
     */
    @Test
    fun job12BrickGame() {
        Phone.start().apply {
            go("swipe cw 1; tap middle; tap middle")
            assertTrue(has("> 0. Brick  [$2.99]\n  1. Brick Trial\n"))
            step("tap middle") // the store turns the payment down
            assertEquals("menu" to "The payment did not go through.", layer() to toast())
            go("swipe cw 1; tap middle")
            assertEquals("brick game" to "Score: 0", layer() to text(R.id.brick_score))
            val game = activity.findViewById<BrickGame>(R.id.brickGame)
            // bat is private, so reflection reads it, and its x is compared after the move.
            val bat = ReflectionHelpers.getField<BrickGame.Bat>(game, "bat")
            val x = bat.x
            step("swipe cw 3") // under the ball's fall, so it bounces back
            assertEquals(x + 120f, bat.x)
            step("tap middle")
            assertTrue(game.isPlaying())
            step("wait 2000")
            assertNotEquals("Score: 0", text(R.id.brick_score))
            step("tap menu")
            assertEquals("menu" to false, layer() to game.isPlaying())
        }
    }

    /**
     * The unplug step must pause playback, and battery 15 must show 15% in the header without the
     * charging mark.
     */
    @Test
    fun job13SystemEvents() {
        Phone.start(grant = true).apply {
            play()
            step("unplug")
            assertEquals("Pause", state())
            step("battery 15")
            assertTrue(screen().startsWith("header: Now Playing | state Pause | battery 15%\n"))
        }
    }

    /**
     * Moving onto a paid colour previews it on the content view but saves nothing, and the failed
     * payment keeps the black default saved. A purchase delivered through onPurchasesUpdated must
     * then remove the price, save blue and keep it after Menu leaves the colour list.
     */
    @Test
    fun job14Purchases() {
        Phone.start().apply {
            go("swipe cw 2; tap middle; swipe cw 5; tap middle; tap middle; swipe cw 2") // Theme, Background Color, Blue
            val (black, blue) = R.color.black_overlay to R.color.blue_overlay
            assertTrue(has("> 2. Blue  [$0.99]"))
            assertEquals(ContextCompat.getColor(activity, blue), color(R.id.content)) // previewed
            step("tap middle")
            val saved = PreferenceHelper.getPreferences(activity)
            assertEquals("The payment did not go through." to black, toast() to saved.getInt("color", black))
            val purchase = Purchase("""{"productId":"${ProductsHelper.BACKGROUND_BLUE}","purchaseState":0,"purchaseToken":"t"}""", "")
            activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase))
            step("wait 600")
            assertEquals(true to blue, has("> 2. Blue\n") to saved.getInt("color", black))
            step("tap menu")
            assertEquals(ContextCompat.getColor(activity, blue), color(R.id.content))
        }
    }
}
