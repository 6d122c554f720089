/*
 * Draws an iPod-style control surface and turns raw touches into callbacks on a
 * ClickWheelListener. Drawing and hit testing go to the current WheelType, one of four inner
 * layouts chosen by setWheelStyle. onTouch keeps the gesture state: an anchor point, a scroll flag
 * and the current rotation direction. A DOWN on a button region arms a repeating long-press
 * message in ClickWheelHandler, and any move past the touch slop, an UP or a CANCEL disarms it.
 * Moves inside the wheel area emit swipeUp or swipeDown steps, and an UP that neither scrolled nor
 * held long enough is reported as a tap on the region under the finger.
 */
package com.jalvero.ipod.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.core.content.ContextCompat

import com.jalvero.ipod.R

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The view is its own touch listener, set in init, so every event reaches onTouch. The paints and
 * cached icon bitmaps below are shared by all wheel types, which are inner classes that read them
 * directly.
 */
class ClickWheel(context: Context, attr: AttributeSet) :
    View(context, attr), View.OnTouchListener {

    /**
     * Receives every gesture callback. All calls are null-safe, so with no listener touches are
     * still tracked but nothing is reported.
     */
    var clickWheelListener: ClickWheelListener? = null
    /**
     * Set inside a single MOVE when a swipe step was emitted, then cleared in the same pass once
     * the anchor has moved.
     */
    private var distanceReached = false
    /**
     * Device-scaled distance in pixels that a move must exceed before it counts; it is also the
     * bound under which a movement still counts as a tap on UP.
     */
    private val touchSlop by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }
    /**
     * Anchor that movement is measured from. It is set on DOWN and moved to the finger only after
     * a swipe step, so small moves add up until one passes the thresholds.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * True once any swipe step has fired since the last DOWN. It suppresses taps on UP and
     * triggers onScrollStopped.
     */
    private var isScrolling = false
    /**
     * Rotation direction of the current gesture: null until the first step and again after UP or
     * CANCEL. True means clockwise, which is reported as swipeDown.
     */
    private var isClockwise: Boolean? = null
    private val iconPadding by lazy {
        resources.getDimensionPixelSize(R.dimen.clickwheel_padding)
    }
    private val iconTextSize by lazy {
        resources.getDimension(R.dimen.clickwheel_text_size)
    }
    /**
     * Fill for the wheel surface, the highlight circles and the small side bars of the creative
     * layout.
     */
    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.clickwheel)
        isDither = true
        isAntiAlias = true
    }
    /**
     * Paints the middle button, inner panels and the touch layout's separator lines.
     * FILL_AND_STROKE also widens each circle and rect by half the stroke width.
     */
    private val button = Paint().apply {
        color = ContextCompat.getColor(context, R.color.black_overlay)
        isDither = true
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.touchwheel_line).toFloat()
    }
    /**
     * Starts as the regular wheel and is replaced only by setWheelStyle.
     */
    private var wheelType: WheelType = RegularWheelType()
    private val menuText = resources.getString(R.string.menu)
    /**
     * Draws the menu label and is also the paint passed to every drawBitmap call, so the colour
     * filter set by setTextColor tints the icons as well.
     */
    private val textPaint = TextPaint().apply {
        color = Color.WHITE
        isAntiAlias = true
        isFakeBoldText = true
        style = Paint.Style.FILL
        textSize = iconTextSize
    }
    /**
     * Measured once on first use. Later code changes only the colour of textPaint, which leaves
     * the width unchanged.
     */
    private val textWidth by lazy {
        textPaint.measureText(menuText)
    }

    /**
     * Each icon is converted once on first use and shared by every wheel type; only the creative
     * layout draws this one.
     */
    private val swipe by lazy {
        drawableToBitmap(
            resources.getDrawable(
                R.drawable.ic_baseline_unfold_more_24,
                context.theme
            )
        )
    }

    private val skipLeft by lazy {
        drawableToBitmap(
            resources.getDrawable(
                R.drawable.ic_skip_previous_white_24dp,
                context.theme
            )
        )
    }

    private val skipRight by lazy {
        drawableToBitmap(
            resources.getDrawable(
                R.drawable.ic_skip_next_white_24dp,
                context.theme
            )
        )
    }

    private val play by lazy {
        drawableToBitmap(
            resources.getDrawable(
                R.drawable.play_pause,
                context.theme
            )
        )
    }

    companion object {
        /**
         * Style codes accepted by setWheelStyle and returned by wheelStyle; any other value
         * selects the regular wheel.
         */
        const val STYLE_CLICK = 0
        const val STYLE_TOUCH = 1
        const val STYLE_BUTTONS = 2
        const val STYLE_CREATIVE = 3

        private const val TAG = "ClickWheel"
        /**
         * Pixels, not scaled by density, that a move must cover along its main axis before another
         * step in the same direction fires.
         */
        private const val SWIPE_DISTANCE = 50f
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setOnTouchListener(this)
    }

    /**
     * Returns a BitmapDrawable's own bitmap without copying; any other drawable is rendered at its
     * intrinsic size into a new ARGB_8888 bitmap. Bitmap.createBitmap throws for non-positive
     * sizes, so the drawable must report a positive intrinsic width and height.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        val bitmap =
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * The background is drawn first via super, then the active layout on top of it, so swapping
     * wheelType changes the next frame.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        wheelType.draw(canvas)
    }

    /**
     * Current paint colours, returned as resolved ARGB ints.
     */
    val buttonColor: Int
        get() = button.color
    val textColor: Int
        get() = textPaint.color
    val wheelColor: Int
        get() = paint.color
    /**
     * Maps the active layout back to a style code; RegularWheelType and any other subclass report
     * STYLE_CLICK. For inputs 0 to 3 this returns what setWheelStyle was given.
     */
    val wheelStyle: Int
        get() = when (wheelType) {
            is TouchWheelType -> STYLE_TOUCH
            is ButtonsWheelType -> STYLE_BUTTONS
            is CreativeWheelType -> STYLE_CREATIVE
            else -> STYLE_CLICK
        }

    /**
     * Passes the width spec for both dimensions, so the view is measured square. The wheel types
     * take horizontal sizes from width and vertical regions from height and rely on the two
     * matching.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    /**
     * Consumes DOWN, MOVE, UP and CANCEL and returns false for anything else. Coordinates come
     * from the pointer at actionIndex, and cx and cy are the integer centre of the touched view.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val view = v ?: return false
        val e = event ?: return false
        val pointerIndex = e.actionIndex
        val x = e.getX(pointerIndex)
        val y = e.getY(pointerIndex)
        val cx = view.width / 2
        val cy = view.height / 2
        when (e.action) {
            MotionEvent.ACTION_MOVE -> {
                val distanceX = x - lastTouchX
                val distanceY = y - lastTouchY
                // correctX and correctY give each delta its sign as seen around the wheel:
                // horizontal motion is negated below the centre and vertical motion is negated
                // left of it.
                val correctX = if (lastTouchY > cy) -1 * distanceX else distanceX
                val correctY = if (lastTouchX < cx) -1 * distanceY else distanceY
                val isLeft = x < cx.toFloat()
                // Screen y grows downward, so moving right in the top half or left in the bottom
                // half is clockwise. For vertical motion, moving up on the left half or down on
                // the right half is clockwise.
                val clockwise = if (y < cy.toFloat()) distanceX > 0 else distanceX < 0
                val verticalClockwise = if (isLeft) distanceY < 0 else distanceY > 0

                // Only moves beyond the slop on either axis count. Past that point any pending
                // long press is cancelled, even if the finger is outside the wheel area.
                if ((abs(distanceX) > touchSlop || abs(distanceY) > touchSlop)) {
                    mHandler.clear()

                    // The current point is tested, not the DOWN point, so a drag that leaves the
                    // wheel area stops producing steps until it comes back.
                    if (wheelType.isClickWheel(x, y)) {
                        // The axis with the larger displacement decides which direction flag
                        // applies.
                        if (abs(distanceX) > abs(distanceY)) {
                            // A step in the established direction needs at least SWIPE_DISTANCE,
                            // but a reversal fires as soon as the slop is passed. With an 8 px
                            // slop in the top half, moving 60 px right from the anchor emits
                            // swipeDown and moves the anchor; a following 10 px move left already
                            // emits swipeUp, because the direction flips.
                            if (abs(correctX) < SWIPE_DISTANCE && (isClockwise == null || isClockwise == clockwise)) {
                                // ignore
                            } else {
                                if (isClockwise == null || isClockwise != clockwise) {
                                    isClockwise = clockwise
                                }

                                if (isClockwise == true) {
                                    clickWheelListener?.swipeDown(view)
                                } else {
                                    clickWheelListener?.swipeUp(view)
                                }
                                distanceReached = true
                            }
                        } else {
                            if (abs(correctY) < SWIPE_DISTANCE && (isClockwise == null || isClockwise == verticalClockwise)) {
                                // ignore
                            } else {
                                if (isClockwise == null || isClockwise != verticalClockwise) {
                                    isClockwise = verticalClockwise
                                }

                                if (isClockwise == true) {
                                    clickWheelListener?.swipeDown(view)
                                } else {
                                    clickWheelListener?.swipeUp(view)
                                }
                                distanceReached = true
                            }
                        }

                        // Moving the anchor only after a step makes each further step measure from
                        // here. A long drag therefore emits one callback per SWIPE_DISTANCE rather
                        // than one per event.
                        if (distanceReached) {
                            isScrolling = true
                            distanceReached = false

                            // movement reached super goal, reset to new position
                            lastTouchX = x
                            lastTouchY = y
                        }
                    }
                }
            }
            // UP measures from the anchor, which after a scroll is the point of the last step.
            MotionEvent.ACTION_UP -> {
                val distanceX = x - lastTouchX
                val distanceY = y - lastTouchY

                isClockwise = null
                // isPressed is read before clear() because clear() resets it. True here means a
                // long press already fired, so the gesture ends with no tap and no
                // onScrollStopped.
                val pressed = isPressed
                mHandler.clear()

                if (pressed) {
                    return true
                }

                // A tap needs no scroll step and a net displacement under the slop on both axes.
                // Regions are tested in the order middle, menu, play/pause, rewind, fast forward,
                // and only the first hit is reported; a tap outside all of them reports nothing.
                if (!isScrolling && abs(distanceX) < touchSlop && abs(distanceY) < touchSlop) {
                    if (wheelType.tapMiddle(view, x, y, cx, cy)) {
                        clickWheelListener?.tapMiddle(view)
                    } else if (wheelType.tapMenu(view, x, y, cx)) {
                        clickWheelListener?.tapMenu(view)
                    } else if (wheelType.tapPlayPause(view, x, y, cx)) {
                        clickWheelListener?.tapPlayPause(view)
                    } else if (wheelType.tapRewind(view, x, y, cy)) {
                        clickWheelListener?.tapRewind(view)
                    } else if (wheelType.tapFastForward(view, x, y, cy)) {
                        clickWheelListener?.tapFastForward(view)
                    }
                }

                if (isScrolling) {
                    clickWheelListener?.onScrollStopped()
                }
            }
            // DOWN starts a fresh gesture with a new anchor and no scroll yet. isClockwise was
            // already cleared by the previous UP or CANCEL.
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = x
                lastTouchY = y
                isScrolling = false

                // Arms at most one repeating long press, checked in this order. The menu region
                // has none, so holding it only ever produces a tap.
                if (wheelType.tapRewind(view, x, y, cy)) {
                    mHandler.startRewindLongPress()
                } else if (wheelType.tapFastForward(view, x, y, cy)) {
                    mHandler.startFastForwardLongPress()
                } else if (wheelType.tapPlayPause(view, x, y, cx)) {
                    mHandler.startPlayPauseLongPress()
                } else if (wheelType.tapMiddle(view, x, y, cx, cy)) {
                    mHandler.startMiddleLongPress()
                }
            }
            // A cancel ends the gesture as UP does, but without a tap.
            MotionEvent.ACTION_CANCEL -> {
                // isScrolling stays set and onScrollStopped is not called; the next DOWN clears
                // the flag.
                isClockwise = null
                mHandler.clear()
            }
            else -> {
                // Returning false for other actions, such as pointer events, passes them on, so
                // the view keeps no state for them.
                return false
            }
        }
        return true
    }

    /**
     * Takes a colour resource id and resolves it, whereas setButtonColorInt takes an ARGB value
     * directly. The new colour appears on the next draw.
     */
    fun setButtonColor(color: Int) {
        setButtonColorInt(ContextCompat.getColor(context, color))
    }

    fun setButtonColorInt(color: Int) {
        button.color = color
    }

    /**
     * Sets both the text colour and an SRC_IN filter of the same colour. The filter replaces the
     * colour of every icon bitmap drawn with textPaint and keeps each pixel's alpha, so the icons
     * match the label.
     */
    fun setTextColor(color: Int) {
        textPaint.color = color
        textPaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Takes a colour resource id. Text and icons become gray when ColorHelper.isLightWheel returns
     * true for the argument and white otherwise, which overrides any earlier setTextColor.
     */
    fun setWheelColor(color: Int) {
        setWheelColorInt(ContextCompat.getColor(context, color))

        if (ColorHelper.isLightWheel(color)) {
            setTextColor(Color.GRAY)
        } else {
            setTextColor(Color.WHITE)
        }
    }

    fun setWheelColorInt(color: Int) {
        paint.color = color
    }

    /**
     * Builds a new layout instance on each call, so its margin dimensions are read again, then
     * invalidates so the view redraws with it.
     */
    fun setWheelStyle(style: Int) {
        wheelType = when (style) {
            STYLE_TOUCH -> TouchWheelType()
            STYLE_BUTTONS -> ButtonsWheelType()
            STYLE_CREATIVE -> CreativeWheelType()
            else -> RegularWheelType()
        }
        invalidate()
    }

    /**
     * Strategy for one layout. Each tap method reports whether a point lies in that control's
     * rectangle, using the view and the integer centre passed from onTouch. isClickWheel decides
     * whether a move point may produce scroll steps, and draw paints the whole control. All bounds
     * are strict, so a point exactly on an edge misses.
     */
    abstract class WheelType {
        abstract fun tapRewind(view: View, x: Float, y: Float, centerY: Int): Boolean
        abstract fun tapFastForward(view: View, x: Float, y: Float, centerY: Int): Boolean
        abstract fun tapPlayPause(view: View, x: Float, y: Float, centerX: Int): Boolean
        abstract fun tapMiddle(view: View, x: Float, y: Float, centerX: Int, centerY: Int): Boolean
        abstract fun tapMenu(view: View, x: Float, y: Float, centerX: Int): Boolean

        abstract fun draw(canvas: Canvas?)
        abstract fun isClickWheel(x: Float, y: Float): Boolean
    }

    /**
     * Shared by the DOWN, MOVE, UP and CANCEL handling; it holds this view's pending long-press
     * messages.
     */
    private val mHandler = ClickWheelHandler()

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, so
     * long-press callbacks run on that thread.
     */
    inner class ClickWheelHandler : Handler() {
        private val MSG_RW_LONG_PRESS = 1
        private val MSG_FF_LONG_PRESS = 2
        private val MSG_PP_LONG_PRESS = 3
        private val MSG_MIDDLE_LONG_PRESS = 4

        // Every long press waits the system long-press timeout before its first message.
        private fun sendEmpty(what: Int) {
            sendEmptyMessageDelayed(what, ViewConfiguration.getLongPressTimeout().toLong())
        }

        // Marks the view pressed, reports the long action and then posts the same message again.
        // Holding therefore repeats the callback every timeout until clear() removes it. With a
        // 400 ms timeout, holding rewind for 1.3 s calls longRewind at 400, 800 and 1200 ms.
        override fun handleMessage(msg: Message) {
            when (val eventType = msg.what) {
                MSG_RW_LONG_PRESS, MSG_FF_LONG_PRESS, MSG_PP_LONG_PRESS, MSG_MIDDLE_LONG_PRESS -> {
                    isPressed = true

                    when (eventType) {
                        MSG_RW_LONG_PRESS -> {
                            clickWheelListener?.longRewind(this@ClickWheel)
                            startRewindLongPress()
                        }
                        MSG_FF_LONG_PRESS -> {
                            clickWheelListener?.longFastForward(this@ClickWheel)
                            startFastForwardLongPress()
                        }
                        MSG_PP_LONG_PRESS -> {
                            clickWheelListener?.longPlayPause(this@ClickWheel)
                            startPlayPauseLongPress()
                        }
                        MSG_MIDDLE_LONG_PRESS -> {
                            clickWheelListener?.longMiddle(this@ClickWheel)
                            startMiddleLongPress()
                        }
                    }
                }
            }
        }

        fun startRewindLongPress() {
            sendEmpty(MSG_RW_LONG_PRESS)
        }

        fun startFastForwardLongPress() {
            sendEmpty(MSG_FF_LONG_PRESS)
        }

        fun startPlayPauseLongPress() {
            sendEmpty(MSG_PP_LONG_PRESS)
        }

        fun startMiddleLongPress() {
            sendEmpty(MSG_MIDDLE_LONG_PRESS)
        }

        // clear() runs on every qualifying move, every UP and every CANCEL, so longPressReleased
        // is reported even when no long press was pending.
        fun clear() {
            // This is the View pressed state; resetting it here is what lets the next UP report a
            // tap again.
            isPressed = false
            removeMessages(MSG_RW_LONG_PRESS)
            removeMessages(MSG_FF_LONG_PRESS)
            removeMessages(MSG_PP_LONG_PRESS)
            removeMessages(MSG_MIDDLE_LONG_PRESS)
            clickWheelListener?.longPressReleased(this@ClickWheel)
        }
    }

    /**
     * Round wheel whose tap regions are rectangles sized by a quarter of the inner width or
     * height. For a 400 px view with a 20 px margin the quarter is 90, so rewind covers x 20 to
     * 110 by y cy plus or minus 90, and menu covers y 20 to 110 by x cx plus or minus 90.
     */
    open inner class RegularWheelType : WheelType() {
        private val margin = resources.getDimensionPixelSize(R.dimen.margin_clickwheel)

        override fun tapRewind(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val interval = (view.width - 2 * margin) / 4
            return (x > margin && x < margin + interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapFastForward(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val width = view.width - margin
            val interval = (view.width - 2 * margin) / 4
            return (x < width && x > width - interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapPlayPause(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val height = view.height - margin
            // Play/pause and menu use the height rather than the width; the two are equal because
            // onMeasure makes the view square.
            val interval = (view.height - 2 * margin) / 4
            return (x > centerX - interval && x < centerX + interval &&
                    y < height && y > height - interval)
        }

        override fun tapMiddle(view: View, x: Float, y: Float, centerX: Int, centerY: Int): Boolean {
            // The middle region is a square of half-side centerX/3, which is 66 px for a 400 px
            // view; the drawn button radius (cx - margin)/3 is 60 px.
            val interval = centerX / 3
            return (x > centerX - interval && x < centerX + interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapMenu(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val interval = (view.height - 2 * margin) / 4
            return (x > centerX - interval && x < centerX + interval &&
                    y > margin && y < margin + interval)
        }

        /**
         * The wheel radius comes from the width. Icons sit iconPadding inside the margin at the
         * left, right and bottom edges, and the menu label's baseline sits 2*iconPadding plus one
         * text size below the top margin.
         */
        override fun draw(canvas: Canvas?) {
            val cx = (this@ClickWheel.width / 2).toFloat()
            val cy = (this@ClickWheel.height / 2).toFloat()
            val radius = cx - margin
            val buttonRadius = radius / 3

            canvas?.drawCircle(cx, cy, radius, paint) // clickwheel
            canvas?.drawCircle(cx, cy, buttonRadius, button) // middle button

            canvas?.drawBitmap(
                skipLeft,
                margin + iconPadding.toFloat(),
                cy - skipLeft.height / 2,
                textPaint
            )

            canvas?.drawBitmap(
                skipRight,
                this@ClickWheel.width - margin - skipRight.width - iconPadding.toFloat(),
                cy - skipRight.height / 2,
                textPaint
            )

            canvas?.drawBitmap(
                play,
                cx - play.width / 2,
                this@ClickWheel.height - margin - play.height - iconPadding.toFloat(),
                textPaint
            )

            canvas?.drawText(menuText, cx - textWidth / 2, margin + 2 * iconPadding + iconTextSize, textPaint)
        }

        /**
         * Moves count anywhere in the inner square, including the corners outside the ring.
         */
        override fun isClickWheel(x: Float, y: Float): Boolean {
            return (x > margin && x < this@ClickWheel.width - margin &&
                    y > margin && y < this@ClickWheel.height - margin)
        }
    }

    /**
     * Tap regions are sized by the icon width plus iconPadding, so they hug the icons; the middle
     * square uses centerX/4.
     */
    inner class TouchWheelType : WheelType() {
        private val margin = resources.getDimensionPixelSize(R.dimen.touchwheel_margin)

        override fun tapRewind(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val interval = skipRight.width + iconPadding
            return (x > margin && x < margin + interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapFastForward(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val width = view.width - margin
            val interval = skipRight.width + iconPadding
            return (x < width && x > width - interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapPlayPause(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val height = view.height - margin
            val interval = skipRight.width + iconPadding
            return (x > centerX - interval && x < centerX + interval &&
                    y < height && y > height - interval)
        }

        override fun tapMiddle(view: View, x: Float, y: Float, centerX: Int, centerY: Int): Boolean {
            val interval = centerX / 4
            return (x > centerX - interval && x < centerX + interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapMenu(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val interval = skipRight.width + iconPadding
            return (x > centerX - interval && x < centerX + interval &&
                    y > margin && y < margin + interval)
        }

        override fun draw(canvas: Canvas?) {
            val lineSize = 8
            // 360 / lineSize is the integer 45, so angles holds 45°, 135°, 225° and 315° in
            // radians. Because y grows downward, the first angle points to the lower right. The
            // lines fall between the four icons at 0°, 90°, 180° and 270°.
            val angles = arrayOf(1, 3, 5, 7).map { it * (360 / lineSize * Math.PI) / 180 }
            val cx = (this@ClickWheel.width / 2).toFloat()
            val cy = (this@ClickWheel.height / 2).toFloat()
            // buffer is the ring thickness: one icon plus padding on both sides. The filled disc
            // inside the ring is the middle button, and a smaller wheel-colour disc of radius/4
            // marks its centre.
            val buffer = skipRight.width + 2 * iconPadding
            val radius = cx - margin

            canvas?.drawCircle(cx, cy, radius, paint) // clickwheel
            canvas?.drawCircle(cx, cy, radius - buffer, button) // middle button
            canvas?.drawCircle(cx, cy, radius / 4, paint) // selection

            canvas?.drawBitmap(
                skipLeft,
                margin + iconPadding.toFloat(),
                cy - skipLeft.height / 2,
                textPaint
            )

            canvas?.drawBitmap(
                skipRight,
                this@ClickWheel.width - margin - skipRight.width - iconPadding.toFloat(),
                cy - skipRight.height / 2,
                textPaint
            )

            canvas?.drawBitmap(
                play,
                cx - play.width / 2,
                this@ClickWheel.height - margin - play.height - iconPadding.toFloat(),
                textPaint
            )

            canvas?.drawText(menuText, cx - textWidth / 2, margin + 2 * iconPadding + iconTextSize, textPaint)

            // lineSize / 2 is 4, one line per entry of angles. Each line is drawn radially across
            // the ring, from its outer to its inner edge, with the button paint's stroke.
            for (i in 0 until lineSize / 2) {
                val angle = angles[i]
                val ax = (radius) * cos(angle).toFloat() + cx
                val ay = (radius) * sin(angle).toFloat() + cy
                val bx = (radius - buffer) * cos(angle).toFloat() + cx
                val by = (radius - buffer) * sin(angle).toFloat() + cy
                canvas?.drawLine(ax, ay, bx, by, button)
            }
        }

        override fun isClickWheel(x: Float, y: Float): Boolean {
            // size equals margin + buffer, which is the inner disc's edge along each axis. Scroll
            // steps therefore come only from the inner disc's bounding square, not from the icon
            // ring.
            val size = margin + skipRight.width + 2 * iconPadding
            return (x > size && x < this@ClickWheel.width - size &&
                    y > size && y < this@ClickWheel.height - size)
        }
    }

    /**
     * Four buttons sit in a row along the top strip y < topMargin, each a quarter of the inner
     * width: rewind, menu, play/pause and fast forward from left to right. The wheel sits below
     * them and touches the bottom margin. With width 400 and margin 20 each quarter is 90, so menu
     * covers x 110 to 200.
     */
    inner class ButtonsWheelType : WheelType() {
        private val topMargin = resources.getDimensionPixelSize(R.dimen.buttonswheel_topmargin)

        private val margin = resources.getDimensionPixelSize(R.dimen.touchwheel_margin)

        override fun tapRewind(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val interval = (this@ClickWheel.width - 2 * margin) / 4
            return (x > margin && x < margin + interval && y < topMargin)
        }

        override fun tapFastForward(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val interval = (this@ClickWheel.width - 2 * margin) / 4
            return (x > margin + interval * 3 && x < margin + interval * 4 && y < topMargin)
        }

        override fun tapPlayPause(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val interval = (this@ClickWheel.width - 2 * margin) / 4
            return (x > margin + interval * 2 && x < margin + interval * 3 && y < topMargin)
        }

        override fun tapMiddle(view: View, x: Float, y: Float, centerX: Int, centerY: Int): Boolean {
            val cax = (this@ClickWheel.width / 2).toFloat()
            // The wheel centre is pushed down by topMargin - margin. With height 400, topMargin 80
            // and margin 20, cay is 260, the wheel radius is 120 and the middle square spans cay
            // plus or minus 40.
            val cay = (this@ClickWheel.height / 2).toFloat() + topMargin - margin
            val radius = (this@ClickWheel.height - cay - margin) / 3
            return (x > cax - radius && x < cax + radius &&
                    y > cay - radius && y < cay + radius)
        }

        override fun tapMenu(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val interval = (this@ClickWheel.width - 2 * margin) / 4
            return (x > margin + interval && x < margin + interval * 2 && y < topMargin)
        }

        /**
         * Uses the same centre and radius as tapMiddle, so the drawn button is the circle
         * inscribed in the middle hit square.
         */
        override fun draw(canvas: Canvas?) {
            val cx = (this@ClickWheel.width / 2).toFloat()
            val cy = (this@ClickWheel.height / 2).toFloat() + topMargin - margin
            val radius = this@ClickWheel.height - cy - margin
            val buttonRadius = radius / 3

            canvas?.drawCircle(cx, cy, radius, paint) // clickwheel
            canvas?.drawCircle(cx, cy, buttonRadius, button) // middle button

            val interval = (this@ClickWheel.width - (2 * margin)) / 4
            val buffer = skipRight.width + 2 * iconPadding
            // lastX walks the right edge of each quarter slot. lastX - interval/2 is the slot
            // centre, where a highlight circle of radius buffer is drawn at y = buffer and the
            // slot's icon or label is centred.
            var lastX = margin + interval

            canvas?.drawCircle(lastX - (interval / 2).toFloat(), buffer.toFloat(), buffer.toFloat(), paint) // highlight
            canvas?.drawBitmap(
                skipLeft,
                lastX - (interval / 2) - (skipLeft.width / 2).toFloat(),
                buffer - (skipLeft.height / 2).toFloat(),
                textPaint
            )
            lastX += interval

            canvas?.drawCircle(lastX - (interval / 2).toFloat(), buffer.toFloat(), buffer.toFloat(), paint) // highlight
            // The label's baseline is lowered by a third of the text size from the highlight
            // centre.
            canvas?.drawText(
                menuText,
                lastX - interval / 2 - textWidth / 2,
                buffer + iconTextSize / 3,
                textPaint
            )
            lastX += interval

            canvas?.drawCircle(
                lastX - (interval / 2).toFloat(),
                buffer.toFloat(),
                buffer.toFloat(),
                paint
            ) // highlight
            canvas?.drawBitmap(
                play,
                lastX - (interval / 2) - (play.width / 2).toFloat(),
                buffer - (play.height / 2).toFloat(),
                textPaint
            )
            lastX += interval

            canvas?.drawCircle(
                lastX - (interval / 2).toFloat(),
                buffer.toFloat(),
                buffer.toFloat(),
                paint
            ) // highlight
            canvas?.drawBitmap(
                skipRight,
                lastX - (interval / 2) - (skipRight.width / 2).toFloat(),
                buffer - (skipRight.height / 2).toFloat(),
                textPaint
            )
        }

        /**
         * Scroll steps count only below the button strip and its margin.
         */
        override fun isClickWheel(x: Float, y: Float): Boolean {
            return (x > margin && x < this@ClickWheel.width - margin &&
                    y > margin + topMargin && y < this@ClickWheel.height - margin)
        }
    }

    /**
     * Hit regions repeat RegularWheelType's quarter layout, while draw paints a vertical strip in
     * the middle third and two small bars at the sides.
     */
    open inner class CreativeWheelType : WheelType() {
        private val margin = resources.getDimensionPixelSize(R.dimen.margin_clickwheel)

        override fun tapRewind(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val interval = (view.width - 2 * margin) / 4
            return (x > margin && x < margin + interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapFastForward(view: View, x: Float, y: Float, centerY: Int): Boolean {
            val width = view.width - margin
            val interval = (view.width - 2 * margin) / 4
            return (x < width && x > width - interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapPlayPause(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val height = view.height - margin
            val interval = (view.height - 2 * margin) / 4
            return (x > centerX - interval && x < centerX + interval &&
                    y < height && y > height - interval)
        }

        override fun tapMiddle(view: View, x: Float, y: Float, centerX: Int, centerY: Int): Boolean {
            val interval = centerX / 3
            return (x > centerX - interval && x < centerX + interval &&
                    y > centerY - interval && y < centerY + interval)
        }

        override fun tapMenu(view: View, x: Float, y: Float, centerX: Int): Boolean {
            val interval = (view.height - 2 * margin) / 4
            return (x > centerX - interval && x < centerX + interval &&
                    y > margin && y < margin + interval)
        }

        override fun draw(canvas: Canvas?) {
            val cx = (this@ClickWheel.width / 2).toFloat()
            val cy = (this@ClickWheel.height / 2).toFloat()
            // buttonLeft is a third of the inner width, and the strip runs from margin +
            // buttonLeft to width - margin - buttonLeft, for example 140 to 260 for a 400 px view
            // with a 20 px margin.
            val buttonLeft = (this@ClickWheel.width - 2 * margin) / 3
            val buttonRight = margin + buttonLeft
            val buttonTop = margin
            val buttonBottom = this@ClickWheel.height - margin
            // The left bar ends half of buttonLeft past the margin. Both bars are iconPadding tall
            // and centred at margin + halfHeight.
            val smallWidth = buttonLeft / 2 + margin
            // half of the height inside the margins
            val halfHeight = (this@ClickWheel.height - 2 * margin) / 2
            val smallTop = (margin + halfHeight - iconPadding / 2).toFloat()
            val smallBottom = (margin + halfHeight + iconPadding / 2).toFloat()

            canvas?.drawRoundRect(
                buttonRight.toFloat(), buttonTop.toFloat(),
                this@ClickWheel.width - margin - buttonLeft.toFloat(), buttonBottom.toFloat(),
                iconPadding.toFloat(), iconPadding.toFloat(), paint
            )

            // Inset by iconPadding on every side, the button-colour panel leaves a wheel-colour
            // border around it.
            canvas?.drawRoundRect(
                buttonRight.toFloat() + iconPadding, buttonTop.toFloat() + iconPadding,
                (this@ClickWheel.width - margin - buttonLeft - iconPadding).toFloat(), buttonBottom.toFloat() - iconPadding,
                iconPadding.toFloat(), iconPadding.toFloat(), button
            )

            canvas?.drawBitmap(
                swipe,
                cx - swipe.width / 2,
                cy - swipe.height / 2,
                textPaint
            )

            canvas?.drawBitmap(
                skipLeft,
                margin + iconPadding.toFloat(),
                (halfHeight - skipLeft.height / 2).toFloat(),
                textPaint
            )

            canvas?.drawBitmap(
                skipRight,
                this@ClickWheel.width - margin - iconPadding - skipRight.width.toFloat(),
                (halfHeight - skipLeft.height / 2).toFloat(),
                textPaint
            )

            canvas?.drawRoundRect(
                margin.toFloat(),
                smallTop,
                smallWidth.toFloat(),
                smallBottom,
                iconPadding.toFloat(), iconPadding.toFloat(),
                paint
            )

            canvas?.drawRoundRect(
                (this@ClickWheel.width - margin - buttonLeft / 2).toFloat(),
                smallTop,
                this@ClickWheel.width - margin.toFloat(),
                smallBottom,
                iconPadding.toFloat(), iconPadding.toFloat(),
                paint
            )

            // The play icon is centred horizontally on x = margin + iconPadding, over the left
            // bar, and the menu label is drawn beside the right bar.
            canvas?.drawBitmap(
                play,
                (margin + iconPadding - play.width / 2).toFloat(),
                (this@ClickWheel.height - halfHeight - iconPadding).toFloat(),
                textPaint
            )

            canvas?.drawText(
                menuText,
                this@ClickWheel.width - margin - skipRight.width - iconTextSize,
                this@ClickWheel.height - halfHeight + iconTextSize,
                textPaint
            )
        }

        /**
         * Scroll steps count only inside the middle-third strip over the full inner height, which
         * is x 140 to 260 in the example above.
         */
        override fun isClickWheel(x: Float, y: Float): Boolean {
            val interval = (this@ClickWheel.width - 2 * margin) / 3
            return (x > interval + margin && x < this@ClickWheel.width - margin - interval &&
                    y > margin && y < this@ClickWheel.height - margin)
        }
    }
}
