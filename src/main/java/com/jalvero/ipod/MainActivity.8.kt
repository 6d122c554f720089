package com.jalvero.ipod

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.BrickBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.LoadingBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.menu.MusicMenu
import com.jalvero.ipod.menu.PaidMenuItem
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.ProductsHelper

class MainActivity : Activity(), ClickWheelListener, MenuItemAdapter.MenuItemListener,
    PurchasesUpdatedListener, BrickGame.BrickGameListener {
    private lateinit var ui: ActivityFullscreenBinding

    private lateinit var header: HeaderBinding
    private lateinit var np: NowPlayingBinding
    private lateinit var permissions: PermissionsBinding
    private lateinit var loadingContainer: LoadingBinding
    private lateinit var brickContainer: BrickBinding
    private lateinit var billingClient: BillingClient

    private val nowPlayingAnimatorSet = AnimatorSet()
    private val permissionsAnimatorSet = AnimatorSet()
    private val loadingAnimatorSet = AnimatorSet()
    private val brickAnimatorSet = AnimatorSet()

    override fun showLoading() {
        // A call made while this slide is still running is ignored. The set is reused, so old
        // listeners are cleared first; otherwise each call would add another pair of callbacks.
        if (!loadingAnimatorSet.isRunning) {
            loadingAnimatorSet.removeAllListeners()

            val listView = ui.list
            loadingAnimatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    header.displayTitle.text = getString(R.string.app_name)
                    loadingContainer.loadingContainer.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    listView.visibility = View.GONE
                }
            })

            // The width is read when the slide starts. The list moves left by its own width while
            // the loading view enters from the right edge. If the list has not been laid out, the
            // width is 0 and nothing visibly moves.
            val width = listView.width.toFloat()
            val hideListview = ObjectAnimator.ofFloat(listView, View.TRANSLATION_X, 0f, -width)
            val showPermissions = ObjectAnimator.ofFloat(
                loadingContainer.loadingContainer, View.TRANSLATION_X, width, 0f
            )
            loadingAnimatorSet.playTogether(hideListview, showPermissions)
            loadingAnimatorSet.duration =
                resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            loadingAnimatorSet.start()
        }
    }

    override fun showNowPlaying() {
        val listView = ui.list

        // If we're already showing the now playing screen, don't animate again.
        if (np.nowPlaying.visibility == View.VISIBLE) {
            header.displayTitle.text = getString(R.string.now_playing)
            startTimer()
            return
        }

        if (!nowPlayingAnimatorSet.isRunning) {
            nowPlayingAnimatorSet.removeAllListeners()

            nowPlayingAnimatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    // The timer starts when the slide begins, so the screen is already updating as
                    // it comes into view.
                    startTimer()
                    np.nowPlaying.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    listView.visibility = View.GONE
                    header.displayTitle.text = getString(R.string.now_playing)
                }
            })

            val width = listView.width.toFloat()
            val hideListview = ObjectAnimator.ofFloat(listView, View.TRANSLATION_X, 0f, -width)

            val showNowPlaying =
                ObjectAnimator.ofFloat(np.nowPlaying, View.TRANSLATION_X, width, 0f)
            nowPlayingAnimatorSet.playTogether(hideListview, showNowPlaying)
            nowPlayingAnimatorSet.duration =
                resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            nowPlayingAnimatorSet.start()
        }
    }

    override fun showPermissions() {
        if (!permissionsAnimatorSet.isRunning) {
            permissionsAnimatorSet.removeAllListeners()

            val listView = ui.list
            permissionsAnimatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    header.displayTitle.text = getString(R.string.app_name)
                    permissions.permissions.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    listView.visibility = View.GONE
                }
            })

            val width = listView.width.toFloat()
            val hideListview = ObjectAnimator.ofFloat(listView, View.TRANSLATION_X, 0f, -width)
            val showPermissions =
                ObjectAnimator.ofFloat(permissions.permissions, View.TRANSLATION_X, width, 0f)
            permissionsAnimatorSet.playTogether(hideListview, showPermissions)
            permissionsAnimatorSet.duration =
                resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            permissionsAnimatorSet.start()
        }
    }

    override fun shuffleSongs() {
        val songs = MusicMenu.getSongs(this)
        // The whole shuffled list becomes the queue under QUEUE, and its first id is played. With
        // an empty library nothing plays and the screen does not change.
        val songIds = songs.map { it.mediaId }.shuffled()
        if (songIds.isNotEmpty()) {
            val firstId = songIds[0]
            val bundle = Bundle()
            bundle.putStringArrayList(QUEUE, ArrayList(songIds))
            transportControls.playFromMediaId(firstId, bundle)
            showNowPlaying()
        }
    }

    override fun sleep() {
        finish()
    }

    override fun startPurchaseFlow(item: PaidMenuItem) {
        // With a null sku nothing happens and no message is shown. An sku with no known product
        // shows bad_product instead.
        item.sku?.let { sku ->
            ProductsHelper.getProduct(sku)?.let { product ->
                val purchaseFlow = BillingFlowParams.newBuilder().setSkuDetails(product).build()
                val result = billingClient.launchBillingFlow(this, purchaseFlow)
                // This only checks whether the flow could be launched. The outcome of the purchase
                // itself arrives through PurchasesUpdatedListener.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(this, R.string.payment_error, Toast.LENGTH_LONG).show()
                }
            } ?: run {
                Toast.makeText(this, R.string.bad_product, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun stopPlayingBrick() {
        // Does nothing if the menu is already showing or a slide is in progress.
        if (ui.list.visibility == View.VISIBLE || brickAnimatorSet.isRunning) {
            return
        }

        brickAnimatorSet.removeAllListeners()

        brickAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The listener is detached at the start so the game sends no callbacks while
                // leaving. stopGame waits until the end, so the game keeps drawing as it slides
                // out to the right.
                brickContainer.brickGame.setListener(null)
                ui.list.visibility = View.VISIBLE
                header.brickScore.visibility = View.GONE
                header.displayTitle.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                brickContainer.brickGame.stopGame()
                brickContainer.brickGame.visibility = View.GONE
            }
        })

        val width = ui.list.width.toFloat()
        val showBrickGame = ObjectAnimator.ofFloat(
            brickContainer.brickGame, View.TRANSLATION_X, 0f, width
        )
        // The list returns from the left, reversing the slide that hid it.
        val showMenu = ObjectAnimator.ofFloat(ui.list, View.TRANSLATION_X, -width, 0f)
        brickAnimatorSet.playTogether(showBrickGame, showMenu)
        brickAnimatorSet.duration =
            resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        brickAnimatorSet.start()
    }

    /********************************************************************************************
     *
     * Click Wheel Logic
     *
     *******************************************************************************************/

    override fun swipeDown(view: View) {
        // Haptic feedback fires only when a value actually changed.
        var didFeedback = false
        if (np.nowPlayingScrub.visibility == View.VISIBLE) {
            // At max the scrub does not move and gives no feedback. setProgress clamps to max, so
            // with max 180000 a progress of 178000 becomes 180000.
            if (np.nowPlayingScrub.progress != np.nowPlayingScrub.max) {
                np.nowPlayingScrub.progress = np.nowPlayingScrub.progress + 5000
                updatePlayState(PlaybackStateCompat.STATE_FAST_FORWARDING)
                didFeedback = true
            }
        } else if (np.nowPlaying.visibility == View.VISIBLE && !nowPlayingAnimatorSet.isRunning) {
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) !=
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            ) {
                // Flags 0 keep the system volume panel from appearing.
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    0
                )
                didFeedback = true
            }

            showVolumeControls()
        } else if (brickContainer.brickGame.visibility == View.VISIBLE) {
            brickContainer.brickGame.onSwipeRight()
        } else if (!isLoadingScreenVisible()) {
            val pos = adapter.menu.selectedPosition
            // On the last item the selection stays put.
            if (pos < adapter.itemCount - 1) {
                adapter.menu.selectedPosition = pos + 1
                // The range covers the old and the new selection. For example, pos 3 redraws rows
                // 3 and 4.
                adapter.notifyItemRangeChanged(pos, 2)
                // The list scrolls only when the new selection reaches the last visible row.
                if (pos + 1 >= layoutManager.findLastVisibleItemPosition()) {
                    ui.list.scrollToPosition(pos + 1)
                }
                onNewItemSelected()
                didFeedback = true
            }
        }

        if (didFeedback) {
            performFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }

    companion object {
        /**
         * The playback side must read the queue from the bundle under this same key.
         */
        const val QUEUE = "PlaybackProvider:Playlist"
    }
}
