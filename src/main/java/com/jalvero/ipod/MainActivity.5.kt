package com.jalvero.ipod

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.RecoverableSecurityException
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.os.Build
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.View
import android.view.View.TRANSLATION_X
import android.view.animation.AccelerateInterpolator

import com.android.billingclient.api.PurchasesUpdatedListener
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.LoadingBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.menu.MusicMenu
import com.jalvero.ipod.menu.MusicMenuItem
import com.jalvero.ipod.menu.PaidMenuItem
import com.jalvero.ipod.menu.ShuffleSongsMenuItem
import com.jalvero.ipod.music.Playlists
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.ProductsHelper

class MainActivity : Activity(),
    ClickWheelListener, MenuItemAdapter.MenuItemListener, PurchasesUpdatedListener,
    BrickGame.BrickGameListener {
    private lateinit var header: HeaderBinding
    private lateinit var loadingContainer: LoadingBinding
    private lateinit var mediaBrowser: MediaBrowserCompat
    private lateinit var mediaController: MediaControllerCompat
    internal lateinit var np: NowPlayingBinding
    private lateinit var permissions: PermissionsBinding
    private lateinit var ui: ActivityFullscreenBinding
    private val hideVolumeControlsRunnable = Runnable {
        // Both views move by this same width, read when the runnable runs, so the volume controls
        // slide back out exactly as far as the duration info slides back in.
        val width = np.nowPlayingDurationInfo.width.toFloat()
        np.nowPlayingVolumeControls.animate()
            .translationX(width)
            .withEndAction {
                // The duration info was set to GONE once the show animation ended, so it only
                // becomes visible again after the controls have left.
                np.nowPlayingDurationInfo.visibility = View.VISIBLE
            }
            .setInterpolator(AccelerateInterpolator(2f))
            .setDuration(500)
            .start()

        np.nowPlayingDurationInfo.animate()
            .translationX(0f)
            .setInterpolator(AccelerateInterpolator(2f))
            .setDuration(500)
            .start()
    }
    private val volumeAnimatorSet = AnimatorSet()
    private val loadingAnimatorSet = AnimatorSet()

    private fun showVolumeControls() {
        // `getStreamMinVolume` exists only from API 28. Older versions keep the bar's default
        // minimum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            np.nowPlayingVolume.min = audioManager.getStreamMinVolume(STREAM_MUSIC)
        }
        np.nowPlayingVolume.progress = audioManager.getStreamVolume(STREAM_MUSIC)
        np.nowPlayingVolume.max = audioManager.getStreamMaxVolume(STREAM_MUSIC)

        when {
            // Starts the slide-in only from the hidden, idle state. Otherwise the 3000 ms hide
            // timeout is just restarted, so a repeated volume key never stacks animations.
            !volumeAnimatorSet.isRunning && np.nowPlayingVolumeControls.visibility != View.VISIBLE -> {
                // The set is reused, so earlier listeners are dropped first. Otherwise each show
                // would run the end action once more and post extra hide callbacks.
                volumeAnimatorSet.removeAllListeners()
                volumeAnimatorSet.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        np.nowPlayingDurationInfo.visibility = View.GONE
                        np.nowPlayingVolumeControls.postDelayed(hideVolumeControlsRunnable, 3000)
                    }

                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        // Made visible at the start so the controls are seen sliding in from
                        // `width` to 0.
                        np.nowPlayingVolumeControls.visibility = View.VISIBLE
                    }
                })

                val width = np.nowPlayingDurationInfo.width.toFloat()
                volumeAnimatorSet.playTogether(
                    ObjectAnimator.ofFloat(np.nowPlayingVolumeControls, TRANSLATION_X, width, 0f),
                    ObjectAnimator.ofFloat(np.nowPlayingDurationInfo, TRANSLATION_X, 0f, -width)
                )

                volumeAnimatorSet.start()
            }
            else -> {
                // Reset timeout while already visible or animating
                np.nowPlayingVolumeControls.removeCallbacks(hideVolumeControlsRunnable)
                np.nowPlayingVolumeControls.postDelayed(hideVolumeControlsRunnable, 3000)
            }
        }
    }

    /**
     * Reschedules itself every 100 ms only while playing or buffering. Any other state, or a null
     * playback state, ends the loop until `startTimer` is called again.
     */
    private val updateProgressRunnable = Runnable {
        mediaController.playbackState?.let { state ->
            if (state.state == PlaybackStateCompat.STATE_BUFFERING || state.state == PlaybackStateCompat.STATE_PLAYING) {
                np.nowPlayingProgress.progress = state.position.toInt()
                np.nowPlayingElapsed.text = formatTime(state.position)
                startTimer()
            }
        }
    }

    private fun startTimer() {
        np.nowPlaying.postDelayed(updateProgressRunnable, 100)
    }

    private fun stopTimer() {
        np.nowPlaying.removeCallbacks(updateProgressRunnable)
    }

    fun subscribeToMusic() {
        mediaBrowser.subscribe(
            mediaBrowser.root,
            object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
                    super.onChildrenLoaded(parentId, children)
                    MusicMenu.setMusic(children)
                    adapter.notifyDataSetChanged()

                    when {
                        permissions.permissions.visibility == View.VISIBLE -> hidePermissions(true)
                        loadingContainer.loadingContainer.visibility == View.VISIBLE -> hideLoading(true)
                    }
                }
            }
        )
    }

    private fun updatePlayState(state: Int) {
        // Any state not listed here hides the indicator and returns before the `apply` block
        // below.
        val (iconRes, stringRes) = when (state) {
            PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> Pair(
                R.drawable.ic_play_arrow_white_24dp,
                R.string.play
            )
            PlaybackStateCompat.STATE_PAUSED -> Pair(
                R.drawable.ic_pause_white_24dp,
                R.string.pause
            )
            PlaybackStateCompat.STATE_FAST_FORWARDING -> Pair(
                R.drawable.ic_fast_forward_white_24dp,
                R.string.fast_forward
            )
            PlaybackStateCompat.STATE_REWINDING -> Pair(
                R.drawable.ic_fast_rewind_white_24dp,
                R.string.rewind
            )
            else -> {
                header.displayPlayState.visibility = View.GONE
                return
            }
        }
        header.displayPlayState.apply {
            setImageResource(iconRes)
            contentDescription = getString(stringRes)
            visibility = View.VISIBLE
        }
    }

    override fun addToPlaylist(playlistId: String, songId: String) {
        try {
            // Only `SecurityException` is caught. A non-numeric `playlistId` makes `toLong()`
            // throw out of this method.
            Playlists.addSongsToPlaylist(this, playlistId.toLong(), songId)
            adapter.moveBack()
        } catch (e: SecurityException) {
            // `RecoverableSecurityException` exists only from API 29. On older versions, or for
            // any other `SecurityException`, the error is dropped and the menu does not move back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                when (e) {
                    is RecoverableSecurityException -> {
                        startIntentSenderForResult(
                            e.userAction.actionIntent.intentSender,
                            2000,
                            null,
                            0,
                            0,
                            0,
                            null
                        )
                    }
                }
            }
        }
    }

    override fun createNewPlaylist(songId: String, onTheGoCount: Int) {
        // The new name uses the next number, e.g. `onTheGoCount` 2 gives 3 in the on_the_go
        // string.
        val uri = Playlists.createPlaylist(this, getString(R.string.on_the_go, onTheGoCount + 1))
        uri?.let {
            // The last path segment of the returned uri is used as the playlist id. If the uri is
            // null, no song is added, but the playlists are still refreshed.
            val last = it.pathSegments.last()
            addToPlaylist(last, songId)
        }
        MusicMenu.updatePlaylists(this)
    }

    override fun deletePlaylist(playlistId: String) {
        val count = Playlists.deletePlaylist(this, playlistId)
        // The playlists menu is refreshed only when a row was actually deleted.
        if (count > 0) {
            MusicMenu.updatePlaylists(this)
        }
        adapter.moveBack()
        // When no playlists remain, a second step back leaves the now-empty playlists menu.
        if (!MusicMenu.hasPlaylists()) {
            adapter.moveBack()
        }
    }

    override fun deletePlaylistSong(playlistId: String, songId: String) {
        Playlists.deletePlaylistSong(this, playlistId.toLong(), songId)
        adapter.moveBack()
        adapter.moveBack()
        adapter.selectItem(hasPermissions())
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return when (event?.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Flags 0 show no system volume UI. The controls are shown only when now playing
                // is visible. A null event has a null key code and falls to `super`.
                audioManager.adjustStreamVolume(
                    STREAM_MUSIC,
                    when (event?.keyCode) {
                        KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
                        else -> AudioManager.ADJUST_LOWER
                    },
                    0
                )
                if (np.nowPlaying.visibility == View.VISIBLE) {
                    showVolumeControls()
                }
                // Volume keys are always consumed here, so the system never handles them.
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    /**
     * Null when no loaded product has this sku.
     */
    override fun getProduct(item: PaidMenuItem) =
        ProductsHelper.products.firstOrNull { it.sku == item.sku }

    override fun hasItem(item: PaidMenuItem) =
        ProductsHelper.purchased.any { it.sku == item.sku }

    fun hideLoading(hasLoaded: Boolean) {
        // Calls made while the animation runs are ignored rather than restarted.
        if (loadingAnimatorSet.isRunning) {
            return
        }

        loadingAnimatorSet.removeAllListeners()
        loadingAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                loadingContainer.loadingContainer.visibility = View.GONE
                // A shuffle item is selected only after the list has finished sliding in. A music
                // item is selected as soon as it starts.
                if (hasLoaded && adapter.selectedItem is ShuffleSongsMenuItem) {
                    adapter.selectItem(hasPermissions())
                    performFeedback(KeyEvent.KEYCODE_UNKNOWN)
                }
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                ui.list.visibility = View.VISIBLE
                if (hasLoaded && adapter.selectedItem is MusicMenuItem) {
                    adapter.selectItem(hasPermissions())
                    header.displayTitle.text = adapter.menu.name
                    performFeedback(KeyEvent.KEYCODE_UNKNOWN)
                }
            }
        })

        val width = ui.list.width.toFloat()
        // After loading, the loading view leaves to the left and the list enters from the right.
        // Otherwise both move the opposite way.
        if (hasLoaded) {
            loadingAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(loadingContainer.loadingContainer, TRANSLATION_X, 0f, -width),
                ObjectAnimator.ofFloat(ui.list, TRANSLATION_X, width, 0f)
            )
        } else {
            loadingAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(loadingContainer.loadingContainer, TRANSLATION_X, 0f, width),
                ObjectAnimator.ofFloat(ui.list, TRANSLATION_X, -width, 0f)
            )
        }
        loadingAnimatorSet.duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        loadingAnimatorSet.start()
    }

    fun initSettings() {
        // Each setting is refreshed before its mode callback receives the current value. Shuffle
        // is passed as 1 or 0.
        onSettingUpdated("repeat")
        onRepeatModeUpdated(repeatMode)
        onSettingUpdated("shuffle")
        onShuffleModeUpdated(if (shufflePreference.isOn()) 1 else 0)
    }
}
