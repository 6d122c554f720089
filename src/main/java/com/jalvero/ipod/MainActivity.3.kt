package com.jalvero.ipod

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
import android.view.SoundEffectConstants
import android.view.View
import android.view.View.ALPHA
import android.view.View.TRANSLATION_X
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bumptech.glide.Glide
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.LoadingBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.menu.BackgroundColorMenuItem
import com.jalvero.ipod.menu.DisplayColorMenuItem
import com.jalvero.ipod.menu.MusicMenuItem
import com.jalvero.ipod.menu.ShuffleSongsMenuItem
import com.jalvero.ipod.menu.WheelColorMenuItem
import com.jalvero.ipod.menu.WheelStyleMenuItem
import com.jalvero.ipod.service.extensions.toUri
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.MenuItemAdapter

class MainActivity : Activity(), ClickWheelListener,
    MenuItemAdapter.MenuItemListener, PurchasesUpdatedListener, BrickGame.BrickGameListener {
    internal lateinit var np: NowPlayingBinding
    private lateinit var permissions: PermissionsBinding
    private lateinit var loadingContainer: LoadingBinding
    private lateinit var header: HeaderBinding
    private lateinit var ui: ActivityFullscreenBinding
    private val hideVolumeControlsRunnable = Runnable { hideVolumeControls() }
    private val hideScrubControlsRunnable = Runnable { hideScrubControls() }
    private val volumeAnimatorSet = AnimatorSet()
    private val scrubAnimatorSet = AnimatorSet()
    private val permissionsAnimatorSet = AnimatorSet()

    private fun hidePermissions(accepted: Boolean) {
        // A second call while the slide is playing is ignored, so a repeated tap cannot restart
        // the animation halfway.
        if (permissionsAnimatorSet.isRunning) {
            return
        }
        // The set is reused on every call, so listeners from an earlier call are dropped first;
        // otherwise they would also fire, using that call's `accepted` value.
        permissionsAnimatorSet.removeAllListeners()
        permissionsAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                permissions.permissions.visibility = View.GONE
                permissions.permissionsLoading.visibility = View.GONE
                if (accepted) {
                    // Shuffle is selected only after the slide has finished, whereas Music below
                    // is selected as it starts, so the header title changes while the list slides
                    // in.
                    if (adapter.selectedItem is ShuffleSongsMenuItem) {
                        adapter.selectItem(hasPermissions())
                        performFeedback(SoundEffectConstants.CLICK)
                    }
                }
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The list must be visible before it moves, or the slide-in would play on a hidden
                // view.
                ui.list.visibility = View.VISIBLE
                if (accepted) {
                    if (adapter.selectedItem is MusicMenuItem) {
                        adapter.selectItem(hasPermissions())
                        header.displayTitle.text = adapter.menu.name
                        performFeedback(SoundEffectConstants.CLICK)
                    }
                }
            }
        })
        // The distance is the list's current width; if layout has not happened yet this is 0 and
        // the views change without visible movement.
        val width = ui.list.width.toFloat()
        // Accepted: the permissions panel leaves to the left while the list enters from the right.
        // Declined: both move the other way.
        if (accepted) {
            permissionsAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(
                    permissions.permissions,
                    TRANSLATION_X,
                    0f,
                    -width
                ),
                ObjectAnimator.ofFloat(
                    ui.list,
                    TRANSLATION_X,
                    width, 0f
                )
            )
        } else {
            permissionsAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(
                    permissions.permissions,
                    TRANSLATION_X,
                    0f,
                    width
                ),
                ObjectAnimator.ofFloat(
                    ui.list,
                    TRANSLATION_X,
                    -width, 0f
                )
            )
        }
        permissionsAnimatorSet.duration =
            resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        permissionsAnimatorSet.start()
    }

    private fun hideScrubControls() {
        // Only one fade runs at a time, and the method does nothing if the scrub bar is already
        // gone.
        if (scrubAnimatorSet.isRunning) {
            return
        }
        if (np.nowPlayingScrub.visibility == View.GONE) {
            return
        }
        // Cancels any pending delayed hide so the runnable does not run again after this fade.
        np.nowPlayingScrub.removeCallbacks(hideScrubControlsRunnable)
        scrubAnimatorSet.removeAllListeners()
        scrubAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                np.nowPlayingProgress.visibility = View.VISIBLE
                // Seek events stop as soon as the fade starts, so the fading bar can no longer
                // move playback.
                np.nowPlayingScrub.setOnSeekBarChangeListener(null)
            }

            override fun onAnimationEnd(animation: Animator) {
                np.nowPlayingScrub.visibility = View.GONE
            }
        })
        // Cross-fade: the scrub bar goes from alpha 1 to 0 while the progress bar goes from 0 to 1
        // over the same time.
        scrubAnimatorSet.playTogether(
            ObjectAnimator.ofFloat(
                np.nowPlayingScrub,
                ALPHA, 1f, 0f
            ),
            ObjectAnimator.ofFloat(
                np.nowPlayingProgress,
                ALPHA, 0f, 1f
            )
        )
        scrubAnimatorSet.duration =
            resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        scrubAnimatorSet.start()
    }

    private fun hideVolumeControls() {
        if (volumeAnimatorSet.isRunning) {
            return
        }
        if (np.nowPlayingVolumeControls.visibility == View.GONE) {
            return
        }

        np.nowPlayingVolumeControls.removeCallbacks(hideVolumeControlsRunnable)
        volumeAnimatorSet.removeAllListeners()

        volumeAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                np.nowPlayingDurationInfo.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                np.nowPlayingVolumeControls.visibility = View.GONE
            }
        })
        // Despite its name, this is the width of the duration info in pixels. That view enters
        // from the right by its own width, and the volume controls leave left by the same
        // distance.
        val duration = np.nowPlayingDurationInfo.width.toFloat()
        volumeAnimatorSet.playTogether(
            ObjectAnimator.ofFloat(
                np.nowPlayingDurationInfo,
                TRANSLATION_X, duration, 0f
            ),
            ObjectAnimator.ofFloat(
                np.nowPlayingVolumeControls,
                TRANSLATION_X, 0f, -duration
            )
        )
        // No duration is set here, so the set uses the default duration of its ObjectAnimator
        // children.
        volumeAnimatorSet.start()
    }

    private fun isLoadingScreenVisible(): Boolean {
        // Either the loading overlay or the permissions panel counts as a loading screen.
        return loadingContainer.loadingContainer.visibility == View.VISIBLE ||
                permissions.permissions.visibility == View.VISIBLE
    }

    private fun loadAlbumArt(song: MediaMetadataCompat, imageView: ImageView) {
        // Order of preference: the embedded bitmap, then the default cover when there is no art
        // URI, then the URI with the default cover as the error image.
        if (song.getBitmap(METADATA_KEY_ALBUM_ART) != null) {
            imageView.setImageBitmap(song.getBitmap(METADATA_KEY_ALBUM_ART))
        } else if ( song.getString(METADATA_KEY_ALBUM_ART_URI).toUri() == Uri.EMPTY) {
            // Glide is given the application context, so the request is not tied to this
            // activity's lifecycle.
            Glide.with(applicationContext)
                .load(VectorDrawableCompat.create(resources, R.drawable.default_album_cover, theme) as Drawable?)
                .into(imageView)
        } else {
            Glide.with(applicationContext)
                .load(song.getString(METADATA_KEY_ALBUM_ART_URI).toUri())
                .error(VectorDrawableCompat.create(resources, R.drawable.default_album_cover, theme) as Drawable?)
                .into(imageView)
        }
    }

    // Handles a click by tapping the middle of the click wheel.
    private fun onWheelMiddleClick(view: View) {
        val clickwheel = ui.clickwheel
        tapMiddle(clickwheel)
    }

    private fun onNewItemSelected() {
        when (val selectedItem = adapter.selectedItem) {
            is WheelColorMenuItem -> {
                animateWheelColor((selectedItem).color)
                val newWheelColor = selectedItem.color
                // The "beepod" title appears only for the clickwheel wheel colour with the
                // yellow_overlay background. Each menu checks the other setting's stored
                // preference, so either one can complete the pair.
                if (newWheelColor == R.color.clickwheel && backgroundColorPreference.get() == R.color.yellow_overlay) {
                    header.displayTitle.text = getString(R.string.beepod)
                } else {
                    header.displayTitle.text = getString(R.string.wheel_color)
                }
            }

            is BackgroundColorMenuItem -> {
                animateBackgroundColor(selectedItem.color)
                val newBackgroundColor = selectedItem.color
                if (newBackgroundColor == R.color.yellow_overlay && wheelColorPreference.get() == R.color.clickwheel) {
                    header.displayTitle.text = getString(R.string.beepod)
                } else {
                    header.displayTitle.text = getString(R.string.background_color)
                }
            }

            is DisplayColorMenuItem -> {
                animateDisplayColor(selectedItem.color)
            }

            is WheelStyleMenuItem -> {
                setWheelStyle(true, selectedItem.style)
            }
        }
    }
}
