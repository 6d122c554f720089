package com.jalvero.ipod

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.BrickBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.LoadingBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.ColorHelper
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.BooleanPreference
import com.jalvero.ipod.utils.IntPreference
import com.jalvero.ipod.utils.PreferenceHelper
import com.jalvero.ipod.utils.StringPreference

class MainActivity : Activity(), ClickWheelListener, MenuItemAdapter.MenuItemListener,
	PurchasesUpdatedListener, BrickGame.BrickGameListener {

	companion object {
		private const val TAG = "MainActivity"

		private const val SKIP_TIME = 5000L

		private const val REQUEST_CODE_SOUND_SETTINGS = 1000
		private const val REQUEST_CODE_PLAYLIST_SECURITY = 2000
	}

	private lateinit var ui : ActivityFullscreenBinding
	private lateinit var header : HeaderBinding
	private lateinit var np : NowPlayingBinding
	private lateinit var permissions: PermissionsBinding
	private lateinit var loadingContainer: LoadingBinding
	private lateinit var brickContainer: BrickBinding

	// Billing
	private lateinit var billingClient: BillingClient


	// Color Animators
	private val backgroundColorAnim = ValueAnimator()
	private val wheelColorAnim = ValueAnimator()
	private val wheelTextColorAnim = ValueAnimator()
	private val displayColorAnim = ValueAnimator()

	// Wheel Style Animator
	private val wheelStyleAnim = ObjectAnimator()

	// Visibility Animation Runnables
	private val hideVolumeControlsRunnable = Runnable {
		volumeAnimatorSet.start()
	}
	private val hideScrubControlsRunnable = Runnable {
		scrubAnimatorSet.start()
	}
	private val hideAlbumArtRunnable = Runnable {
		albumArtAnimatorSet.start()
	}

	// Visibility Animation Sets
	private val nowPlayingAnimatorSet = AnimatorSet()
	private val volumeAnimatorSet = AnimatorSet()
	private val scrubAnimatorSet = AnimatorSet()
	private val albumArtAnimatorSet = AnimatorSet()
	private val permissionsAnimatorSet = AnimatorSet()
	private val loadingAnimatorSet = AnimatorSet()
	private val brickAnimatorSet = AnimatorSet()

	// Services
	private lateinit var mediaBrowserConnectionCallback: MediaBrowserConnectionCallback
	private lateinit var mediaBrowser : MediaBrowserCompat
	private lateinit var mediaController : MediaControllerCompat
	private val mediaControllerCallback = MediaControllerCallback()
	/**
	 * Cached on first access, so it keeps the controls of whichever controller was assigned then.
	 * Touching it before the controller is set throws.
	 */
	private val transportControls by lazy {
		mediaController.transportControls
	}
	/**
	 * Each run adds 1000 to the bar's progress and does not repost itself, so whoever posts it
	 * must schedule every tick.
	 */
	private val updateProgressRunnable = Runnable { np.seekBar.progress = np.seekBar.progress + 1000 }

	private val mBroadcastReceiver = object: BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if (intent == null) return
			val action: String? = intent.action
			when (action) {
				Intent.ACTION_BATTERY_CHANGED -> {
					// Just update the display
					val batteryPct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100)
					header.displayBattery.progress = batteryPct

					val chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING)
					// Only BATTERY_STATUS_CHARGING shows the icon, so FULL, DISCHARGING and a
					// missing status all hide it.
					header.displayBatteryCharging.visibility = if(chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING) View.VISIBLE else View.GONE
				}
				Intent.ACTION_HEADSET_PLUG -> {
					// The headset-plug broadcast is sticky, so registering the receiver
					// immediately replays the last plug state. Skipping that replay keeps
					// registration from pausing playback.
					if(isInitialStickyBroadcast) return

					val state = intent.getIntExtra("state", -1)
					when (state) {
						0 -> {
							// When the headphones are unplugged pause the player
							if(!this@MainActivity::mediaController.isInitialized) return
							val playbackState = mediaController.playbackState
							// Pause only while playing or buffering. A null state or any other
							// state is left alone, so an unplug never issues a pause that is not
							// needed.
							if (playbackState == null || !(playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PLAYING)) {
								return
							}
							mediaController.transportControls.pause()
						}
					}
				}
			}
		}
	}

	/**
	 * The cast requires ui.list to already have a MenuItemAdapter before first use.
	 */
	private val adapter by lazy {  ui.list.adapter as MenuItemAdapter }

	private val layoutManager by lazy {  ui.list.layoutManager as LinearLayoutManager }

	private val audioManager by lazy {  getSystemService(Context.AUDIO_SERVICE) as AudioManager }

	private val clickerPreference by lazy {  BooleanPreference(this, "clicker") }

	/**
	 * Defaults to the system sound-effects setting when the user has not chosen.
	 */
	private val clickerSoundPreference by lazy {  BooleanPreference(this, "clicker_sound", PreferenceHelper.hasSystemEnabled(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED)) }

	private val repeatPreference by lazy {  StringPreference(this, "repeat", "all") }

	private val shufflePreference by lazy {  BooleanPreference(this, "shuffle", false) }

	/**
	 * The color preferences hold color resource ids, which are resolved through
	 * ContextCompat.getColor, not ARGB values.
	 */
	private val backgroundColorPreference by lazy {  IntPreference(this, "color", R.color.black_overlay) }

	private val displayColorPreference by lazy {  IntPreference(this, "display_color", R.color.display_light) }

	private val wheelColorPreference by lazy {  IntPreference(this, "wheel_color", R.color.clickwheel) }

	private val wheelStylePreference by lazy {  IntPreference(this, "wheel_style", 0) }

	private fun animateBackgroundColor(backgroundColor: Int) {
		// Old update listeners are dropped so only the newest target paints.
		if(backgroundColorAnim.isRunning) {
			backgroundColorAnim.cancel()
		}
		backgroundColorAnim.removeAllUpdateListeners()
		// The animation starts from the wheel's current button color, which the listener keeps
		// updated. A retarget mid-fade continues from the color on screen instead of jumping.
		backgroundColorAnim.setIntValues(ui.clickwheel.buttonColor, ContextCompat.getColor(this@MainActivity, backgroundColor))
		backgroundColorAnim.setEvaluator(ArgbEvaluator())
		backgroundColorAnim.addUpdateListener { valueAnimator ->
			val color = valueAnimator.animatedValue as Int
			ui.content.setBackgroundColor(color)
			ui.clickwheel.apply {
				setButtonColorInt(color)
				invalidate()
			}
		}
		backgroundColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
		backgroundColorAnim.start()
	}

	private fun animateDisplayColor(displayColor: Int) {
		if(displayColorAnim.isRunning) {
			displayColorAnim.cancel()
		}
		displayColorAnim.removeAllUpdateListeners()
		// Like the background, this starts from the color currently shown so an interrupted fade
		// resumes smoothly.
		displayColorAnim.setIntValues(ColorHelper.getColor(ui.display), ContextCompat.getColor(this@MainActivity, displayColor))
		displayColorAnim.setEvaluator(ArgbEvaluator())
		displayColorAnim.addUpdateListener { valueAnimator ->
			val color = valueAnimator.animatedValue as Int
			ui.display.setBackgroundColor(color)
		}
		displayColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
		displayColorAnim.start()
	}

	private fun animateSplashScreen() {
		// The splash exit animation API exists only on Android 12 (S) and later. Older versions
		// skip this and use the default exit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			splashScreen.setOnExitAnimationListener { splashScreenView ->
				AnimatorSet().apply {
					// Scale down animation setup
					val scaleAnimator = ValueAnimator.ofFloat(1f, 0f)
					scaleAnimator.duration = 200L
					scaleAnimator.addUpdateListener {
						val scale = it.animatedValue as Float
						splashScreenView.iconView!!.scaleX = scale
						splashScreenView.iconView!!.scaleY = scale
					}

					// Background animation setup
					val bgColor = backgroundColorPreference.get()
					val backgroundColor = ColorHelper.validateBackground(bgColor)
					// The splash fades from the theme's colorPrimary to the user's background, so
					// it blends into the live app.
					val backgroundAnim = ValueAnimator.ofInt(
						ContextCompat.getColor(this@MainActivity, R.color.colorPrimary),
						ContextCompat.getColor(this@MainActivity, backgroundColor)
					)
					backgroundAnim.setEvaluator(ArgbEvaluator())
					backgroundAnim.startDelay = 200L
					backgroundAnim.duration = 500L
					backgroundAnim.addUpdateListener {
						splashScreenView.setBackgroundColor(it.animatedValue as Int)
					}

					// Fade out image opacity setup
					val alphaAnim = ValueAnimator.ofFloat(1f, 0f)
					alphaAnim.startDelay = 300L
					alphaAnim.duration = 500L
					alphaAnim.addUpdateListener {
						splashScreenView.alpha = it.animatedValue as Float
					}

					// Fade in live app opacity setup
					val alphaInAnim = ValueAnimator.ofFloat(0f, 1f)
					alphaInAnim.startDelay = 300L
					alphaInAnim.duration = 700L
					alphaInAnim.addUpdateListener {
						ui.root.alpha = it.animatedValue as Float
					}

					// Configure start and end actions
					playTogether(scaleAnimator, backgroundAnim, alphaAnim, alphaInAnim)
					addListener(object: Animator.AnimatorListener {
						override fun onAnimationStart(animation: Animator) {}
						// The splash view must be removed here or it stays over the app.
						override fun onAnimationEnd(animation: Animator) { splashScreenView.remove() }
						override fun onAnimationCancel(animation: Animator) {}
						override fun onAnimationRepeat(animation: Animator) {}

					})

					// Run animation
					start()
				}
			}
		}
	}
}
