package com.jalvero.ipod

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.window.SplashScreenView
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.menu.BrickMenuItem
import com.jalvero.ipod.menu.ColorMenuItem
import com.jalvero.ipod.menu.WheelStyleMenuItem
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.ColorHelper
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.BooleanPreference
import com.jalvero.ipod.utils.IntPreference
import com.jalvero.ipod.utils.PermissionsHelper
import com.jalvero.ipod.utils.ProductsHelper
import com.jalvero.ipod.utils.StringPreference
import java.util.concurrent.TimeUnit

class MainActivity : Activity(),
    ClickWheelListener, MenuItemAdapter.MenuItemListener,
    PurchasesUpdatedListener, BrickGame.BrickGameListener {

    // UI
    private lateinit var ui: ActivityFullscreenBinding
    private lateinit var permissions: PermissionsBinding
    private lateinit var header: HeaderBinding
    internal lateinit var np: NowPlayingBinding

    private lateinit var mediaBrowser: MediaBrowserCompat
    private lateinit var billingClient: BillingClient

    // SplashScreen
    @RequiresApi(Build.VERSION_CODES.S)
    companion object {
        private fun updateSplashIconAlpha(
            it: SplashScreenView,
            splashAnimator: ValueAnimator,
        ) {
            it.iconView?.alpha = splashAnimator.animatedValue as Float
        }

        private fun updateDisplayAlpha(activity: MainActivity, splashAnimator: ValueAnimator) {
            activity.ui.display.alpha = splashAnimator.animatedValue as Float
            activity.ui.clickwheel.alpha = splashAnimator.animatedValue as Float
        }
    }

    // Colors
    private val wheelColorAnim: ValueAnimator = ValueAnimator()
    private val wheelTextColorAnim: ValueAnimator = ValueAnimator()

    private val adapter: MenuItemAdapter by lazy {
        MenuItemAdapter()
    }
    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(this)
    }
    private val audioManager: AudioManager by lazy {
        getSystemService(AUDIO_SERVICE) as AudioManager
    }

    // Preferences
    private val clickerPreference: BooleanPreference by lazy {
        BooleanPreference(this, R.string.pref_clicker_key, R.bool.pref_clicker_default)
    }
    private val clickerSoundPreference: BooleanPreference by lazy {
        BooleanPreference(
            this,
            R.string.pref_clicker_sound_key,
            R.bool.pref_clicker_sound_default
        )
    }
    private val repeatPreference: StringPreference by lazy {
        StringPreference(this, R.string.pref_repeat_key, R.string.pref_repeat_default)
    }
    private val shufflePreference: BooleanPreference by lazy {
        BooleanPreference(this, R.string.pref_shuffle_key, R.bool.pref_shuffle_default)
    }
    private val backgroundColorPreference: IntPreference by lazy {
        IntPreference(
            this,
            R.string.pref_background_color_key,
            R.integer.pref_background_color_default
        )
    }
    private val displayColorPreference: IntPreference by lazy {
        IntPreference(
            this,
            R.string.pref_display_color_key,
            R.integer.pref_display_color_default
        )
    }
    private val wheelColorPreference: IntPreference by lazy {
        IntPreference(this, R.string.pref_wheel_color_key, R.integer.pref_wheel_color_default)
    }
    private val wheelStylePreference: IntPreference by lazy {
        IntPreference(this, R.string.pref_wheel_style_key, R.integer.pref_wheel_style_default)
    }

    private fun animateWheelColor(@ColorRes wheelColor: Int) {
        // just stop and restart the animations
        if (wheelColorAnim.isRunning) {
            wheelColorAnim.cancel()
            wheelTextColorAnim.cancel()
        }
        // The animator is reused on every call, so old listeners are cleared or each new fade
        // would also run every earlier one.
        wheelColorAnim.removeAllUpdateListeners()
        // Starting from the wheel's current color lets an interrupted fade carry on from its
        // midway color instead of jumping back.
        wheelColorAnim.setIntValues(
            ui.clickwheel.wheelColor,
            ContextCompat.getColor(this, wheelColor)
        )
        // ArgbEvaluator blends each channel separately; plain int interpolation between two packed
        // colors would pass through unrelated hues.
        wheelColorAnim.setEvaluator(ArgbEvaluator())
        wheelColorAnim.addUpdateListener {
            ui.clickwheel.setWheelColorInt(it.animatedValue as Int)
            ui.clickwheel.invalidate()
        }
        wheelColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
        wheelColorAnim.start()

        // Light wheels get gray labels and all other wheels get white ones.
        val textColor = if (ColorHelper.isLightWheel(wheelColor)) {
            Color.GRAY
        } else {
            Color.WHITE
        }

        wheelTextColorAnim.removeAllUpdateListeners()
        wheelTextColorAnim.setIntValues(ui.clickwheel.textColor, textColor)
        wheelTextColorAnim.setEvaluator(ArgbEvaluator())
        wheelTextColorAnim.addUpdateListener {
            ui.clickwheel.textColor = (it.animatedValue as Int)
        }
        wheelTextColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
        wheelTextColorAnim.start()
    }

    private fun fetchMusic() {
        // Music is subscribed to only while the permissions screen is still shown and the browser
        // is connected; otherwise the result is dropped.
        sendCommand("RetroPodService.ACTION_LOAD_MEDIA", null) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                if (permissions.permissions.visibility == View.VISIBLE) {
                    if (mediaBrowser.isConnected) {
                        permissions.permissionsLoading.visibility = View.VISIBLE
                        subscribeToMusic()
                    }
                }
            }
        }
    }

    /**
     * An unset or unknown stored value falls back to repeating all, the same as "all".
     */
    private val repeatMode: Int get() = when (repeatPreference.get()) {
        "all" -> PlaybackStateCompat.REPEAT_MODE_ALL
        "one" -> PlaybackStateCompat.REPEAT_MODE_ONE
        "none" -> PlaybackStateCompat.REPEAT_MODE_NONE
        else -> PlaybackStateCompat.REPEAT_MODE_ALL
    }
    /**
     * The controls are taken once, on first access, so later changes to this activity's media
     * controller are not picked up.
     */
    internal val transportControls: MediaControllerCompat.TransportControls by lazy {
        MediaControllerCompat.getMediaController(this).transportControls
    }

    /**
     * Minutes are not wrapped into hours and seconds are zero-padded, so 125000 ms gives "2:05"
     * and 3725000 ms gives "62:05".
     */
    internal fun formatTime(time: Long): String {
        return String.format(
            "%d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(time),
            TimeUnit.MILLISECONDS.toSeconds(time) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
        )
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only completed purchases are handled; any other purchase state is ignored.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            ProductsHelper.purchased.add(purchase)
            // Only the item currently selected reacts, and only when its sku matches the purchase,
            // so the new product is applied at once.
            when (val item = adapter.selectedItem) {
                is ColorMenuItem -> {
                    if (item.sku == purchase.sku) {
                        adapter.notifyItemChanged(adapter.menu.selectedPosition)
                        // The style is applied only when the item is owned and differs from the
                        // stored one, which avoids a needless color fade.
                        if (hasItem(item) && item.get() != item.color) {
                            item.set()
                            setColors(true)
                        }
                    }
                }
                is WheelStyleMenuItem -> {
                    if (item.sku == purchase.sku) {
                        adapter.notifyItemChanged(adapter.menu.selectedPosition)
                        if (hasItem(item) && item.get() != item.style) {
                            item.set()
                            setWheelStyle(true, item.style)
                        }
                    }
                }
                is BrickMenuItem -> {
                    if (item.sku == purchase.sku) {
                        // Stepping back and selecting again reopens the item now that it is owned,
                        // then the game starts.
                        adapter.moveBack()
                        adapter.selectItem(hasPermissions())
                        playBrick()
                    }
                }
            }
            // Acknowledgement is requested only for purchases not yet acknowledged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                    // the acknowledgement result is ignored
                }
            }
        }
    }

    private fun hasPermissions(): Boolean {
        return PermissionsHelper.hasPermissions(this)
    }

    /**
     * Before API 28 there is no per-stream minimum to query, so 0 is assumed.
     */
    private val minVolume: Int get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
    } else {
        0
    }

    private val hideAlbumArtRunnable = Runnable { hideLargeAlbumArt() }
    private val nowPlayingAnimatorSet = AnimatorSet()
    private val albumArtAnimatorSet = AnimatorSet()
    private fun hideLargeAlbumArt() {
        // A second call while the slide runs is ignored so the slide is not restarted midway.
        if (!albumArtAnimatorSet.isRunning) {
            if (np.nowPlayingAlbumArt.visibility != View.GONE) {
                // A pending delayed hide is dropped so it cannot start this animation a second
                // time.
                np.nowPlayingAlbumArt.removeCallbacks(hideAlbumArtRunnable)
                // The set is reused, so earlier listeners are removed before adding new ones.
                albumArtAnimatorSet.removeAllListeners()
                albumArtAnimatorSet.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        startTimer()
                        np.nowPlaying.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        np.nowPlayingAlbumArt.visibility = View.GONE
                        header.displayTitle.text = getString(R.string.now_playing)
                    }
                })
                // The album art slides out to the left by the list width while now playing slides
                // in from the right over the same span.
                val animators = arrayOf(
                    ObjectAnimator.ofFloat(
                        np.nowPlayingAlbumArt,
                        View.TRANSLATION_X,
                        0f,
                        -(ui.list.width.toFloat())
                    ),
                    ObjectAnimator.ofFloat(
                        np.nowPlaying, View.TRANSLATION_X,
                        ui.list.width.toFloat(),
                        0f
                    )
                )
                albumArtAnimatorSet.playTogether(*animators)
                albumArtAnimatorSet.duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
                albumArtAnimatorSet.start()
            }
        }
    }

    private fun hideNowPlaying() {
        // Repeated calls during the slide are ignored so it cannot restart from its start
        // positions.
        if (nowPlayingAnimatorSet.isRunning) {
            return
        }
        nowPlayingAnimatorSet.removeAllListeners()
        nowPlayingAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                stopTimer()
                ui.list.visibility = View.VISIBLE
            }
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                hideVolumeControls()
                np.nowPlaying.visibility = View.GONE
                header.displayTitle.text = adapter.menu.name
            }
        })
        // Now playing slides out to the right while the list returns from the left by one list
        // width.
        val animators = arrayOf(
            ObjectAnimator.ofFloat(
                np.nowPlaying, View.TRANSLATION_X,
                0f,
                ui.list.width.toFloat()
            ),
            ObjectAnimator.ofFloat(
                ui.list,
                View.TRANSLATION_X,
                -(ui.list.width.toFloat()),
                0f
            )
        )
        nowPlayingAnimatorSet.playTogether(*animators)
        nowPlayingAnimatorSet.duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        nowPlayingAnimatorSet.start()
    }
}
