package com.jalvero.ipod

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MotionEvent
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.BrickBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.LoadingBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.menu.MainMenu
import com.jalvero.ipod.menu.MusicMenu
import com.jalvero.ipod.menu.MusicPlaylistMenuItem
import com.jalvero.ipod.menu.MusicSongMenuItem
import com.jalvero.ipod.service.RetroPodService
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.PermissionsHelper
import com.jalvero.ipod.utils.PreferenceHelper
import com.jalvero.ipod.utils.ProductsHelper

// This excerpt is one section of the MainActivity class. It covers the long-press
// handlers for the click wheel, activity result and creation handling, billing
// setup, and the teardown and pause callbacks. The members it relies on are
// declared in the other sections:
//   private val adapter: MenuItemAdapter
//   private val clickerSoundPreference: BooleanPreference
//   private val layoutManager: LinearLayoutManager
//   internal val transportControls: MediaControllerCompat.TransportControls
//   private val wheelStylePreference: IntPreference
//   private fun animateSplashScreen()
//   internal fun formatTime(time: Long): String
//   private fun handlePurchase(purchase: Purchase)
//   private fun hideScrubControls()
//   private fun hideVolumeControls()
//   private fun onPermissionsClicked(view: View)
//   private fun onPlaybackStateUpdated(state: PlaybackStateCompat)
//   private fun performFeedback(click: Int)
//   private fun stopTimer()
//   private fun updatePlayState(state: Int)
//   fun setColors(animate: Boolean)
//   fun setWheelStyle(animate: Boolean, wheelStyle: Int)
//   fun sleep()
//   private inner class MediaBrowserConnectionCallback : MediaBrowserCompat.ConnectionCallback
//   inner class MediaControllerCallback : MediaControllerCompat.Callback
class MainActivity : Activity(),
        ClickWheelListener,
        MenuItemAdapter.MenuItemListener,
        PurchasesUpdatedListener,
        BrickGame.BrickGameListener {
    private val mediaControllerCallback = MediaControllerCallback()

    private lateinit var ui: ActivityFullscreenBinding
    private lateinit var header: HeaderBinding
    private lateinit var loadingContainer: LoadingBinding
    private lateinit var permissions: PermissionsBinding
    internal lateinit var np: NowPlayingBinding
    private lateinit var brickContainer: BrickBinding
    private lateinit var mBroadcastReceiver: BroadcastReceiver

    private lateinit var mediaBrowser: MediaBrowserCompat
    private lateinit var mediaBrowserConnectionCallback: MediaBrowserConnectionCallback
    private lateinit var mediaController: MediaControllerCompat

    private lateinit var billingClient: BillingClient

    override fun longFastForward(view: View) {
        // mediaController is lateinit and the browser connects asynchronously, so a long press
        // before it is assigned does nothing instead of throwing.
        if (!::mediaController.isInitialized) return
        // While the brick game is showing and running, the wheel belongs to the game and long
        // presses are ignored.
        if (brickContainer.brickGame.visibility == View.VISIBLE && brickContainer.brickGame.isPlaying()) return
        val playbackState = mediaController.playbackState
        // Seeking happens only for buffering, playing or paused; a null state or any other state
        // such as stopped leaves playback untouched.
        if (playbackState != null &&
                (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                        playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.state == PlaybackStateCompat.STATE_PAUSED)) {
            hideScrubControls()
            updatePlayState(4)
            // Skip ahead five seconds, but not past the end of the track
            var position = playbackState.position + 5000L
            // Clamp to the bar's maximum. For example, at 178000 ms with max 180000, 183000
            // becomes 180000.
            if (position > np.nowPlayingProgress.max) {
                position = np.nowPlayingProgress.max.toLong()
            }
            // The bar and elapsed time update before seekTo so the jump shows at once; the clamp
            // keeps the value within Int range.
            np.nowPlayingProgress.progress = position.toInt()
            np.nowPlayingElapsed.text = formatTime(position)
            transportControls.seekTo(position)
        }
    }

    override fun longMiddle(view: View) {
        if (!::mediaController.isInitialized) return
        // Without write permission, the permission is requested with code 2 and the press is
        // dropped, so it must be repeated after granting.
        if (!PermissionsHelper.hasWritePermissions(this)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
            return
        }
        val selectedItem = adapter.selectedItem
        // A song reached from a playlist gets that playlist's song options; any other song gets
        // the playlist selection menu.
        if (selectedItem is MusicSongMenuItem) {
            val lastMenuSelectedItem = adapter.lastMenuSelectedItem
            if (lastMenuSelectedItem is MusicPlaylistMenuItem) {
                adapter.menu = MusicMenu.getPlaylistSongOptionsMenu(this, lastMenuSelectedItem, selectedItem)
                header.displayTitle.text = adapter.menu.name
                performFeedback(0)
            } else {
                adapter.menu = MusicMenu.getSelectPlaylistMenu(this, selectedItem)
                header.displayTitle.text = adapter.menu.name
                performFeedback(0)
            }
        } else if (selectedItem is MusicPlaylistMenuItem) {
            adapter.menu = MusicMenu.getPlaylistOptionsMenu(this, selectedItem)
            header.displayTitle.text = adapter.menu.name
            performFeedback(0)
        }
    }

    override fun longPlayPause(view: View) {
        // This does not need the media controller, so it works before the browser connects.
        if (brickContainer.brickGame.visibility == View.VISIBLE && brickContainer.brickGame.isPlaying()) return
        performFeedback(0)
        sleep()
    }

    override fun longPressReleased(view: View) {
        // When a long scrub ends, the display is rebuilt from the real playback state, replacing
        // the values written during scrubbing.
        if (mediaBrowser.isConnected && ::mediaController.isInitialized) {
            if (brickContainer.brickGame.visibility == View.VISIBLE && brickContainer.brickGame.isPlaying()) return
            val playbackState = mediaController.playbackState
            if (playbackState != null &&
                    (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                            playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                            playbackState.state == PlaybackStateCompat.STATE_PAUSED)) {
                onPlaybackStateUpdated(playbackState)
            }
        }
    }

    override fun longRewind(view: View) {
        if (!::mediaController.isInitialized) return
        if (brickContainer.brickGame.visibility == View.VISIBLE && brickContainer.brickGame.isPlaying()) return
        val playbackState = mediaController.playbackState
        if (playbackState != null &&
                (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                        playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.state == PlaybackStateCompat.STATE_PAUSED)) {
            hideScrubControls()
            updatePlayState(5)
            // Skip back five seconds, but not before the start of the track
            var position = playbackState.position - 5000L
            // Clamp at the start. For example, 3000 - 5000 = -2000 becomes 0.
            if (position < 0L) {
                position = 0L
            }
            np.nowPlayingProgress.progress = position.toInt()
            np.nowPlayingElapsed.text = formatTime(position)
            transportControls.seekTo(position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All bindings share one root and must be assigned before any wheel or menu callback reads
        // these lateinit fields.
        ui = ActivityFullscreenBinding.inflate(layoutInflater)
        header = HeaderBinding.bind(ui.root)
        loadingContainer = LoadingBinding.bind(ui.root)
        brickContainer = BrickBinding.bind(ui.root)
        permissions = PermissionsBinding.bind(ui.root)
        np = NowPlayingBinding.bind(ui.root)
        setContentView(ui.root)

        setColors(animate = false)
        setWheelStyle(animate = false, wheelStyle = wheelStylePreference.get())

        animateSplashScreen()

        // The Play Billing library requires pending purchases to be enabled before build().
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val skuList = ProductsHelper.skus
                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                    // Details arrive later on a callback and are appended only when the result is
                    // OK and the list is non-null.
                    billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (skuDetails in skuDetailsList) {
                                ProductsHelper.products.add(skuDetails)
                            }
                        }
                    }
                    // Owned purchases are re-read on every setup and each one is passed to
                    // handlePurchase, so earlier purchases are restored after a restart.
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        result.purchasesList?.forEach { purchase ->
                            handlePurchase(purchase)
                        }
                    }
                }
            }

            // Nothing is retried here, so products and purchases stay as last loaded.
            override fun onBillingServiceDisconnected() {
            }
        })

        // Volume keys adjust media volume while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(applicationContext)
        mediaBrowser = MediaBrowserCompat(
                applicationContext,
                ComponentName(this, RetroPodService::class.java),
                mediaBrowserConnectionCallback, null
        )
        // The connection completes asynchronously, which is why the handlers check whether
        // mediaController is initialized.
        mediaBrowser.connect()

        header.displayTitle.text = getString(R.string.app_name)
        ui.clickwheel.setClickWheelListener(this)
        permissions.permissions.setOnClickListener { view ->
            onPermissionsClicked(view)
        }

        ui.list.apply {
            setHasFixedSize(true)
            itemAnimator = null
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = MenuItemAdapter(this@MainActivity, MainMenu.get(context))
            // Touches on the list are intercepted and never reach the items.
            addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                // The list is driven by the click wheel, so direct touches are swallowed
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = true
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs only for a connected browser. The callback is unregistered before
        // disconnecting, so it gets no further updates.
        if (mediaBrowser.isConnected) {
            mediaController.unregisterCallback(mediaControllerCallback)
            mediaBrowser.unsubscribe(mediaBrowser.root)
            mediaBrowser.disconnect()
        }
    }

    override fun onMenuUpdated() {
        val lastVisiblePosition = adapter.menu.lastVisiblePosition
        // Position 0 is the top and needs no scroll. Otherwise the list scrolls only when the
        // saved row is at or past the last fully visible one. For example, saved 12 with last
        // visible 7 scrolls to 12.
        if (lastVisiblePosition != 0 &&
                lastVisiblePosition >= layoutManager.findLastCompletelyVisibleItemPosition()) {
            ui.list.scrollToPosition(lastVisiblePosition)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from the request with code 1000, the clicker sound is turned on if system
        // sound effects are now enabled, and the selected row is redrawn.
        if (requestCode == 1000) {
            if (PreferenceHelper.hasSystemEnabled(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED)) {
                if (!clickerSoundPreference.isOn()) {
                    clickerSoundPreference.toggle()
                    adapter.notifyItemChanged(adapter.menu.selectedPosition)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Overlays and the timer are cleared so none is left running while the activity is paused.
        hideVolumeControls()
        hideScrubControls()
        stopTimer()
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so each
        // pause must follow a registration.
        unregisterReceiver(mBroadcastReceiver)
    }
}
