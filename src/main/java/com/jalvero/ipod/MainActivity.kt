/*
 * Runs a click-wheel music player screen as one Activity. It connects to RetroPodService through a
 * MediaBrowserCompat, turns wheel gestures into menu moves, playback commands or brick game moves,
 * and copies the media session's metadata and playback state back into the display. Each screen
 * (menu list, now playing, large album art, scrub bar, volume controls, permissions, loading,
 * brick game) is swapped in by its own reused AnimatorSet, and an isRunning check drops
 * overlapping requests. The gesture handlers treat view visibility as shared state and check it in
 * a fixed priority order. The media controller exists only after the browser connects, so most
 * playback handlers check isInitialized first.
 */
package com.jalvero.ipod

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.View.ALPHA
import android.view.View.TRANSLATION_X
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.Toast
import android.window.SplashScreenView
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.bumptech.glide.Glide
import com.jalvero.ipod.databinding.ActivityFullscreenBinding
import com.jalvero.ipod.databinding.BrickBinding
import com.jalvero.ipod.databinding.HeaderBinding
import com.jalvero.ipod.databinding.LoadingBinding
import com.jalvero.ipod.databinding.NowPlayingBinding
import com.jalvero.ipod.databinding.PermissionsBinding
import com.jalvero.ipod.menu.BackgroundColorMenuItem
import com.jalvero.ipod.menu.BrickMenuItem
import com.jalvero.ipod.menu.ColorMenuItem
import com.jalvero.ipod.menu.DisplayColorMenuItem
import com.jalvero.ipod.menu.MainMenu
import com.jalvero.ipod.menu.Menu
import com.jalvero.ipod.menu.MusicMenu
import com.jalvero.ipod.menu.MusicMenuItem
import com.jalvero.ipod.menu.MusicPlaylistMenuItem
import com.jalvero.ipod.menu.MusicSongMenuItem
import com.jalvero.ipod.menu.PaidMenuItem
import com.jalvero.ipod.menu.ShuffleSongsMenuItem
import com.jalvero.ipod.menu.WheelColorMenuItem
import com.jalvero.ipod.menu.WheelStyleMenuItem
import com.jalvero.ipod.music.Playlists
import com.jalvero.ipod.service.PlaybackState
import com.jalvero.ipod.service.RetroPodService
import com.jalvero.ipod.service.extensions.toUri
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheel
import com.jalvero.ipod.ui.ClickWheelListener
import com.jalvero.ipod.ui.ColorHelper
import com.jalvero.ipod.ui.MenuItemAdapter
import com.jalvero.ipod.utils.BooleanPreference
import com.jalvero.ipod.utils.IntPreference
import com.jalvero.ipod.utils.PermissionsHelper
import com.jalvero.ipod.utils.PreferenceHelper
import com.jalvero.ipod.utils.ProductsHelper
import com.jalvero.ipod.utils.StorageHelper
import com.jalvero.ipod.utils.StringPreference
import com.jalvero.ipod.utils.sku
import java.util.concurrent.TimeUnit

/**
 * Implements the wheel, menu item, purchase and brick game callbacks itself. The click wheel view,
 * the menu adapter, the billing client and the game therefore all call back into this one object,
 * and they all share its views and animators.
 */
@Suppress("DEPRECATION", "PrivatePropertyName")
class MainActivity : Activity(), ClickWheelListener, MenuItemAdapter.MenuItemListener,
	PurchasesUpdatedListener, BrickGame.BrickGameListener {

	/**
	 * Holds the timing constant, the request codes, the queue key and two splash alpha helpers.
	 * None of these depend on instance state.
	 */
	companion object {
		private const val TAG = "MainActivity"

		/**
		 * Seek step in milliseconds. Long-press seeking adds or subtracts it from the session
		 * position. The scrub swipes add or subtract it from the scrub bar's progress, which is
		 * also in milliseconds because onNowPlaying sets the bar's max to the track duration.
		 */
		private const val SKIP_TIME = 5000L

		/**
		 * Request code for the sound settings screen, opened by onSettingUpdated. On return,
		 * onActivityResult checks for this code before turning the clicker sound on.
		 */
		private const val REQUEST_CODE_SOUND_SETTINGS = 1000
		/**
		 * Passed to startIntentSenderForResult when adding a song to a playlist needs the user's
		 * consent on API 29 and above.
		 */
		private const val REQUEST_CODE_PLAYLIST_SECURITY = 2000

		/**
		 * Extras key under which playSongs and shuffleSongs pass the ordered list of media ids to
		 * playFromMediaId, so the service knows the whole queue and not only the first song.
		 */
		const val QUEUE = "PlaybackProvider:Playlist"

		// SplashScreen
		@RequiresApi(Build.VERSION_CODES.S)
		private fun updateSplashIconAlpha(
			splashScreenView: SplashScreenView,
			splashAnimator: ValueAnimator,
		) {
			// The cast requires a float-valued animator; passing an int or ARGB animator throws
			// ClassCastException on the first frame.
			splashScreenView.iconView?.alpha = splashAnimator.animatedValue as Float
		}

		/**
		 * Gives the display and the click wheel the same alpha on each frame, so both fade as one.
		 */
		private fun updateDisplayAlpha(activity: MainActivity, splashAnimator: ValueAnimator) {
			// Reads the lateinit bindings, so this must not be called before onCreate has inflated
			// them.
			activity.ui.display.alpha = splashAnimator.animatedValue as Float
			activity.ui.clickwheel.alpha = splashAnimator.animatedValue as Float
		}
	}

	/**
	 * Inflated first in onCreate; every other binding binds to its root, so those must be assigned
	 * after this one.
	 */
	private lateinit var ui : ActivityFullscreenBinding
	private lateinit var header : HeaderBinding
	/**
	 * Internal rather than private, so other code in the module can reach the now playing views
	 * through the activity.
	 */
	internal lateinit var np : NowPlayingBinding
	private lateinit var permissions: PermissionsBinding
	private lateinit var loadingContainer: LoadingBinding
	private lateinit var brickContainer: BrickBinding

	// Billing
	private lateinit var billingClient: BillingClient


	// Color Animators
	private val backgroundColorAnim = ValueAnimator()
	/**
	 * The color animators are reused across calls. Each animate method cancels the running fade,
	 * clears old update listeners and loads new start and end values, so listeners never pile up.
	 * The wheel text animator is always restarted together with the wheel color animator.
	 */
	private val wheelColorAnim = ValueAnimator()
	private val wheelTextColorAnim = ValueAnimator()
	private val displayColorAnim = ValueAnimator()

	// Wheel Style Animator
	private val wheelStyleAnim = ObjectAnimator()

	// Visibility Animation Runnables
	private val hideVolumeControlsRunnable = Runnable {
		// The three hide runnables are posted with a delay of 3000 ms on the view they hide.
		// Calling removeCallbacks before posting again restarts the countdown instead of stacking
		// a second hide.
		hideVolumeControls()
	}
	private val hideScrubControlsRunnable = Runnable {
		hideScrubControls()
	}
	private val hideAlbumArtRunnable = Runnable {
		hideLargeAlbumArt()
	}

	// Visibility Animation Sets
	private val nowPlayingAnimatorSet = AnimatorSet()
	/**
	 * There is one AnimatorSet per transition. While a set's isRunning is true, a second show or
	 * hide request is either dropped or only resets a hide timer, so the start and end listeners
	 * of two transitions never interleave.
	 */
	private val volumeAnimatorSet = AnimatorSet()
	private val scrubAnimatorSet = AnimatorSet()
	private val albumArtAnimatorSet = AnimatorSet()
	private val permissionsAnimatorSet = AnimatorSet()
	private val loadingAnimatorSet = AnimatorSet()
	private val brickAnimatorSet = AnimatorSet()

	// Services
	private lateinit var mediaBrowserConnectionCallback: MediaBrowserConnectionCallback
	/**
	 * Created in onCreate and connected at once. The controller below is assigned only in
	 * MediaBrowserConnectionCallback.onConnected, which runs asynchronously.
	 */
	private lateinit var mediaBrowser : MediaBrowserCompat
	private lateinit var mediaController : MediaControllerCompat
	/**
	 * A single callback instance, registered when the browser connects and unregistered in
	 * onDestroy. Keeping the same object is what lets unregisterCallback find it.
	 */
	private val mediaControllerCallback = MediaControllerCallback()
	/**
	 * Read from the current mediaController; touching it before the controller is set throws.
	 */
	internal val transportControls: MediaControllerCompat.TransportControls get() =
		mediaController.transportControls

	/**
	 * Registered in onResume for battery and headset plug actions and unregistered in onPause, so
	 * the header battery icon and the unplug pause only work while the activity is in the
	 * foreground.
	 */
	private val mBroadcastReceiver = object: BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if (intent == null) return
			val action: String? = intent.action
			when (action) {
				Intent.ACTION_BATTERY_CHANGED -> {
					// Just update the display
					val batteryPct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100)
					// A missing level extra falls back to 100, which shows a full bar.
					header.displayBattery.progress = batteryPct

					// Only BATTERY_STATUS_CHARGING shows the bolt icon. A missing extra defaults
					// to NOT_CHARGING, and FULL or DISCHARGING also hide it.
					val chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING)
					header.displayBatteryCharging.visibility = if(chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING) View.VISIBLE else View.GONE
				}
				Intent.ACTION_HEADSET_PLUG -> {
					// Headset plug is a sticky broadcast, so registering in onResume immediately
					// replays the last plug state. Skipping that initial delivery keeps a resume
					// with no headphones attached from pausing playback.
					if(isInitialStickyBroadcast) return

					// State 0 means unplugged and 1 means plugged; a missing extra gives -1, which
					// matches no branch and is ignored.
					val state = intent.getIntExtra("state", -1)
					when (state) {
						0 -> {
							// When the headphones are unplugged pause the player
							if(!this@MainActivity::mediaController.isInitialized) return
							val playbackState = mediaController.playbackState
							// Only buffering or playing sessions are paused. A paused, stopped or
							// missing state leaves the session alone.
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
	 * Cast lazily from the RecyclerView that onCreate sets up. The first read must come after
	 * onCreate has assigned the adapter, otherwise the cast fails on null.
	 */
	private val adapter by lazy {  ui.list.adapter as MenuItemAdapter }

	/**
	 * Lazy for the same reason as the adapter; it is the LinearLayoutManager installed in
	 * onCreate.
	 */
	private val layoutManager by lazy {  ui.list.layoutManager as LinearLayoutManager }

	private val audioManager by lazy {  getSystemService(Context.AUDIO_SERVICE) as AudioManager }

	/**
	 * When on, performFeedback vibrates the wheel on each click.
	 */
	private val clickerPreference by lazy {  BooleanPreference(this, "clicker") }

	/**
	 * Until the user sets it, the default follows the system's touch sound setting as read on the
	 * first access.
	 */
	private val clickerSoundPreference by lazy {  BooleanPreference(this, "clicker_sound", PreferenceHelper.hasSystemEnabled(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED)) }

	/**
	 * Stores "all", "one" or "none"; repeatMode maps the string to a PlaybackStateCompat constant.
	 */
	private val repeatPreference by lazy {  StringPreference(this, "repeat", "all") }

	private val shufflePreference by lazy {  BooleanPreference(this, "shuffle", false) }

	/**
	 * The color preferences store color resource ids, not ARGB values. They pass through
	 * ColorHelper's validate functions and are resolved with ContextCompat.getColor before use.
	 */
	private val backgroundColorPreference by lazy {  IntPreference(this, "color", R.color.black_overlay) }

	private val displayColorPreference by lazy {  IntPreference(this, "display_color", R.color.display_light) }

	private val wheelColorPreference by lazy {  IntPreference(this, "wheel_color", R.color.clickwheel) }

	/**
	 * Holds a ClickWheel style constant and defaults to STYLE_CLICK.
	 */
	private val wheelStylePreference by lazy {  IntPreference(this, "wheel_style", ClickWheel.STYLE_CLICK) }

	/**
	 * Takes a color resource id. The fade starts from the wheel's current button color rather than
	 * from the content background. Both are written with the same value on every frame here and in
	 * setColors, so they stay equal. Cancelling first means a new selection made mid-fade starts
	 * from the color currently on screen.
	 */
	private fun animateBackgroundColor(backgroundColor: Int) {
		if(backgroundColorAnim.isRunning) {
			backgroundColorAnim.cancel()
		}
		backgroundColorAnim.removeAllUpdateListeners()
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
		// The long system animation duration is used for all color fades, so the background,
		// display and wheel fades finish together when setColors starts them at once.
		backgroundColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
		backgroundColorAnim.start()
	}

	/**
	 * Takes a color resource id and fades the display background from whatever color ColorHelper
	 * reads off the display view now to the resolved target.
	 */
	private fun animateDisplayColor(displayColor: Int) {
		if(displayColorAnim.isRunning) {
			displayColorAnim.cancel()
		}
		displayColorAnim.removeAllUpdateListeners()
		displayColorAnim.setIntValues(ColorHelper.getColor(ui.display), ContextCompat.getColor(this@MainActivity, displayColor))
		displayColorAnim.setEvaluator(ArgbEvaluator())
		displayColorAnim.addUpdateListener { valueAnimator ->
			val color = valueAnimator.animatedValue as Int
			ui.display.setBackgroundColor(color)
		}
		displayColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
		displayColorAnim.start()
	}

	/**
	 * Only API 31 and above has SplashScreen, so older devices skip the custom exit. The exit
	 * animations run together with their own delays. The icon shrinks from 0 to 200 ms. The splash
	 * background fades from colorPrimary to the saved background between 200 and 700 ms. The
	 * splash fades out between 300 and 800 ms, and the app root fades in between 300 and 1000 ms.
	 */
	private fun animateSplashScreen() {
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
					// Validated so that a stale or unknown stored id still resolves to a usable
					// background resource.
					val backgroundColor = ColorHelper.validateBackground(bgColor)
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
					// The splash view is removed only when the set ends normally; the cancel and
					// repeat hooks do nothing.
					addListener(object: Animator.AnimatorListener {
						override fun onAnimationStart(animation: Animator) {}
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

	/**
	 * Takes a color resource id for the wheel face and also fades the wheel's label color to gray
	 * or white, chosen from that resource id.
	 */
	private fun animateWheelColor(@ColorRes wheelColor: Int) {
		// just stop and restart the animations
		if (wheelColorAnim.isRunning) {
			wheelColorAnim.cancel()
			wheelTextColorAnim.cancel()
		}
		wheelColorAnim.removeAllUpdateListeners()
		wheelColorAnim.setIntValues(
			ui.clickwheel.wheelColor,
			ContextCompat.getColor(this, wheelColor)
		)
		wheelColorAnim.setEvaluator(ArgbEvaluator())
		wheelColorAnim.addUpdateListener {
			ui.clickwheel.setWheelColorInt(it.animatedValue as Int)
			ui.clickwheel.invalidate()
		}
		wheelColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
		wheelColorAnim.start()

		// A light wheel gets gray labels and a dark wheel gets white ones.
		val textColor = if (ColorHelper.isLightWheel(wheelColor)) {
			Color.GRAY
		} else {
			Color.WHITE
		}

		// The text fade uses the same long duration as the wheel fade, so both reach their targets
		// on the same frame.
		wheelTextColorAnim.removeAllUpdateListeners()
		wheelTextColorAnim.setIntValues(ui.clickwheel.textColor, textColor)
		wheelTextColorAnim.setEvaluator(ArgbEvaluator())
		wheelTextColorAnim.addUpdateListener {
			ui.clickwheel.setTextColor(it.animatedValue as Int)
		}
		wheelTextColorAnim.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
		wheelTextColorAnim.start()
	}

	/**
	 * Called after the read permission is granted. It asks the service to load the media library.
	 * The result is acted on only if it is RESULT_OK, the permissions screen is still showing and
	 * the browser is connected. Then the loading spinner is shown, the browser subscribes, and the
	 * repeat and shuffle settings are pushed. When the browser is not connected, sendCommand
	 * returns false and the callback never runs.
	 */
	private fun fetchMusic() {
		sendCommand("RetroPodService.ACTION_LOAD_MEDIA", null) { resultCode, _ ->
			if (resultCode == Activity.RESULT_OK) {
				if (permissions.permissions.visibility == View.VISIBLE) {
					if (mediaBrowser.isConnected) {
						permissions.permissionsLoading.visibility = View.VISIBLE
						subscribeToMusic()
						initSettings()
					}
				}
			}
		}
	}

	/**
	 * Any stored value other than the three known strings falls back to REPEAT_MODE_ALL.
	 */
	private val repeatMode: Int get() = when (repeatPreference.get()) {
		"all" -> PlaybackStateCompat.REPEAT_MODE_ALL
		"one" -> PlaybackStateCompat.REPEAT_MODE_ONE
		"none" -> PlaybackStateCompat.REPEAT_MODE_NONE
		else -> PlaybackStateCompat.REPEAT_MODE_ALL
	}

	/**
	 * Minutes are not wrapped into hours, and seconds are zero-padded. For example 125000 ms gives
	 * 2 minutes and 125 − 120 = 5 seconds, shown as "2:05"; 3725000 ms gives "62:05".
	 */
	internal fun formatTime(time: Long): String {
		return String.format(
			"%d:%02d",
			TimeUnit.MILLISECONDS.toMinutes(time),
			TimeUnit.MILLISECONDS.toSeconds(time) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
		)
	}

	/**
	 * Only PURCHASED purchases are recorded, so pending ones are skipped. The purchase is added to
	 * ProductsHelper.purchased, which hasItem reads, and the wheel is redrawn. If the item
	 * currently selected in the menu has this sku, it is applied at once. Runs both for startup
	 * queries and for new purchases from onPurchasesUpdated.
	 */
	private fun handlePurchase(purchase: Purchase) {
		if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
			ProductsHelper.purchased.add(purchase)
			when (val item = adapter.selectedItem) {
				is ColorMenuItem -> {
					if (item.sku == purchase.sku) {
						adapter.notifyItemChanged(adapter.menu.selectedPosition)
						// hasItem is now true because the purchase was just added. The second
						// check skips re-applying a color that is already the saved one.
						if (hasItem(item) && item.get() != item.color) {
							item.set()
							setColors(true)
						}
					}
				}
				is WheelStyleMenuItem -> {
					if (item.sku == purchase.sku) {
						adapter.notifyItemChanged(adapter.menu.selectedPosition)
						// Same rule for wheel styles: the new style is saved and faded in only
						// when it differs from the stored one.
						if (hasItem(item) && item.get() != item.style) {
							item.set()
							setWheelStyle(true, item.style)
						}
					}
				}
				is BrickMenuItem -> {
					if (item.sku == purchase.sku) {
						// For the brick item, the menu steps back and re-selects before playBrick
						// slides the game in.
						adapter.moveBack()
						adapter.selectItem(hasPermissions())
						playBrick()
					}
				}
			}
			// Unacknowledged purchases are acknowledged with their token. The callback ignores the
			// result, so a failed acknowledgement is not retried here.
			if (!purchase.isAcknowledged) {
				val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.purchaseToken)
				billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {
					// the acknowledgement result is ignored
				}
			}
		}
	}

	/**
	 * Storage read permission as checked by PermissionsHelper. Menu selection and music loading
	 * depend on this result.
	 */
	private fun hasPermissions(): Boolean {
		return PermissionsHelper.hasPermissions(this)
	}

	/**
	 * getStreamMinVolume exists only from API 28, so 0 is assumed below that. swipeUp stops
	 * lowering the volume at this value.
	 */
	private val minVolume: Int get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
	} else {
		0
	}

	/**
	 * Slides the large album art out to the left by the list's width and the now playing view in
	 * from the right. It does nothing while the art animation runs or when the art is already
	 * gone. The pending auto-hide is removed so it cannot fire again mid-slide. The progress timer
	 * restarts at the start because showLargeAlbumArt stopped it.
	 */
	private fun hideLargeAlbumArt() {
		if (!albumArtAnimatorSet.isRunning) {
			if (np.nowPlayingAlbumArt.visibility != View.GONE) {
				np.nowPlayingAlbumArt.removeCallbacks(hideAlbumArtRunnable)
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
						// The header title goes back to the now playing label once the art has
						// left the screen.
						header.displayTitle.text = getString(R.string.now_playing)
					}
				})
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

	/**
	 * Returns from now playing to the menu: now playing slides right while the list enters from
	 * the left. The progress timer stops at the start, since nothing shows progress once the list
	 * is up.
	 */
	private fun hideNowPlaying() {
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
				// Volume controls are hidden here so they are not still showing the next time now
				// playing appears.
				hideVolumeControls()
				np.nowPlaying.visibility = View.GONE
				header.displayTitle.text = adapter.menu.name
			}
		})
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

	/**
	 * With accepted true, the permissions screen leaves to the left and the list enters from the
	 * right, as for moving forward. With false it leaves to the right, as for going back. The
	 * width is read when called, so before layout it is 0 and the views swap with no visible
	 * movement.
	 */
	private fun hidePermissions(accepted: Boolean) {
		if (permissionsAnimatorSet.isRunning) {
			return
		}
		permissionsAnimatorSet.removeAllListeners()
		permissionsAnimatorSet.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				super.onAnimationEnd(animation)
				permissions.permissions.visibility = View.GONE
				permissions.permissionsLoading.visibility = View.GONE
				if (accepted) {
					// A selected shuffle item is opened only after the screen has gone, which
					// starts playback once the list is back.
					if (adapter.selectedItem is ShuffleSongsMenuItem) {
						adapter.selectItem(hasPermissions())
						performFeedback(SoundEffectConstants.CLICK)
					}
				}
			}

			override fun onAnimationStart(animation: Animator) {
				super.onAnimationStart(animation)
				ui.list.visibility = View.VISIBLE
				if (accepted) {
					// A selected music item is opened at the start of the slide, so the music menu
					// and its title are in place as the list comes in.
					if (adapter.selectedItem is MusicMenuItem) {
						adapter.selectItem(hasPermissions())
						header.displayTitle.text = adapter.menu.name
						performFeedback(SoundEffectConstants.CLICK)
					}
				}
			}
		})
		val width = ui.list.width.toFloat()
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

	/**
	 * Cross-fades the scrub bar back to the progress bar over the short animation time. It does
	 * nothing while the scrub set runs or when the scrub bar is already gone.
	 */
	private fun hideScrubControls() {
		if (scrubAnimatorSet.isRunning) {
			return
		}
		if (np.nowPlayingScrub.visibility == View.GONE) {
			return
		}
		np.nowPlayingScrub.removeCallbacks(hideScrubControlsRunnable)
		scrubAnimatorSet.removeAllListeners()
		scrubAnimatorSet.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				np.nowPlayingProgress.visibility = View.VISIBLE
				// The seek listener is detached at the start, so nothing seeks while the bar fades
				// out.
				np.nowPlayingScrub.setOnSeekBarChangeListener(null)
			}

			override fun onAnimationEnd(animation: Animator) {
				np.nowPlayingScrub.visibility = View.GONE
			}
		})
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

	/**
	 * Slides the duration info back in and the volume controls out. It does nothing while the
	 * volume set runs or when the controls are already gone. No duration is set, so each
	 * ObjectAnimator keeps the ValueAnimator default of 300 ms.
	 */
	private fun hideVolumeControls() {
		if (volumeAnimatorSet.isRunning) {
			return
		}
		if (np.nowPlayingVolumeControls.visibility == View.GONE) {
			return
		}

		// Removing the pending auto-hide keeps it from running a second hide later.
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
		// The duration info enters from the right by its own width in pixels, and the volume
		// controls leave left by the same distance.
		val width = np.nowPlayingDurationInfo.width.toFloat()
		volumeAnimatorSet.playTogether(
			ObjectAnimator.ofFloat(
				np.nowPlayingDurationInfo,
				TRANSLATION_X, width, 0f
			),
			ObjectAnimator.ofFloat(
				np.nowPlayingVolumeControls,
				TRANSLATION_X, 0f, -width
			)
		)
		volumeAnimatorSet.start()
	}

	/**
	 * True while the loading or permissions screen covers the list. Wheel scrolling is ignored in
	 * that case.
	 */
	private fun isLoadingScreenVisible(): Boolean {
		return loadingContainer.loadingContainer.visibility == View.VISIBLE ||
				permissions.permissions.visibility == View.VISIBLE
	}

	/**
	 * Fills the image view from one of three sources. The bitmap embedded in the metadata comes
	 * first. If there is none and the art URI converts to Uri.EMPTY, the default cover vector is
	 * used. Otherwise Glide loads the URI, with the default cover as its error image.
	 */
	private fun loadAlbumArt(song: MediaMetadataCompat, imageView: ImageView) {
		if (song.getBitmap(METADATA_KEY_ALBUM_ART) != null) {
			imageView.setImageBitmap(song.getBitmap(METADATA_KEY_ALBUM_ART))
		} else if ( song.getString(METADATA_KEY_ALBUM_ART_URI).toUri() == Uri.EMPTY) {
			Glide.with(applicationContext)
				.load(VectorDrawableCompat.create(resources, R.drawable.default_album_cover, theme))
				.into(imageView)
		} else {
			Glide.with(applicationContext)
				.load(song.getString(METADATA_KEY_ALBUM_ART_URI).toUri())
				.error(VectorDrawableCompat.create(resources, R.drawable.default_album_cover, theme))
				.into(imageView)
		}
	}

	// Handles a click by tapping the middle of the click wheel.
	private fun onWheelMiddleClick(view: View) {
		// The tap on the permissions view is forwarded as a wheel tap, passing the wheel view
		// rather than the tapped view.
		tapMiddle(ui.clickwheel)
	}

	/**
	 * Previews the highlighted setting as the wheel scrolls, before anything is saved. Color items
	 * animate the new color, and style items fade the wheel to the new style. The title shows the
	 * beepod string only for a yellow overlay background together with the default click wheel
	 * color. The color under the cursor is paired with the other color's saved preference.
	 */
	private fun onNewItemSelected() {
		when (val selectedItem = adapter.selectedItem) {
			is WheelColorMenuItem -> {
				animateWheelColor(selectedItem.color)
				val newWheelColor = selectedItem.color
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

	/**
	 * A blank title means nothing is playing. In that case the main menu's now playing entry is
	 * removed and the now playing screen is closed if it is open. Otherwise the service is asked
	 * for the queue position, and the texts, progress bounds and album art are refreshed.
	 */
	private fun onNowPlaying(metadata: MediaMetadataCompat) {
		val isPlaying = !metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).isNullOrBlank()
		MainMenu.setNowPlaying(this, isPlaying)
		adapter.updateNowPlaying()

		if (!isPlaying) {
			if (np.nowPlaying.visibility == View.VISIBLE) {
				hideNowPlaying()
			}
			return
		}

		sendCommand("RetroPodService.ACTION_PLAYLIST_INFO", null) { resultCode, resultData ->
			if (resultCode == Activity.RESULT_OK && resultData != null) {
				// The service reports a zero-based position. For example, position 4 in a queue of
				// 12 becomes the arguments 5 and 12 for the count string. A missing count defaults
				// to 1.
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
		// Duration text is written only for a positive duration; otherwise the previous text
		// stays.
		if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
			np.nowPlayingDuration.text =
				formatTime(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
		}
		// Both bars use milliseconds, so a 180000 ms track gives a max of 180000 and SKIP_TIME
		// steps of 5000 move them by five seconds.
		np.nowPlayingProgress.max =
			metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
		np.nowPlayingScrub.max =
			metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
		loadAlbumArt(metadata, np.nowPlayingArt)
	}

	private fun onPlaybackStateUpdated(playbackState: PlaybackStateCompat) {
		// True while the scrub bar is fully shown, i.e. the user is seeking.
		fun scrubRunning() = np.nowPlayingScrub.visibility == View.VISIBLE && !scrubAnimatorSet.isRunning
		// Paused and playing icons are not redrawn while the wheel is held or the scrub bar is
		// showing, so the fast-forward or rewind icon set by the gesture stays up until it ends.
		// Buffering and any state not listed are ignored.
		when (playbackState.state) {
			PlaybackStateCompat.STATE_PAUSED -> if (!ui.clickwheel.isPressed && !scrubRunning()) updatePlayState(playbackState.state)
			PlaybackStateCompat.STATE_PLAYING -> {
				if (!ui.clickwheel.isPressed && !scrubRunning()) updatePlayState(
					playbackState.state
				)
				// If now playing is already up, this only refreshes the title and restarts the
				// progress timer.
				if (np.nowPlaying.visibility == View.VISIBLE) showNowPlaying()
			}
			PlaybackStateCompat.STATE_ERROR -> {
				header.displayTitle.text = getString(R.string.error)
				updatePlayState(playbackState.state)
				np.nowPlayingElapsed.text = null
				np.nowPlayingDuration.text = null
				// After an error the session is stopped, and the elapsed and duration texts are
				// cleared.
				transportControls.stop()
			}
			PlaybackStateCompat.STATE_NONE -> {
				updatePlayState(playbackState.state)
				if (np.nowPlayingScrub.visibility == View.VISIBLE) {
					hideScrubControls()
				}
				// STATE_NONE also removes the main menu's now playing entry, as onNowPlaying does
				// for blank metadata.
				MainMenu.setNowPlaying(this, false)
				adapter.updateNowPlaying()
			}
			PlaybackStateCompat.STATE_STOPPED -> updatePlayState(playbackState.state)
		}
	}

	/**
	 * REPEAT_MODE_NONE hides the icon, and one or all swap its drawable. Group or invalid modes
	 * leave it unchanged.
	 */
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
		// Writes the bare number; onScoreUpdated instead formats the score through a string
		// resource.
		header.brickScore.text = score.toString()
	}

	/**
	 * Only SHUFFLE_MODE_ALL shows the icon. initSettings passes 1 or 0, which equal
	 * SHUFFLE_MODE_ALL and SHUFFLE_MODE_NONE.
	 */
	private fun onShuffleModeUpdated(shuffleMode: Int) {
		np.nowPlayingShuffle.visibility =
			if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL)
				View.VISIBLE else View.GONE
	}

	/**
	 * click is a SoundEffectConstants value. The vibration uses FLAG_IGNORE_GLOBAL_SETTING, so it
	 * runs even when system haptics are off.
	 */
	private fun performFeedback(click: Int) {
		if (clickerPreference.isOn) {
			ui.clickwheel.performHapticFeedback(
				HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
			)
		}

		if (clickerSoundPreference.isOn) {
			// playSoundEffect stays silent when the system touch sound setting is off. For that
			// reason onSettingUpdated sends the user to the sound settings when they turn this
			// preference on.
			runOnUiThread { ui.clickwheel.playSoundEffect(click) }
		}
	}

	/**
	 * Opened from the scrub view by a middle tap: now playing slides out to the left and the large
	 * art slides in from the right. A repeated call during the slide or while the art is up only
	 * restarts the three-second auto-hide.
	 */
	private fun showLargeAlbumArt() {
		// Already shown or animating: keep it up for another three seconds.
		if (albumArtAnimatorSet.isRunning || np.nowPlayingAlbumArt.visibility == View.VISIBLE) {
			np.nowPlayingAlbumArt.removeCallbacks(hideAlbumArtRunnable)
			np.nowPlayingAlbumArt.postDelayed(hideAlbumArtRunnable, 3000)
			return
		}

		albumArtAnimatorSet.removeAllListeners()
		albumArtAnimatorSet.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				super.onAnimationStart(animation)

				// The progress timer stops and the scrub bar closes, because neither is visible
				// behind the art.
				stopTimer()
				hideScrubControls()
				loadAlbumArt(mediaController.metadata, np.nowPlayingArtLarge)
				np.nowPlayingAlbumArt.visibility = View.VISIBLE
			}

			override fun onAnimationEnd(animation: Animator) {
				super.onAnimationEnd(animation)
				np.nowPlaying.visibility = View.GONE
				// The auto-hide timer starts only once the art has fully arrived.
				np.nowPlayingAlbumArt.postDelayed(hideAlbumArtRunnable, 3000)
			}
		})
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

	/**
	 * Cross-fades from the progress bar to a seekable scrub bar and arms a three-second auto-hide.
	 * The scrub bar starts from the progress bar's value, so the seek begins at the current
	 * position.
	 */
	fun showScrubControls() {
		// Already shown or animating: keep it up for another three seconds.
		if (scrubAnimatorSet.isRunning || np.nowPlayingScrub.visibility == View.VISIBLE) {
			np.nowPlayingScrub.removeCallbacks(hideScrubControlsRunnable)
			np.nowPlayingScrub.postDelayed(hideScrubControlsRunnable, 3000)
			return
		}

		scrubAnimatorSet.removeAllListeners()
		scrubAnimatorSet.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				np.nowPlayingScrub.visibility = View.VISIBLE
				np.nowPlayingScrub.progress = np.nowPlayingProgress.progress

				np.nowPlayingScrub.setOnSeekBarChangeListener(
					ScrubSeekBarListener(
						this@MainActivity
					)
				)
			}

			override fun onAnimationEnd(animation: Animator) {
				// INVISIBLE rather than GONE keeps the progress bar's space in the layout, so the
				// views around it do not shift.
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

	/**
	 * Loads the bar's bounds and value from the music stream before deciding whether to animate,
	 * so even a repeated press shows the current volume.
	 */
	private fun showVolumeControls() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			np.nowPlayingVolume.min = audioManager.getStreamMinVolume(STREAM_MUSIC)
		}
		np.nowPlayingVolume.progress = audioManager.getStreamVolume(STREAM_MUSIC)
		np.nowPlayingVolume.max = audioManager.getStreamMaxVolume(STREAM_MUSIC)

		when {
			// Slides the volume controls in from the right over the duration info when they are
			// neither shown nor animating.
			!volumeAnimatorSet.isRunning && np.nowPlayingVolumeControls.visibility != View.VISIBLE -> {
				volumeAnimatorSet.removeAllListeners()
				volumeAnimatorSet.addListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator) {
						super.onAnimationEnd(animation)
						np.nowPlayingDurationInfo.visibility = View.GONE
						np.nowPlayingVolumeControls.postDelayed(hideVolumeControlsRunnable, 3000)
					}

					override fun onAnimationStart(animation: Animator) {
						super.onAnimationStart(animation)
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
				// Reposting the hide lets repeated volume presses keep the controls up for three
				// seconds after the last one.
				np.nowPlayingVolumeControls.postDelayed(hideVolumeControlsRunnable, 3000)
			}
		}
	}

	/**
	 * Polls every 100 ms while the session is buffering or playing and re-posts itself through
	 * startTimer. Any other state ends the loop. It shows the position stored in the state, so the
	 * display moves only as often as the session reports a new position.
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
		// One loop at a time: each PLAYING update calls this while the loop already runs.
		np.nowPlaying.removeCallbacks(updateProgressRunnable)
		np.nowPlaying.postDelayed(updateProgressRunnable, 100)
	}

	private fun stopTimer() {
		np.nowPlaying.removeCallbacks(updateProgressRunnable)
	}

	/**
	 * Subscribes to the browser root. When the children arrive, they are stored in MusicMenu, the
	 * list is refreshed, and whichever of the permissions or loading screens is up is closed as
	 * successful.
	 */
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

	/**
	 * Maps a state to a header icon and label. Stopped, none, error and any state not listed hide
	 * the icon and return before the apply block.
	 */
	private fun updatePlayState(state: Int) {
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

	override fun addToPlaylist(playlistId: String?, songId: String?) {
		try {
			// Both ids are asserted non-null, and the playlist id must parse as a Long or a
			// NumberFormatException is thrown. The menu steps back only when the add succeeds.
			Playlists.addSongsToPlaylist(this, playlistId!!.toLong(), songId!!)
			adapter.moveBack()
		} catch (e: SecurityException) {
			// On API 29 and above, a recoverable security exception launches the system consent
			// prompt. Other security exceptions are swallowed with no change to the menu.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				when (e) {
					is RecoverableSecurityException -> {
						startIntentSenderForResult(
							e.userAction.actionIntent.intentSender,
							REQUEST_CODE_PLAYLIST_SECURITY,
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

	override fun createNewPlaylist(songId: String?, onTheGoCount: Int) {
		// The new playlist's name takes the count plus one; with two existing on-the-go playlists
		// the argument is 3.
		val uri = Playlists.createPlaylist(this, getString(R.string.on_the_go, onTheGoCount + 1))
		uri?.let {
			// The new playlist's id is the last path segment of the returned URI. A null URI adds
			// no song, but the playlist menu is still refreshed.
			val last = it.pathSegments.last()
			addToPlaylist(last, songId)
		}
		MusicMenu.updatePlaylists(this)
	}

	override fun deletePlaylist(playlistId: String?) {
		val count = Playlists.deletePlaylist(this, playlistId!!)
		// The playlist menu is rebuilt only when a row was actually deleted.
		if (count > 0) {
			MusicMenu.updatePlaylists(this)
		}
		adapter.moveBack()
		// A second step back happens when no playlists remain.
		if (!MusicMenu.hasPlaylists()) {
			adapter.moveBack()
		}
	}

	override fun deletePlaylistSong(playlistId: String?, songId: String?) {
		// Steps back two menu levels and re-selects the item there, which redraws the playlist's
		// song list after the removal.
		Playlists.deletePlaylistSong(this, playlistId!!.toLong(), songId!!)
		adapter.moveBack()
		adapter.moveBack()
		adapter.selectItem(hasPermissions())
	}

	override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
		return when (event?.keyCode) {
			KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
				// Flags 0 show no system volume UI. The controls are shown only when now playing
				// is visible. A null event has a null key code and falls to `super`. A press is
				// one step: its key-up is consumed without adjusting again.
				if (event?.action == KeyEvent.ACTION_DOWN) audioManager.adjustStreamVolume(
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
				true
			}
			else -> super.dispatchKeyEvent(event)
		}
	}

	/**
	 * Returns the first loaded product whose sku matches, or null if the product details have not
	 * arrived yet.
	 */
	override fun getProduct(item: PaidMenuItem) =
		ProductsHelper.products.firstOrNull { it.sku == item.sku }

	/**
	 * True when any recorded purchase has the item's sku, so duplicate records in the list do not
	 * matter.
	 */
	override fun hasItem(item: PaidMenuItem) =
		ProductsHelper.purchased.any { it.sku == item.sku }

	/**
	 * Mirrors hidePermissions for the loading screen. hasLoaded picks the forward or back slide
	 * direction and whether the selected music or shuffle item is opened.
	 */
	fun hideLoading(hasLoaded: Boolean) {
		if (loadingAnimatorSet.isRunning) {
			return
		}

		loadingAnimatorSet.removeAllListeners()
		loadingAnimatorSet.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				super.onAnimationEnd(animation)
				loadingContainer.loadingContainer.visibility = View.GONE
				if (hasLoaded && adapter.selectedItem is ShuffleSongsMenuItem) {
					adapter.selectItem(hasPermissions())
					performFeedback(SoundEffectConstants.CLICK)
				}
			}

			override fun onAnimationStart(animation: Animator) {
				super.onAnimationStart(animation)
				ui.list.visibility = View.VISIBLE
				if (hasLoaded && adapter.selectedItem is MusicMenuItem) {
					adapter.selectItem(hasPermissions())
					header.displayTitle.text = adapter.menu.name
					performFeedback(SoundEffectConstants.CLICK)
				}
			}
		})

		val width = ui.list.width.toFloat()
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

	/**
	 * Pushes the saved repeat and shuffle modes to the session and updates both icons locally
	 * without waiting for the session's callbacks. It reads transportControls, so the controller
	 * must already be connected.
	 */
	fun initSettings() {
		onSettingUpdated("repeat")
		onRepeatModeUpdated(repeatMode)
		onSettingUpdated("shuffle")
		onShuffleModeUpdated(if (shufflePreference.isOn) 1 else 0)
	}

	override fun longFastForward(view: View) {
		// Ignored until the controller exists, and while a brick game is in progress.
		if (!::mediaController.isInitialized) return
		if (brickContainer.brickGame.visibility == View.VISIBLE && brickContainer.brickGame.isPlaying()) return
		val playbackState = mediaController.playbackState
		if (playbackState != null &&
				(playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
						playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
						playbackState.state == PlaybackStateCompat.STATE_PAUSED)) {
			hideScrubControls()
			updatePlayState(PlaybackStateCompat.STATE_FAST_FORWARDING)
			// Skip ahead five seconds, but not past the end of the track
			var position = playbackState.position + SKIP_TIME
			if (position > np.nowPlayingProgress.max) {
				position = np.nowPlayingProgress.max.toLong()
			}
			np.nowPlayingProgress.progress = position.toInt()
			np.nowPlayingElapsed.text = formatTime(position)
			transportControls.seekTo(position)
		}
	}

	/**
	 * Opens the playlist options for the selected item. Without write permission it requests it
	 * with code 2, and onRequestPermissionsResult calls this method again once it is granted.
	 */
	override fun longMiddle(view: View) {
		if (!::mediaController.isInitialized) return
		if (!PermissionsHelper.hasWritePermissions(this)) {
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
			return
		}
		val selectedItem = adapter.selectedItem
		if (selectedItem is MusicSongMenuItem) {
			val lastMenuSelectedItem = adapter.lastMenuSelectedItem
			// A song reached from a playlist opens that playlist's song options. A song reached
			// from anywhere else opens the menu for choosing a playlist to add it to.
			if (lastMenuSelectedItem is MusicPlaylistMenuItem) {
				adapter.menu = MusicMenu.getPlaylistSongOptionsMenu(this, lastMenuSelectedItem, selectedItem)
				header.displayTitle.text = adapter.menu.name
				performFeedback(SoundEffectConstants.CLICK)
			} else {
				adapter.menu = MusicMenu.getSelectPlaylistMenu(this, selectedItem)
				header.displayTitle.text = adapter.menu.name
				performFeedback(SoundEffectConstants.CLICK)
			}
		} else if (selectedItem is MusicPlaylistMenuItem) {
			adapter.menu = MusicMenu.getPlaylistOptionsMenu(this, selectedItem)
			header.displayTitle.text = adapter.menu.name
			performFeedback(SoundEffectConstants.CLICK)
		}
	}

	override fun longPlayPause(view: View) {
		// A long press of play finishes the activity, except while a brick game is running.
		if (brickContainer.brickGame.visibility == View.VISIBLE && brickContainer.brickGame.isPlaying()) return
		performFeedback(SoundEffectConstants.CLICK)
		sleep()
	}

	override fun longPressReleased(view: View) {
		// After a long press ends, the current state is replayed through onPlaybackStateUpdated.
		// That replaces the fast-forward or rewind icon with the real play or pause icon.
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
		// Ignored until the controller exists, and while a brick game is in progress.
		if (!::mediaController.isInitialized) return
		if (brickContainer.brickGame.visibility == View.VISIBLE && brickContainer.brickGame.isPlaying()) return
		val playbackState = mediaController.playbackState
		if (playbackState != null &&
				(playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
						playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
						playbackState.state == PlaybackStateCompat.STATE_PAUSED)) {
			hideScrubControls()
			updatePlayState(PlaybackStateCompat.STATE_REWINDING)
			// Skip back five seconds, but not before the start of the track
			var position = playbackState.position - SKIP_TIME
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
		// Each section binding binds to the same root, so all of them look up their views in the
		// single inflated hierarchy.
		ui = ActivityFullscreenBinding.inflate(layoutInflater)
		header = HeaderBinding.bind(ui.root)
		loadingContainer = LoadingBinding.bind(ui.root)
		brickContainer = BrickBinding.bind(ui.root)
		permissions = PermissionsBinding.bind(ui.root)
		np = NowPlayingBinding.bind(ui.root)
		setContentView(ui.root)

		// Colors and wheel style are applied without animation so the first frame already matches
		// the saved settings behind the splash.
		setColors(animate = false)
		setWheelStyle(animate = false, wheelStyle = wheelStylePreference.get())

		animateSplashScreen()

		// enablePendingPurchases is required by the billing client builder. This activity receives
		// purchase updates as the listener.
		billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(this)
				.build()
		// On a successful setup, product details load asynchronously into ProductsHelper.products.
		// Existing purchases are then read with the synchronous queryPurchases and replayed
		// through handlePurchase. A disconnect is not followed by a reconnect.
		billingClient.startConnection(object : BillingClientStateListener {
			override fun onBillingSetupFinished(billingResult: BillingResult) {
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					val skuList = ProductsHelper.skus
					val params = SkuDetailsParams.newBuilder()
					params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
					billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
						if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							for (skuDetails in skuDetailsList) {
								ProductsHelper.products.add(skuDetails)
							}
						}
					}
					val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
					if (result.responseCode == BillingClient.BillingResponseCode.OK) {
						result.purchasesList?.forEach { purchase ->
							handlePurchase(purchase)
						}
					}
				}
			}

			override fun onBillingServiceDisconnected() {
			}
		})

		// Other volume changes made while this activity is in front act on the music stream.
		volumeControlStream = AudioManager.STREAM_MUSIC
		mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(applicationContext)
		// Built on the application context. connect() returns at once, and onConnected creates the
		// controller later.
		mediaBrowser = MediaBrowserCompat(
				applicationContext,
				ComponentName(this, RetroPodService::class.java),
				mediaBrowserConnectionCallback, null
		)
		mediaBrowser.connect()

		header.displayTitle.text = getString(R.string.app_name)
		ui.clickwheel.clickWheelListener = this
		permissions.permissions.setOnClickListener { view ->
			onWheelMiddleClick(view)
		}

		// The RecyclerView has a fixed size and no item animator, so the row redraws from each
		// wheel step update without animation. Its adapter starts at the main menu.
		ui.list.apply {
			setHasFixedSize(true)
			itemAnimator = null
			layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
			adapter = MenuItemAdapter(this@MainActivity, MainMenu.get(context))
			addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
				// The list is driven by the click wheel, so direct touches are swallowed
				override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = true
			})
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cleanup runs only when connected, since the controller and subscription exist only after
		// a connection.
		if (mediaBrowser.isConnected) {
			mediaController.unregisterCallback(mediaControllerCallback)
			mediaBrowser.unsubscribe(mediaBrowser.root)
			mediaBrowser.disconnect()
		}
	}

	/**
	 * Restores the scroll position of the menu that has just become current. The saved index is
	 * used only when it is non-zero and at or past the last fully visible row.
	 */
	override fun onMenuUpdated() {
		val lastVisiblePosition = adapter.menu.lastVisiblePosition
		if (lastVisiblePosition != 0 &&
				lastVisiblePosition >= layoutManager.findLastCompletelyVisibleItemPosition()) {
			ui.list.scrollToPosition(lastVisiblePosition)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// This request code opens the sound settings; on return the clicker sound preference is
		// turned on if system touch sounds are now enabled.
		super.onActivityResult(requestCode, resultCode, data)
		// On return from the sound settings request, the clicker sound is turned on if system
		// sound effects are now enabled, and the selected row is redrawn.
		if (requestCode == REQUEST_CODE_SOUND_SETTINGS) {
			if (PreferenceHelper.hasSystemEnabled(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED)) {
				if (!clickerSoundPreference.isOn) {
					clickerSoundPreference.toggle()
					adapter.notifyItemChanged(adapter.menu.selectedPosition)
				}
			}
		}
	}

	override fun onPause() {
		super.onPause()
		// The overlays and the progress loop stop when the activity leaves the foreground.
		// onResume restarts the loop if now playing is still showing.
		hideVolumeControls()
		hideScrubControls()
		stopTimer()
		unregisterReceiver(mBroadcastReceiver)
	}

	override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
		// Only OK results are handled; cancelled or failed purchase flows are ignored.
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
		// Code 1 is the read storage request from tapMiddle, which loads the library. Code 2 is
		// the write request from longMiddle, which is retried. A denial does nothing.
		when (requestCode) {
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
		// The receiver is registered for the battery and headset plug actions and unregistered in
		// onPause.
		registerReceiver(mBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
		registerReceiver(mBroadcastReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
		// Restarts the progress loop that onPause stopped.
		if (np.nowPlaying.visibility == View.VISIBLE) {
			showNowPlaying()
		}
	}

	override fun onScoreUpdated(score: Int) {
		// The game may report from another thread, so the header is updated on the UI thread.
		runOnUiThread {
			header.brickScore.text = getString(R.string.brick_score_value, score)
		}
	}

	override fun onScrollStopped() {
		// When scrubbing stops, the real play state icon replaces the fast-forward or rewind icon
		// set by the scrub swipes.
		if (mediaBrowser.isConnected && ::mediaController.isInitialized && np.nowPlayingScrub.visibility == View.VISIBLE) {
			updatePlayState(mediaController.playbackState.state)
		}
	}

	/**
	 * Shuffle and repeat changes are forwarded to the session. Turning on the clicker sound while
	 * system touch sounds are off shows a hint and opens the sound settings. A missing settings
	 * screen is ignored.
	 */
	override fun onSettingUpdated(key: String) {
		when(key) {
			"shuffle" -> transportControls.setShuffleMode(if (shufflePreference.isOn) PlaybackStateCompat.SHUFFLE_MODE_ALL else PlaybackStateCompat.SHUFFLE_MODE_NONE)
			"repeat" -> transportControls.setRepeatMode(repeatMode)
			"clicker_sound" ->
				// first check to see if touch sound effects are enabled; if not, tell the user how to enable them
				if (!PreferenceHelper.hasSystemEnabled(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED)) {
					Toast.makeText(this, getString(R.string.enable_touch_sounds), Toast.LENGTH_LONG).show()
					try {
						startActivityForResult(Intent(Settings.ACTION_SOUND_SETTINGS), REQUEST_CODE_SOUND_SETTINGS)
					} catch (ignored: ActivityNotFoundException) {}
				}
		}
	}

	/**
	 * The fullscreen flags are set again on each focus change, so they come back after the system
	 * bars or another window have taken focus.
	 */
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

	/**
	 * Uses a mailto URI with the subject URI-encoded and the same values as extras. The intent is
	 * started only if some app resolves it.
	 */
	override fun openEmail(address: String) {
		val subject = getString(R.string.email_subject)
		val emailIntent = Intent(Intent.ACTION_SENDTO)
		emailIntent.data = Uri.parse("mailto:$address?subject=${Uri.encode(subject)}")
		emailIntent.putExtra(Intent.EXTRA_EMAIL, address)
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)

		if (emailIntent.resolveActivity(packageManager) != null) {
			startActivity(emailIntent)
		}
	}

	/**
	 * Failing to find a viewer is ignored, so the tap does nothing.
	 */
	override fun openLink(url: String) {
		try {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ignored: ActivityNotFoundException) {}
	}

	/**
	 * Slides the list out to the left and the brick game in from the right. It does nothing if the
	 * game is already visible or a brick transition is running. The game is unlocked only if a
	 * purchase with the brick game sku is recorded.
	 */
	override fun playBrick() {
		if (brickContainer.brickGame.visibility == View.VISIBLE || brickAnimatorSet.isRunning) return
		brickContainer.brickGame.isUnlocked = ProductsHelper.purchased.any { it.sku == "com.jalvero.ipod.game.brick" }
		brickAnimatorSet.apply {
			removeAllListeners()
			addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationStart(animation: Animator?) {
					// The game's listener is attached when the slide starts, and the header swaps
					// its title for the score.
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
			val width = ui.list.width.toFloat()
			playTogether(ObjectAnimator.ofFloat(ui.list, View.TRANSLATION_X, 0f, -width),
				ObjectAnimator.ofFloat(brickContainer.brickGame, View.TRANSLATION_X, width, 0f))
			duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
		}.start()
	}

	override fun playSongs(menu: Menu) {
		val items = menu.items
		// Every item is cast to MusicSongMenuItem, so the menu must hold only songs, otherwise a
		// ClassCastException is thrown. An out-of-range selection or an empty id returns without
		// playing.
		val musicSongIds = items.map { (it as MusicSongMenuItem).id }
		val id = musicSongIds.getOrNull(menu.selectedPosition) ?: return
		if (id.isEmpty()) return
		val playbackState = mediaController.playbackState
		// If the selected song is already loaded and is playing, buffering or paused, the now
		// playing screen opens without restarting it.
		if (playbackState != null) {
			when (playbackState.state) {
				PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING,
				PlaybackStateCompat.STATE_PAUSED -> if (mediaController.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == id) {
					showNowPlaying()
					return
				}
			}
		}
		val extras = Bundle().apply {
			// The whole menu's id list goes with the request as the queue, so playback continues
			// through the menu from the chosen song.
			putStringArrayList(QUEUE, ArrayList(musicSongIds))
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
		// After the preferences reset, the colors animate to the defaults and the repeat and
		// shuffle modes are pushed to the session again.
		PreferenceHelper.reset(this)
		setColors(true)
		initSettings()
		adapter.moveBack()
	}

	// sendCommand is used to send a custom command to the music service
	fun sendCommand(command: String, parameters: Bundle?, resultCallback: (resultCode: Int, data: Bundle?) -> Unit): Boolean {
		// Returns false and never calls the callback when the browser is not connected. The
		// ResultReceiver's Handler is bound to the calling thread's looper, so callbacks arrive on
		// the UI thread when called from it.
		return if (mediaBrowser.isConnected) {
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

	/**
	 * Reads the three saved colors and validates them. Settings changes animate to the new colors,
	 * while startup sets them at once. Either way the wheel's button color equals the content
	 * background.
	 */
	override fun setColors(animate: Boolean) {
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
				setButtonColor(background)
				invalidate()
			}
		}
	}

	override fun setWheelStyle(animate: Boolean, wheelStyle: Int) {
		// Requesting the style already shown cancels any fade in progress and restores full
		// opacity, so a preview fade cannot leave the wheel half transparent.
		if (ui.clickwheel.wheelStyle == wheelStyle) {
			if (wheelStyleAnim.isRunning) {
				wheelStyleAnim.cancel()
			}
			ui.clickwheel.alpha = 1f
			return
		}
		if (animate) {
			// Alpha goes from 1 to 0, repeats once in reverse, and the new style is applied at the
			// repeat while the wheel is fully transparent. The whole change takes twice the long
			// animation time.
			wheelStyleAnim.apply {
				if (isRunning) {
					cancel()
				}
				removeAllUpdateListeners()
				target = ui.clickwheel
				setFloatValues(1f, 0f)
				setPropertyName("alpha")
				repeatCount = 1
				this.repeatMode = ValueAnimator.REVERSE
				addListener(object : AnimatorListenerAdapter() {
					override fun onAnimationRepeat(animation: Animator?) {
						super.onAnimationRepeat(animation)
						ui.clickwheel.setWheelStyle(wheelStyle)
					}
				})
				duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
				start()
			}
		} else {
			ui.clickwheel.setWheelStyle(wheelStyle)
		}
	}

	/**
	 * Slides the list out to the left and the loading view in from the right, resetting the title
	 * to the app name. The call is dropped while a loading transition runs.
	 */
	override fun showLoading() {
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

			val width = listView.width.toFloat()
			val hideListview = ObjectAnimator.ofFloat(listView, View.TRANSLATION_X, 0f, -width)
			val showLoadingView = ObjectAnimator.ofFloat(
				loadingContainer.loadingContainer, View.TRANSLATION_X, width, 0f
			)
			loadingAnimatorSet.playTogether(hideListview, showLoadingView)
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

		// A request made while the now playing transition runs is dropped.
		if (!nowPlayingAnimatorSet.isRunning) {
			nowPlayingAnimatorSet.removeAllListeners()

			nowPlayingAnimatorSet.addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationStart(animation: Animator) {
					super.onAnimationStart(animation)
					// The progress loop starts with the slide, so the bar is already moving when
					// the screen arrives.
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

	/**
	 * Slides the list out and the permissions screen in, resetting the title to the app name. The
	 * call is dropped while a permissions transition runs.
	 */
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
		// The media ids are shuffled once; the first one starts playback and the rest follow as
		// the queue. An empty library plays nothing.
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
		// Only finishes this activity.
		finish()
	}

	override fun startPurchaseFlow(item: PaidMenuItem) {
		// A null sku does nothing. A product without loaded details shows the bad product toast. A
		// launch failure shows the payment error toast. A successful purchase arrives later
		// through onPurchasesUpdated.
		item.sku?.let { sku ->
			ProductsHelper.getProduct(sku)?.let { product ->
				val purchaseFlow = BillingFlowParams.newBuilder().setSkuDetails(product).build()
				val result = billingClient.launchBillingFlow(this, purchaseFlow)
				if (result.responseCode != BillingClient.BillingResponseCode.OK) {
					Toast.makeText(this, R.string.payment_error, Toast.LENGTH_LONG).show()
				}
			} ?: run {
				Toast.makeText(this, R.string.bad_product, Toast.LENGTH_LONG).show()
			}
		}
	}

	fun stopPlayingBrick() {
		// Does nothing if the list is already back or a brick transition runs.
		if (ui.list.visibility == View.VISIBLE || brickAnimatorSet.isRunning) {
			return
		}

		brickAnimatorSet.removeAllListeners()

		brickAnimatorSet.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				super.onAnimationStart(animation)
				// The listener is detached at the start, so the game stops reporting scores while
				// it slides out. The game is stopped and hidden only when the slide ends.
				brickContainer.brickGame.listener = null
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
		val hideBrickGame = ObjectAnimator.ofFloat(
			brickContainer.brickGame, View.TRANSLATION_X, 0f, width
		)
		val showMenu = ObjectAnimator.ofFloat(ui.list, View.TRANSLATION_X, -width, 0f)
		brickAnimatorSet.playTogether(hideBrickGame, showMenu)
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
		// The first visible layer takes the step. The scrub bar advances by SKIP_TIME, which the
		// SeekBar clamps at its max. Now playing raises the volume. The brick game moves right.
		// Otherwise the menu selection moves down one row. Feedback plays only if something
		// changed, so there is no click at the list end or at full volume.
		var didFeedback = false
		if (np.nowPlayingScrub.visibility == View.VISIBLE) {
			if (np.nowPlayingScrub.progress != np.nowPlayingScrub.max) {
				np.nowPlayingScrub.progress = np.nowPlayingScrub.progress + SKIP_TIME.toInt()
				updatePlayState(PlaybackStateCompat.STATE_FAST_FORWARDING)
				didFeedback = true
			}
		} else if (np.nowPlaying.visibility == View.VISIBLE && !nowPlayingAnimatorSet.isRunning) {
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) !=
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
			) {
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
			if (pos < adapter.itemCount - 1) {
				adapter.menu.selectedPosition = pos + 1
				// Rows pos and pos + 1 are redrawn, clearing the old highlight and drawing the new
				// one. For example, moving from 3 to 4 redraws rows 3 and 4.
				adapter.notifyItemRangeChanged(pos, 2)
				// The list scrolls only when the new row reaches the last visible position.
				if (pos + 1 >= layoutManager.findLastVisibleItemPosition()) {
					ui.list.scrollToPosition(pos + 1)
				}
				onNewItemSelected()
				didFeedback = true
			}
		}

		if (didFeedback) {
			performFeedback(SoundEffectConstants.NAVIGATION_DOWN)
		}
	}

	/**
	 * Forwards session changes to the activity. Null metadata or state is replaced by the
	 * PlaybackState placeholders, so the handlers never receive null.
	 */
	inner class MediaControllerCallback : MediaControllerCompat.Callback() {
		override fun onQueueTitleChanged(title: CharSequence?) {
			super.onQueueTitleChanged(title)
		}

		override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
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
			// A destroyed session is handled the same way as a suspended connection.
			mediaBrowserConnectionCallback.onConnectionSuspended()
		}

		override fun onSessionEvent(event: String?, extras: Bundle?) {
			super.onSessionEvent(event, extras)
			when(event) {
				"RetroPodService.FAILURE" -> {
					// Retry loading the media library once storage is available
					if (StorageHelper.isMounted()) {
						// Once the reload answers, the browser subscribes again whatever the
						// result code is.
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
			// When the session is ready, the now playing views are filled from the controller's
			// current metadata, or from the placeholder if there is none.
			onNowPlaying(mediaController.metadata ?: PlaybackState.NOTHING_PLAYING)
		}

		override fun onAudioInfoChanged(info: MediaControllerCompat.PlaybackInfo?) {
		}

		override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
		}
	}

	/**
	 * Mirror of swipeDown. The scrub bar goes back by SKIP_TIME and the SeekBar clamps it at 0.
	 * The volume lowers until it reaches minVolume. The brick game moves left. Otherwise the menu
	 * selection moves up one row.
	 */
	override fun swipeUp(view: View) {
		var clicked = false

		if (np.nowPlayingScrub.visibility == View.VISIBLE) {
			if (np.nowPlayingScrub.progress != 0) {
				clicked = true
				// Scrub back by five seconds
				np.nowPlayingScrub.progress -= SKIP_TIME.toInt()
				updatePlayState(PlaybackStateCompat.STATE_REWINDING)
			}
		}

		else if (np.nowPlaying.visibility == View.VISIBLE &&
			!nowPlayingAnimatorSet.isRunning) {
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
				// Rows newPos and newPos + 1 are redrawn, which covers both the new and the old
				// highlight.
				adapter.notifyItemRangeChanged(newPos, 2)
				val firstPos = layoutManager.findFirstVisibleItemPosition()
				// The list scrolls only when the new row reaches the first visible position.
				if (newPos <= firstPos) {
					ui.list.scrollToPosition(newPos)
				}
				onNewItemSelected()
			}
		}

		if (clicked) {
			performFeedback(SoundEffectConstants.NAVIGATION_UP)
		}
	}

	override fun tapFastForward(view: View) {
		// The click is given before the connection check, so a tap clicks even when it cannot
		// skip.
		performFeedback(SoundEffectConstants.CLICK)
		if (!::mediaController.isInitialized) return
		mediaController.playbackState?.let { state ->
			if (state.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
				hideScrubControls()
				hideVolumeControls()
				transportControls.skipToNext()
			}
		}
	}

	/**
	 * Backs out of the topmost layer, checked in this order: large art, scrub bar, now playing,
	 * brick game, permissions, loading, and finally the menu itself.
	 */
	override fun tapMenu(view: View) {
		performFeedback(SoundEffectConstants.CLICK)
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
			// The last fully visible row is stored on the menu being left, and onMenuUpdated reads
			// the stored value of whichever menu becomes current.
			adapter.menu.lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
			adapter.moveBack()
			header.displayTitle.text = adapter.menu.name
		}
	}

	/**
	 * Acts on the topmost layer. Art closes, scrub opens the art, volume closes, and now playing
	 * opens the scrub bar. The brick game starts. Loading screens ignore the tap. The permissions
	 * screen requests read access, and otherwise the menu item is selected.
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
			ActivityCompat.requestPermissions(
				this,
				arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
				1
			)
			// This branch gives its own click and returns, so the click at the end of the method
			// does not play a second time.
			performFeedback(SoundEffectConstants.CLICK)
			return
		}
		else {
			adapter.selectItem(hasPermissions())
			header.displayTitle.text = adapter.menu.name
		}
		performFeedback(SoundEffectConstants.CLICK)
	}

	/**
	 * Pauses a buffering or playing session. Because && binds tighter than ||, play runs when
	 * ACTION_PLAY is advertised, or when ACTION_PLAY_PAUSE is advertised and the session is
	 * paused.
	 */
	override fun tapPlayPause(view: View) {
		performFeedback(SoundEffectConstants.CLICK)
		if (!::mediaController.isInitialized) return
		mediaController.playbackState?.apply {
			when {
				state == PlaybackStateCompat.STATE_BUFFERING ||
				state == PlaybackStateCompat.STATE_PLAYING -> {
					hideScrubControls()
					transportControls.pause()
				}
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
		performFeedback(SoundEffectConstants.CLICK)

		if (!::mediaController.isInitialized) return
		mediaController.playbackState?.let { state ->
			if (state.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
				hideScrubControls()
				hideVolumeControls()
				transportControls.skipToPrevious()
			}
		}
	}

	/**
	 * Builds the controller once the browser connects and registers the shared callback. If read
	 * permission is already granted, it subscribes to the library and pushes the settings.
	 * Otherwise loading waits for the permission path through fetchMusic. Suspension and failure
	 * do nothing.
	 */
	private inner class MediaBrowserConnectionCallback(private val context: Context) :
		MediaBrowserCompat.ConnectionCallback() {

		override fun onConnected() {
			mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
				registerCallback(mediaControllerCallback)
			}

			if (hasPermissions()) {
				subscribeToMusic()
				initSettings()
			}
		}

		override fun onConnectionSuspended() { }

		override fun onConnectionFailed() { }
	}
}
