package com.jalvero.ipod

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.android.billingclient.api.PurchasesUpdatedListener
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.menu.MainMenu
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.MenuItemAdapter

@Suppress("DEPRECATION", "PrivatePropertyName")
class MainActivity : Activity(), ClickWheelListener,
    MenuItemAdapter.MenuItemListener, PurchasesUpdatedListener,
    BrickGame.BrickGameListener {

    /**
     * Held as fields so that removeCallbacks can cancel the exact instance that postDelayed
     * scheduled.
     */
    private val hideScrubControlsRunnable = Runnable {
        hideScrubControls()
    }
    private val hideAlbumArtRunnable = Runnable {
        np.nowPlayingAlbumArt.setVisibility(View.GONE)
    }
    private val scrubAnimatorSet = AnimatorSet()
    private val albumArtAnimatorSet = AnimatorSet()

    private lateinit var mediaController: MediaControllerCompat
    private lateinit var ui: ActivityFullscreenBinding
    private lateinit var header: HeaderBinding
    internal lateinit var np: NowPlayingBinding


    private fun onNowPlaying(metadata: MediaMetadataCompat) {
        // A null or blank title counts as nothing playing.
        val isPlaying = !metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).isNullOrBlank()
        MainMenu.setNowPlaying(this, isPlaying)
        adapter.updateNowPlaying()

        // With nothing playing, the playlist is not queried and the view is only hidden if it is
        // showing.
        if (!isPlaying) {
            if (np.nowPlaying.visibility == View.VISIBLE) {
                hideNowPlaying()
            }
            return
        }

        // The reply may arrive after the rest of this method has run, so the count can update
        // later than the title and times.
        sendCommand("RetroPodService.ACTION_PLAYLIST_INFO", null) { resultCode, resultData ->
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                // The service's position counts from 0 but is shown counting from 1. If count is
                // missing it defaults to 1, so position 0 shows as 1 of 1.
                val position = resultData.getInt("RetroPodService.ACTION_PLAYLIST_INFO.position") + 1
                val count = resultData.getInt("RetroPodService.ACTION_PLAYLIST_INFO.count", 1)

                np.nowPlayingCount.text = getString(R.string.count, position, count)
            }
        }

        np.nowPlayingTitle.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        np.nowPlayingArtist.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        np.nowPlayingAlbum.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
        np.nowPlayingProgress.progress = 0
        np.nowPlayingElapsed.text = formatTime(0)
        // Only a positive duration is written. At zero or with no duration, the earlier text
        // stays.
        if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
            np.nowPlayingDuration.text =
                formatTime(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        }
        // The duration in milliseconds is narrowed to Int. This holds only below Int.MAX_VALUE ms,
        // about 24.8 days.
        np.nowPlayingProgress.max =
            metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        np.nowPlayingScrub.max =
            metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        loadAlbumArt(metadata, np.nowPlayingArt)
    }

    private fun onPlaybackStateUpdated(playbackState: PlaybackStateCompat) {
        // True while the scrub bar is fully shown, i.e. the user is seeking.
        fun scrubRunning() = np.nowPlayingScrub.visibility == View.VISIBLE && !scrubAnimatorSet.isRunning
        when (playbackState.state) {
            // Skip the update while the wheel is pressed or the user is seeking, so playback
            // events don't overwrite the state the gesture set.
            PlaybackStateCompat.STATE_PAUSED -> if (!ui.clickwheel.isPressed && !scrubRunning()) updatePlayState(playbackState.state)
            PlaybackStateCompat.STATE_PLAYING -> {
                if (!ui.clickwheel.isPressed && !scrubRunning()) updatePlayState(
                    playbackState.state
                )
                if (np.nowPlaying.visibility == View.VISIBLE) showNowPlaying()
            }
            PlaybackStateCompat.STATE_ERROR -> {
                header.displayTitle.text = getString(R.string.error)
                updatePlayState(playbackState.state)
                np.nowPlayingElapsed.text = null
                np.nowPlayingDuration.text = null
                // After an error the player is stopped, so it does not remain in the error state.
                transportControls.stop()
            }
            PlaybackStateCompat.STATE_NONE -> {
                updatePlayState(playbackState.state)
                if (np.nowPlayingScrub.visibility == View.VISIBLE) {
                    hideScrubControls()
                }
                MainMenu.setNowPlaying(this, false)
                adapter.updateNowPlaying()
            }
            PlaybackStateCompat.STATE_STOPPED -> updatePlayState(playbackState.state)
        }
    }

    private fun onRepeatModeUpdated(repeatMode: Int) {
        when (repeatMode) {
            PlaybackStateCompat.REPEAT_MODE_NONE -> np.nowPlayingRepeatAll.visibility = View.GONE
            PlaybackStateCompat.REPEAT_MODE_ONE -> {
                np.nowPlayingRepeatAll.setImageDrawable(
                    VectorDrawableCompat.create(
                        resources,
                        R.drawable.ic_repeat_one,
                        theme
                    )
                )
                np.nowPlayingRepeatAll.visibility = View.VISIBLE
            }
            PlaybackStateCompat.REPEAT_MODE_ALL -> {
                np.nowPlayingRepeatAll.setImageDrawable(
                    VectorDrawableCompat.create(
                        resources,
                        R.drawable.ic_repeat_all,
                        theme
                    )
                )
                np.nowPlayingRepeatAll.visibility = View.VISIBLE
            }
        }
    }

    private fun updateBrickScore(score: Int) {
        header.brickScore.text = score.toString()
    }

    private fun onShuffleModeUpdated(shuffleMode: Int) {
        np.nowPlayingShuffle.visibility =
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL)
                View.VISIBLE else View.GONE
    }

    private fun performFeedback(click: Int) {
        if (clickerPreference.isOn) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the app's own preference decide, even when system
            // haptics are off.
            ui.clickwheel.performHapticFeedback(
                HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
        }

        if (clickerSoundPreference.isOn) {
            // Posted to the UI thread so this is safe to call from off that thread.
            runOnUiThread { ui.clickwheel.playSoundEffect(click) }
        }
    }

    private fun showLargeAlbumArt() {
        // Already shown or animating: keep it up for another three seconds.
        if (albumArtAnimatorSet.isRunning || np.nowPlayingAlbumArt.visibility == View.VISIBLE) {
            // Remove the pending hide before posting it again, so the three-second delay restarts
            // instead of two hides being queued.
            np.nowPlayingAlbumArt.removeCallbacks(hideAlbumArtRunnable)
            np.nowPlayingAlbumArt.postDelayed(hideAlbumArtRunnable, 3000)
            return
        }

        // The set is reused across calls, so old listeners are cleared first; otherwise each call
        // would add another listener and the start and end steps would run several times.
        albumArtAnimatorSet.removeAllListeners()
        albumArtAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)

                stopTimer()
                hideScrubControls()
                loadAlbumArt(mediaController.metadata, np.nowPlayingArtLarge)
                np.nowPlayingAlbumArt.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // The now-playing view is hidden only after it has slid fully off screen.
                np.nowPlaying.visibility = View.GONE
                np.nowPlayingAlbumArt.postDelayed(hideAlbumArtRunnable, 3000)
            }
        })
        // The now-playing view slides left by one list width while the art comes in from the right
        // edge.
        albumArtAnimatorSet.playTogether(
            ObjectAnimator.ofFloat(
                np.nowPlaying,
                View.TRANSLATION_X,
                0f,
                -ui.list.width.toFloat()
            ),
            ObjectAnimator.ofFloat(
                np.nowPlayingAlbumArt,
                View.TRANSLATION_X,
                ui.list.width.toFloat(),
                0f
            )
        )
        albumArtAnimatorSet.setDuration(
            resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        )
        albumArtAnimatorSet.start()
    }

    fun showScrubControls() {
        // Already shown or animating: keep it up for another three seconds.
        if (scrubAnimatorSet.isRunning || np.nowPlayingScrub.visibility == View.VISIBLE) {
            np.nowPlayingScrub.removeCallbacks(hideScrubControlsRunnable)
            np.nowPlayingScrub.postDelayed(hideScrubControlsRunnable, 3000)
            return
        }

        // Same reason as the album art set: clear the old listeners before adding a new one.
        scrubAnimatorSet.removeAllListeners()
        scrubAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                np.nowPlayingScrub.visibility = View.VISIBLE
                // Scrubbing starts from the current playback position rather than from zero.
                np.nowPlayingScrub.progress = np.nowPlayingProgress.progress

                np.nowPlayingScrub.setOnSeekBarChangeListener(
                    ScrubSeekBarListener(
                        this@MainActivity
                    )
                )
            }

            override fun onAnimationEnd(animation: Animator) {
                // INVISIBLE rather than GONE keeps the progress bar's layout space, so the scrub
                // bar stays in place over it.
                np.nowPlayingProgress.visibility = View.INVISIBLE
                np.nowPlayingScrub.postDelayed(hideScrubControlsRunnable, 3000)
            }
        })
        scrubAnimatorSet.playTogether(
            ObjectAnimator.ofFloat(np.nowPlayingScrub, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(np.nowPlayingProgress, View.ALPHA, 1f, 0f)
        )
        scrubAnimatorSet.setDuration(
            resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        )
        scrubAnimatorSet.start()
    }

}
