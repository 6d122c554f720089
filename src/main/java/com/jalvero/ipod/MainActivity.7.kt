package com.jalvero.ipod

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.BrickBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.menu.Menu
import com.jalvero.ipod.menu.MusicSongMenuItem
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.ColorHelper
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.PreferenceHelper
import com.jalvero.ipod.utils.ProductsHelper

// This file shows one part of the MainActivity class: the billing, permission, lifecycle,
// settings, menu playback, colour and click-wheel style handlers. The members it uses
// but does not declare are listed below.
//   private val adapter: MenuItemAdapter
//   private val backgroundColorPreference: IntPreference
//   private val displayColorPreference: IntPreference
//   private val wheelColorPreference: IntPreference
//   private val repeatMode: Int
//   private val shufflePreference: BooleanPreference
//   internal val transportControls: MediaControllerCompat.TransportControls
//   private fun animateBackgroundColor(backgroundColor: Int)
//   private fun animateDisplayColor(displayColor: Int)
//   private fun animateWheelColor(wheelColor: Int)
//   private fun fetchMusic()
//   private fun handlePurchase(purchase: Purchase)
//   private fun updatePlayState(state: Int)
//   fun initSettings()
//   fun longMiddle(view: View)
//   fun showNowPlaying()
class MainActivity : Activity(), ClickWheelListener, MenuItemAdapter.MenuItemListener,
    PurchasesUpdatedListener, BrickGame.BrickGameListener {
    private val brickAnimatorSet = AnimatorSet()

    private val mBroadcastReceiver = MainActivityBroadcastReceiver(this)

    private lateinit var brickContainer: BrickBinding
    private lateinit var header: HeaderBinding
    private lateinit var mediaBrowser: MediaBrowserCompat
    private lateinit var mediaController: MediaControllerCompat
    internal lateinit var np: NowPlayingBinding
    private lateinit var permissions: PermissionsBinding
    private lateinit var ui: ActivityFullscreenBinding

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Only a successful result is handled; cancelled or failed purchases and a null list are
        // ignored.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.apply {
                    for (purchase in this) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An interrupted request yields empty results, which counts as a denial; on a grant
            // the action that needed the permission is run again.
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchMusic()
            }
            2 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                longMiddle(ui.clickwheel)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Battery changes are a sticky broadcast, so the current level arrives as soon as this
        // registers.
        registerReceiver(mBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        registerReceiver(mBroadcastReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        if (np.nowPlaying.visibility == View.VISIBLE) {
            showNowPlaying()
        }
    }

    override fun onScoreUpdated(score: Int) {
        // Posted to the UI thread so the game may report scores from any thread.
        runOnUiThread {
            header.brickScore.text = getString(R.string.brick_score_value, score)
        }
    }

    override fun onScrollStopped() {
        // mediaController is lateinit, so it is checked before use to avoid an exception before it
        // is assigned.
        if (mediaBrowser.isConnected && ::mediaController.isInitialized && np.nowPlayingScrub.visibility == View.VISIBLE) {
            updatePlayState(mediaController.playbackState.state)
        }
    }

    override fun onSettingUpdated(key: String) {
        when(key) {
            "shuffle" -> transportControls.setShuffleMode(if (shufflePreference.isOn) PlaybackStateCompat.SHUFFLE_MODE_ALL else PlaybackStateCompat.SHUFFLE_MODE_NONE)
            "repeat" -> transportControls.setRepeatMode(repeatMode)
            "clicker_sound" ->
                // first check to see if touch sound effects are enabled; if not, tell the user how to enable them
                if (!PreferenceHelper.hasSystemEnabled(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED)) {
                    Toast.makeText(this, getString(R.string.enable_touch_sounds), Toast.LENGTH_LONG).show()
                    try {
                        startActivityForResult(Intent(Settings.ACTION_SOUND_SETTINGS), 1000)
                    } catch (ignored: ActivityNotFoundException) {}
                }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // hide the system UI and navigation bar
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun openEmail(address: String) {
        val subject = getString(R.string.email_subject)
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:$address?subject=${Uri.encode(subject)}")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, address)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)

        // Without an app that handles mailto links, nothing happens.
        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivity(emailIntent)
        }
    }

    override fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ignored: ActivityNotFoundException) {}
    }

    /**
     * Returns at once while the game is showing or the slide-in is still running, so repeated taps
     * start no second transition.
     */
    override fun playBrick() {
        if (brickContainer.brickGame.visibility == View.VISIBLE || brickAnimatorSet.isRunning) return
        // The game is unlocked only when the purchased list holds this exact product id; it is
        // checked again on every launch.
        brickContainer.brickGame.unlocked = ProductsHelper.purchased.any { it.sku == "com.jalvero.ipod.game.brick" }
        // The animator set is reused between launches, so old listeners are cleared first or each
        // launch would run every earlier callback too.
        brickAnimatorSet.apply {
            removeAllListeners()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    brickContainer.brickGame.apply {
                        listener = this@MainActivity
                        visibility = View.VISIBLE
                    }
                    header.apply {
                        brickScore.visibility = View.VISIBLE
                        displayTitle.visibility = View.GONE
                    }
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    ui.list.visibility = View.GONE
                }
            })
            // The width is read here, not earlier, so the slide covers the list's laid-out width:
            // the list moves left by it and the game enters from that far right.
            val width = ui.list.width.toFloat()
            playTogether(ObjectAnimator.ofFloat(ui.list, View.TRANSLATION_X, 0f, -width),
                ObjectAnimator.ofFloat(brickContainer.brickGame, View.TRANSLATION_X, width, 0f))
            duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        }.start()
    }

    override fun playSongs(menu: Menu) {
        val items = menu.items
        // Every item in this menu must be a MusicSongMenuItem; any other type makes the cast
        // throw.
        val musicSongIds = items.map { (it as MusicSongMenuItem).id }
        // A selected position outside the list, or an empty id, starts nothing.
        val id = musicSongIds.getOrNull(menu.selectedPosition) ?: return
        if (id.isEmpty()) return
        val playbackState = mediaController.playbackState
        if (playbackState != null) {
            when (playbackState.state) {
                // If the chosen song is already buffering, playing or paused, only the now-playing
                // screen is shown, so playback is not restarted from the beginning.
                PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_PAUSED -> if (mediaController.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == id) {
                    showNowPlaying()
                    return
                }
            }
        }
        // The whole menu's ids go along as the playlist. For example, ids [a, b, c] with position
        // 1 play b, queued with a, b and c.
        val extras = Bundle().apply {
            putStringArrayList("PlaybackProvider:Playlist", ArrayList(musicSongIds))
        }
        transportControls.playFromMediaId(id, extras)
        showNowPlaying()
    }

    override fun rateTheApp() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_link))))
        } catch (ignored: ActivityNotFoundException) {}
    }

    override fun resetPreferences() {
        // Preferences are reset before the colours and settings are read, so both pick up the
        // default values.
        PreferenceHelper.reset(this)
        setColors(true)
        initSettings()
        adapter.moveBack()
    }

    // sendCommand is used to send a custom command to the music service
    fun sendCommand(command: String, parameters: Bundle?, resultCallback: (resultCode: Int, data: Bundle?) -> Unit): Boolean {
        return if (mediaBrowser.isConnected) {
            // The result is delivered on the calling thread's looper. When not connected, nothing
            // is sent, false is returned and the callback never runs.
            val handler = Handler()
            val resultReceiver = object : ResultReceiver(handler) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    resultCallback(resultCode, resultData)
                }
            }
            mediaController.sendCommand(command, parameters, resultReceiver)
            true
        } else false
    }

    override fun setColors(animate: Boolean) {
        // Stored values are validated first; the results are colour resource ids, resolved through
        // ContextCompat below.
        val background = ColorHelper.validateBackground(backgroundColorPreference.get())
        val display = ColorHelper.validateDisplay(displayColorPreference.get())
        val wheel = ColorHelper.validateWheel(wheelColorPreference.get())
        if (animate) {
            animateBackgroundColor(background)
            animateDisplayColor(display)
            animateWheelColor(wheel)
        } else {
            ui.content.setBackgroundColor(ContextCompat.getColor(this@MainActivity, background))
            ui.display.setBackgroundColor(ContextCompat.getColor(this@MainActivity, display))
            ui.clickwheel.apply {
                setWheelColor(wheel)
                // The buttons take the background colour rather than the wheel colour.
                setButtonColor(background)
                invalidate()
            }
        }
    }

    private val wheelStyleAnim = ObjectAnimator()
    override fun setWheelStyle(animate: Boolean, wheelStyle: Int) {
        // The style is unchanged, but a fade may have stopped part way, so it is cancelled and the
        // wheel made fully opaque again.
        if (ui.clickwheel.wheelStyle == wheelStyle) {
            if (wheelStyleAnim.isRunning) {
                wheelStyleAnim.cancel()
            }
            ui.clickwheel.alpha = 1f
            return
        }
        if (animate) {
            wheelStyleAnim.apply {
                if (isRunning) {
                    cancel()
                }
                removeAllUpdateListeners()
                target = ui.clickwheel
                // One repeat in reverse fades 1 to 0 and back to 1, taking twice the long
                // animation time in total.
                setFloatValues(1f, 0f)
                setPropertyName("alpha")
                repeatCount = 1
                this.repeatMode = ValueAnimator.REVERSE
                addListener(object : AnimatorListenerAdapter() {
                    // The style is swapped at the turn, when the wheel is invisible, so the change
                    // is never seen.
                    override fun onAnimationRepeat(animation: Animator?) {
                        super.onAnimationRepeat(animation)
                        ui.clickwheel.wheelStyle = wheelStyle
                    }
                })
                duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
                start()
            }
        } else {
            ui.clickwheel.wheelStyle = wheelStyle
        }
    }

}
