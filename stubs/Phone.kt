// Stands in for the phone itself: it starts the stand-ins and RetroPodService, builds MainActivity,
// plays a script of finger and key steps on the real views, and reads the screen out as text.
// Run: mvn -q test -Dtest=Phone -Dsteps="tap menu; swipe cw 2; tap middle; grant"
package com.jalvero.ipod.stubs

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvero.ipod.MainActivity
import com.jalvero.ipod.R
import com.jalvero.ipod.service.RetroPodService
import com.jalvero.ipod.ui.BrickGame
import com.jalvero.ipod.ui.ClickWheel
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
  lateinit var activity: MainActivity
  private val app get() = RuntimeEnvironment.getApplication()
  private val looper get() = shadowOf(Looper.getMainLooper())
  private val wheel get() = activity.findViewById<ClickWheel>(R.id.clickwheel)
  private val game get() = activity.findViewById<BrickGame>(R.id.brickGame)
  private val surface = GameSurface()
  private var downTime = 0L

  /** Plays System.getProperty("steps"), printing the screen after each step. */
  @Test
  fun run() {
    val phone = start()
    println(phone.screen())
    System.getProperty("steps").orEmpty().split(";").map(String::trim).filter(String::isNotEmpty).forEach {
      println("> $it")
      phone.step(it)
      println(phone.screen())
    }
  }

  private fun boot(grant: Boolean) {
    val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    if (grant) shadowOf(app).grantPermissions(*storage)
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
    // The media player: Robolectric's ShadowMediaPlayer plays each sample song for its duration.
    ShadowMediaPlayer.setMediaInfoProvider { source ->
      ShadowMediaPlayer.MediaInfo(MediaProvider.songs.firstOrNull { DataSource.toDataSource(it.path) == source }?.duration ?: 180000, 0)
    }
    battery(80, true)
    // The installed apps exist only as an activity and its filter; Robolectric records an activity
    // started for them rather than running it, and screen reads that back as the intent line.
    install("mail", IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
    install("browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataScheme("https") })
    // Binds RetroPodService as Android does.
    val service = Robolectric.setupService(RetroPodService::class.java)
    val name = ComponentName(app, RetroPodService::class.java)
    val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind))
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Media volume at 7 of 15: Robolectric's audio manager starts at 0, from which it never raises.
    (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
    val holder = shadowOf(game).fakeSurfaceHolder
    holder.callbacks.forEach(surface::addCallback)
    ReflectionHelpers.setField(shadowOf(game), "fakeSurfaceHolder", surface)
    settle(600)
  }

  /** Installs an app whose activity answers [filter]. */
  private fun install(kind: String, filter: IntentFilter) {
    val main = ComponentName("com.example.$kind", "com.example.$kind.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(main)
    shadowOf(app.packageManager).addIntentFilterForActivity(main, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
  }

  /**
   * Carries only level, scale and status, where Android's battery broadcast also holds extras such
   * as EXTRA_PLUGGED and EXTRA_HEALTH; code that reads those here gets their defaults.
   */
  fun battery(level: Int, charging: Boolean) = app.sendStickyBroadcast(
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
      .putExtra(BatteryManager.EXTRA_STATUS, if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
  )

  /**
   * Plays one step: tap middle|menu|play|prev|next, long middle|play|prev|next, swipe cw|ccw N, volup,
   * voldown, grant, deny, wait MS, unplug, battery LEVEL [charging], shot FILE.png. Each step but wait
   * and shot then lets 600 ms of simulated time pass.
   */
  fun step(command: String) {
    val w = command.trim().split(Regex("\\s+"))
    // The unplug step sends only the headset broadcast with state 0, where Android also sends
    // AudioManager's ACTION_AUDIO_BECOMING_NOISY when headphones come out.
    when (w[0]) {
      "tap" -> spot(w[1], false).let { touch(MotionEvent.ACTION_DOWN, it); touch(MotionEvent.ACTION_UP, it) }
      "long" -> spot(w[1], true).let {
        touch(MotionEvent.ACTION_DOWN, it)
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        touch(MotionEvent.ACTION_UP, it)
      }
      "swipe" -> swipe(w[1] == "cw", w.getOrElse(2) { "1" }.toInt())
      "volup", "voldown" -> (if (w[0] == "volup") KeyEvent.KEYCODE_VOLUME_UP else KeyEvent.KEYCODE_VOLUME_DOWN).let {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
      }
      "grant", "deny" -> shadowOf(activity).lastRequestedPermission?.let {
        val permissions = it.requestedPermissions
        if (w[0] == "grant") shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (w[0] == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Answers the activity directly, with no permission dialog, and only when it has asked;
        // with no pending request, grant and deny do nothing.
        activity.onRequestPermissionsResult(it.requestCode, permissions, IntArray(permissions.size) { result })
      }
      "wait" -> return settle(w[1].toLong())
      "unplug" -> app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
      "battery" -> battery(w[1].toInt(), w.getOrNull(2) == "charging")
      "shot" -> return shot(File(w[1]))
      else -> throw IllegalArgumentException("Unknown step: $command")
    }
    settle(600)
  }

  fun touch(action: Int, at: PointF) {
    if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
    // Sends the event straight to the click wheel rather than through the window as Android does,
    // so the activity and the other views never see it.
    MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0).also { wheel.dispatchTouchEvent(it) }.recycle()
  }

  private fun points() = (0 until wheel.height step 4).flatMap { y -> (0 until wheel.width step 4).map { x -> PointF(x.toFloat(), y.toFloat()) } }

  private fun wheelType() = ReflectionHelpers.getField<ClickWheel.WheelType>(wheel, "wheelType")

  /** The middle of a button on the wheel's style: a tap is judged where the finger lifts, a long press where it lands. */
  fun spot(button: String, long: Boolean): PointF {
    val t = wheelType()
    val (w, h) = wheel.width to wheel.height
    fun on(p: PointF) = (if (long) listOf("prev", "next", "play", "middle") else listOf("middle", "menu", "play", "prev", "next")).firstOrNull {
      when (it) {
        "middle" -> t.tapMiddle(wheel, p.x, p.y, w / 2, h / 2)
        "menu" -> t.tapMenu(wheel, p.x, p.y, w / 2)
        "play" -> t.tapPlayPause(wheel, p.x, p.y, w / 2)
        "prev" -> t.tapRewind(wheel, p.x, p.y, h / 2)
        else -> t.tapFastForward(wheel, p.x, p.y, h / 2)
      }
    }
    val hits = points().filter { on(it) == button }.ifEmpty { throw IllegalArgumentException("No $button on the wheel") }
    val (x, y) = hits.map { it.x }.average() to hits.map { it.y }.average()
    return hits.minBy { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) }
  }

  /** A finger going round the ring in 60 degree moves, each one wheel step. */
  private fun swipe(clockwise: Boolean, steps: Int) {
    val t = wheelType()
    val ring = points().filter { t.isClickWheel(it.x, it.y) }
    val (x0, x1, y0, y1) = listOf(ring.minOf { it.x }, ring.maxOf { it.x }, ring.minOf { it.y }, ring.maxOf { it.y })
    val r = 0.3 * minOf(x1 - x0, y1 - y0)
    fun at(k: Int) = Math.toRadians(-60.0 + k * (if (clockwise) 60 else -60))
      .let { PointF(((x0 + x1) / 2 + r * cos(it)).toFloat(), ((y0 + y1) / 2 + r * sin(it)).toFloat()) }
    touch(MotionEvent.ACTION_DOWN, at(0))
    for (k in 1..steps) touch(MotionEvent.ACTION_MOVE, at(k))
    touch(MotionEvent.ACTION_UP, at(steps))
  }

  /**
   * Lets [ms] of simulated time pass in 100 ms slices, each after the app's background work has finished
   * and the playing game has drawn its frames up to now.
   */
  private fun settle(ms: Long) {
    val scheduler = ReflectionHelpers.getField<Any>(Dispatchers.Default, "coroutineScheduler")
    var left = ms
    while (true) {
      val deadline = System.currentTimeMillis() + 10_000
      do {
        looper.idle()
        syncSurface()
        val busy = !looper.isIdle || !scheduler.toString().contains("blocking tasks = 0") ||
          game.isPlaying() && surface.frame <= SystemClock.uptimeMillis()
        if (busy) Thread.sleep(2)
      } while (busy && System.currentTimeMillis() < deadline)
      if (left <= 0) return
      looper.idleFor(Duration.ofMillis(minOf(100L, left)))
      left -= 100
    }
  }

  /** Creates the game's surface once it shows and has a size, and destroys it when it hides, as Android does. */
  private fun syncSurface() {
    val shows = game.isShown && game.width > 0
    if (shows == (surface.bitmap != null)) return
    surface.bitmap = if (shows) Bitmap.createBitmap(game.width, game.height, Bitmap.Config.ARGB_8888) else null
    surface.callbacks.forEach {
      // Passes format 0 to surfaceChanged, where SurfaceView passes its surface's pixel format.
      if (shows) it.surfaceCreated(surface).also { _ -> it.surfaceChanged(surface, 0, game.width, game.height) } else it.surfaceDestroyed(surface)
    }
  }

  /** The BrickGame's surface: a bitmap that the game's thread may draw once per 16 ms of simulated time. */
  private class GameSurface : ShadowSurfaceView.FakeSurfaceHolder() {
    @Volatile var bitmap: Bitmap? = null
    /** The simulated time of the game thread's next frame; past now while the thread waits for it. */
    @Volatile var frame = 0L
    private val surface: Surface = object : Surface() { override fun isValid() = bitmap != null }
    override fun getSurface() = surface
    override fun lockCanvas(): Canvas? {
      // On a thread with no looper, such as the game's, this waits until simulated time reaches
      // the next frame or one second of real time passes, which Android's lockCanvas does not do;
      // the next frame is 16 ms after the last but at most 100 ms behind now, so frame 1000 at now
      // 1300 becomes 1200 and drawing goes ahead at once.
      if (Looper.myLooper() == null) {
        frame = maxOf(frame + 16, SystemClock.uptimeMillis() - 100)
        val deadline = System.currentTimeMillis() + 1000
        while (SystemClock.uptimeMillis() < frame && bitmap != null && System.currentTimeMillis() < deadline) Thread.sleep(1)
      }
      return bitmap?.let(::Canvas)
    }
  }

  private fun shot(file: File) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    root.draw(canvas)
    // View.draw leaves out a SurfaceView's content, which Android composes as a separate layer, so
    // the game's bitmap is drawn over the shot at the game's window position.
    surface.bitmap?.let { frame -> IntArray(2).also(game::getLocationInWindow).let { canvas.drawBitmap(frame, it[0].toFloat(), it[1].toFloat(), null) } }
    file.absoluteFile.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  /** What the screen shows, as text. */
  fun screen(): String = buildString {
    fun <T : View> v(id: Int) = activity.findViewById<T>(id)
    fun shown(id: Int) = v<View>(id).isShown
    fun text(id: Int) = v<TextView>(id).text
    fun bar(id: Int) = v<ProgressBar>(id).let { "${it.progress}/${it.max}" }
    fun icon(id: Int) = if (shown(id)) "shown" else "hidden"
    val play = v<View>(R.id.display_play_state).let { if (it.isShown) it.contentDescription else "-" }
    appendLine(
      "header: ${if (shown(R.id.brick_score)) text(R.id.brick_score) else text(R.id.display_title)} | state $play" +
        " | battery ${v<ProgressBar>(R.id.displayBattery).progress}%${if (shown(R.id.display_battery_charging)) " charging" else ""}"
    )
    val layers = listOf(
      R.id.brickGame to "brick game", R.id.now_playing_album_art to "album art", R.id.nowPlaying to "now playing",
      R.id.permissions to "permissions", R.id.loading_container to "loading", R.id.list to "menu"
    )
    appendLine("layer: " + layers.filter { shown(it.first) }.joinToString(", ") { it.second })
    if (shown(R.id.list)) {
      val list = v<RecyclerView>(R.id.list)
      for (i in 0 until list.childCount) {
        val row = list.getChildAt(i)
        val second = row.findViewById<TextView>(R.id.menu_text).takeIf { it.visibility == View.VISIBLE }?.let { "  [${it.text}]" } ?: ""
        appendLine("${if (row.isSelected) ">" else " "} ${list.getChildAdapterPosition(row)}. ${row.findViewById<TextView>(R.id.menu_item).text}$second")
      }
    }
    if (shown(R.id.nowPlaying) || shown(R.id.now_playing_album_art)) {
      appendLine("now playing: ${text(R.id.now_playing_title)} | ${text(R.id.now_playing_artist)} | ${text(R.id.now_playing_album)} | ${text(R.id.now_playing_count)}")
      appendLine(
        "  time ${text(R.id.now_playing_elapsed)} / ${text(R.id.now_playing_duration)} | progress ${bar(R.id.now_playing_progress)}" +
          " | volume ${bar(R.id.now_playing_volume)} ${icon(R.id.now_playing_volume_controls)} | scrub ${bar(R.id.now_playing_scrub)} ${icon(R.id.now_playing_scrub)}" +
          " | shuffle ${icon(R.id.now_playing_shuffle)} | repeat ${icon(R.id.now_playing_repeat_all)}"
      )
    }
    if (shown(R.id.permissions)) appendLine("panel: ${text(R.id.permissions_text)}${if (shown(R.id.permissions_loading)) " (loading)" else ""}")
    if (shown(R.id.loading_container)) appendLine("panel: ${text(R.id.loading_text)}")
    appendLine("toast: ${ShadowToast.getTextOfLatestToast() ?: "-"}")
    appendLine("intent: ${shadowOf(activity).peekNextStartedActivity()?.let { "${it.action} ${it.data ?: ""}".trim() } ?: "-"}")
    append("closed: ${if (activity.isFinishing) "yes" else "no"}")
  }

  companion object {
    /** Starts the phone with the app in front; [grant] gives the storage permission beforehand. */
    @JvmStatic
    @JvmOverloads
    fun start(grant: Boolean = false) = Phone().apply { boot(grant) }
  }
}
