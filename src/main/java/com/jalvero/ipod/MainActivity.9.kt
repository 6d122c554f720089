package com.jalvero.ipod

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import androidx.core.app.ActivityCompat
import com.android.billingclient.api.PurchasesUpdatedListener
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.BrickBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.LoadingBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.service.PlaybackState
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.StorageHelper

/**
 * Full-screen activity that routes click-wheel gestures to whichever layer is showing (now-playing
 * overlays, brick game, permission or loading screens, then the menu) and mirrors media session
 * state.
 */
class MainActivity : Activity(), ClickWheelListener, MenuItemAdapter.MenuItemListener,
    PurchasesUpdatedListener, BrickGame.BrickGameListener {

    companion object

    private lateinit var ui: ActivityFullscreenBinding
    private lateinit var np: NowPlayingBinding
    private lateinit var brickContainer: BrickBinding
    private lateinit var header: HeaderBinding
    private lateinit var permissions: PermissionsBinding
    private lateinit var loadingContainer: LoadingBinding

    /**
     * While this set is running, swipes and middle taps do not act on the now-playing screen.
     */
    private val nowPlayingAnimatorSet = AnimatorSet()

    inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onQueueTitleChanged(title: CharSequence?) {
            super.onQueueTitleChanged(title)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Null metadata or state is swapped for a sentinel, so the handlers never receive
            // null.
            onNowPlaying(metadata ?: PlaybackState.NOTHING_PLAYING)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            onPlaybackStateUpdated(state ?: PlaybackState.EMPTY_PLAYBACK_STATE)
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            onRepeatModeUpdated(repeatMode)
        }

        override fun onShuffleModeChanged(shuffleMode: Int) {
            onShuffleModeUpdated(shuffleMode)
        }

        override fun onSessionDestroyed() {
            // A destroyed session goes through the same path as a suspended browser connection.
            mediaBrowserConnectionCallback.onConnectionSuspended()
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)
            when(event) {
                "RetroPodService.FAILURE" -> {
                    // Retry loading the media library once storage is available
                    if (StorageHelper.isMounted()) {
                        // The media library is subscribed only after the load command returns.
                        // While storage is unmounted, the failure is ignored.
                        sendCommand(
                            "RetroPodService.ACTION_LOAD_MEDIA",
                            null
                        ) { _, _ ->
                            subscribeToMusic()
                        }
                    }
                }
            }
        }

        override fun onSessionReady() {
            super.onSessionReady()
            // Fills now-playing with whatever the session already holds, or NOTHING_PLAYING.
            onNowPlaying(mediaController.metadata ?: PlaybackState.NOTHING_PLAYING)
        }

        override fun onAudioInfoChanged(info: MediaControllerCompat.PlaybackInfo?) {
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
        }
    }

    private val mediaControllerCallback = MediaControllerCallback()
    
    private lateinit var mediaBrowserConnectionCallback: MediaBrowserConnectionCallback
    private lateinit var mediaBrowser: MediaBrowserCompat

    private lateinit var mediaController: MediaControllerCompat

    override fun swipeUp(view: View) {
        // Haptic feedback fires only when the swipe actually changed something.
        var clicked = false

        if (np.nowPlayingScrub.visibility == View.VISIBLE) {
            // At zero there is nothing to rewind, so the swipe gives no feedback.
            if (np.nowPlayingScrub.progress != 0) {
                clicked = true
                // Scrub back by five seconds
                np.nowPlayingScrub.progress -= 5000
                updatePlayState(PlaybackStateCompat.STATE_REWINDING)
            }
        }

        else if (np.nowPlaying.visibility == View.VISIBLE &&
            !nowPlayingAnimatorSet.isRunning) {
            // At minimum volume nothing is lowered and no feedback fires, but the controls are
            // still shown.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != minVolume) {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    0
                )
                clicked = true
            }
            showVolumeControls()
        }

        else if (brickContainer.brickGame.visibility == View.VISIBLE) {
            brickContainer.brickGame.onSwipeLeft()
        }
        else if (!isLoadingScreenVisible()) {
            val oldPos = adapter.menu.selectedPosition
            if (oldPos > 0) {
                clicked = true
                val newPos = oldPos - 1
                adapter.menu.selectedPosition = newPos
                // Redraws both affected rows. For example, moving from 3 to 2 refreshes rows 2 and
                // 3.
                adapter.notifyItemRangeChanged(newPos, 2)
                val firstPos = layoutManager.findFirstVisibleItemPosition()
                // Scrolls only when the selection reaches or passes the top visible row.
                if (newPos <= firstPos) {
                    ui.list.scrollToPosition(newPos)
                }
                onNewItemSelected()
            }
        }

        if (clicked) {
            performFeedback(2)
        }
    }

    override fun tapFastForward(view: View) {
        performFeedback(0)
        // The controller is set only in onConnected. Taps before that give feedback and do nothing
        // else.
        if (!::mediaController.isInitialized) return
        mediaController.playbackState?.let { state ->
            if (state.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
                hideScrubControls()
                hideVolumeControls()
                transportControls.skipToNext()
            }
        }
    }

    override fun tapMenu(view: View) {
        performFeedback(0)
        // Checks run from the innermost overlay outward, so one tap closes one layer.
        if (np.nowPlayingAlbumArt.visibility == View.VISIBLE) {
            hideLargeAlbumArt()
        }
        else if (np.nowPlayingScrub.visibility == View.VISIBLE) {
            hideScrubControls()
        }
        else if (np.nowPlaying.visibility == View.VISIBLE) {
            hideNowPlaying()
        }
        else if (brickContainer.brickGame.visibility == View.VISIBLE) {
            stopPlayingBrick()
        }
        else if (permissions.permissions.visibility == View.VISIBLE) {
            header.displayTitle.text = adapter.menu.name
            hidePermissions(false)
        }
        else if (loadingContainer.loadingContainer.visibility == View.VISIBLE) {
            header.displayTitle.text = adapter.menu.name
            hideLoading(false)
        }
        else {
            // Saved before moving back so this menu can restore its scroll position later.
            adapter.menu.lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
            adapter.moveBack()
            header.displayTitle.text = adapter.menu.name
        }
    }

    /**
     * The order matters because several now-playing views can be visible at once.
     */
    override fun tapMiddle(view: View) {
        if (np.nowPlayingAlbumArt.visibility == View.VISIBLE) {
            hideLargeAlbumArt()
        }
        else if (np.nowPlayingScrub.visibility == View.VISIBLE) {
            showLargeAlbumArt()
        }
        else if (np.nowPlayingVolumeControls.visibility == View.VISIBLE) {
            hideVolumeControls()
        }
        else if (np.nowPlaying.visibility == View.VISIBLE &&
            !nowPlayingAnimatorSet.isRunning) {
            showScrubControls()
        }
        else if (brickContainer.brickGame.visibility == View.VISIBLE) {
            brickContainer.brickGame.startGame()
        }
        else if (permissions.permissionsLoading.visibility == View.VISIBLE ||
            loadingContainer.loadingContainer.visibility == View.VISIBLE) {
            // Nothing to select while loading
        }
        else if (!hasPermissions() &&
            permissions.permissions.visibility == View.VISIBLE
        ) {
            // Feedback is given here and the method returns, so the shared feedback below does not
            // fire a second time.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                1
            )
            performFeedback(0)
            return
        }
        else {
            // Whether permissions are granted is passed to the menu as a flag.
            adapter.selectItem(hasPermissions())
            header.displayTitle.text = adapter.menu.name
        }
        performFeedback(0)
    }

    override fun tapPlayPause(view: View) {
        performFeedback(0)
        if (!::mediaController.isInitialized) return
        mediaController.playbackState?.apply {
            when {
                // Buffering and playing are checked first, so pause wins over play.
                state == PlaybackStateCompat.STATE_BUFFERING ||
                state == PlaybackStateCompat.STATE_PLAYING -> {
                    hideScrubControls()
                    transportControls.pause()
                }
                // `and` binds tighter than `!=`, and `&&` tighter than `||`. Play happens when
                // ACTION_PLAY is offered, or when ACTION_PLAY_PAUSE is offered and the state is
                // PAUSED.
                actions and PlaybackStateCompat.ACTION_PLAY != 0L ||
                actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
                state == PlaybackStateCompat.STATE_PAUSED -> {
                    hideScrubControls()
                    hideVolumeControls()
                    transportControls.play()
                }
            }
        }
    }

    override fun tapRewind(view: View) {
        performFeedback(0)

        if (!::mediaController.isInitialized) return
        mediaController.playbackState?.let { state ->
            if (state.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
                hideScrubControls()
                hideVolumeControls()
                transportControls.skipToPrevious()
            }
        }
    }

    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {

        override fun onConnected() {
            // The callback is registered before subscribing, so metadata and state changes from
            // the subscription are not missed.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(mediaControllerCallback)
            }

            // Without storage permission, neither the music subscription nor the settings are
            // initialised.
            if (hasPermissions()) {
                subscribeToMusic()
                initSettings()
            }
        }

        override fun onConnectionSuspended() { }

        override fun onConnectionFailed() { }
    }
}
