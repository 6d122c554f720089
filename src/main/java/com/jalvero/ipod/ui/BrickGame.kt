/*
 * Runs a brick-breaking game on a SurfaceView, where a ball bounces between walls, a swipe-moved
 * bat and rows of bricks that each score once. surfaceCreated builds the first board, and
 * startGame launches a thread whose loop alternates updatePositions and drawGame until stopGame
 * clears playing. Ball, bat, bricks, score and level are shared by that loop and outside calls;
 * bricks is a copy-on-write list, so createBricks can refill it while the loop iterates an earlier
 * snapshot. A lost ball or a cleared board stops the loop, and the next startGame decides whether
 * to restart or continue.
 */
package com.jalvero.ipod.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.jalvero.ipod.R
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class BrickGame(context: Context, attr: AttributeSet) :
    SurfaceView(context, attr), SurfaceHolder.Callback, Runnable {

    /**
     * When false, clearing the first board ends the game instead of advancing a level.
     */
    var isUnlocked: Boolean = false

    @Volatile
    private var playing = false

    var listener: BrickGameListener? = null

    /**
     * Set when the ball is lost or a locked board is cleared; startGame and the delayed reset read
     * it to choose a fresh board.
     */
    private var gameOver = false

    private var gameThread: Thread? = null

    private var score = 0
    private var level = MIN_STACKS

    private var bat = Bat()
    private val ball = Ball()
    private val bricks: MutableList<Brick> = CopyOnWriteArrayList()

    init {
        holder.addCallback(this)
    }

    fun isPlaying(): Boolean = playing

    /**
     * Puts ball and bat back and revives every brick of the current board without rebuilding it.
     */
    fun resetGame() {
        ball.reset()
        bat.reset()
        bricks.forEach(Brick::reset)
        drawGame()
    }

    /**
     * While the loop runs it redraws every frame, so a swipe draws itself only when the game is
     * idle.
     */
    fun onSwipeLeft() {
        bat.moveLeft()
        if (!playing) {
            drawGame()
        }
    }

    fun onSwipeRight() {
        bat.moveRight()
        if (!playing) {
            drawGame()
        }
    }

    /**
     * Runs once the surface exists, so width and height are known for layout; ball.speed is set
     * before resetGame because Ball.reset copies it into both velocities.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        score = 0
        listener?.onScoreUpdated(score)
        level = MIN_STACKS
        ball.speed = 5f
        createBricks()
        resetGame()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit

    fun startGame() {
        if (playing) return
        // A thread only exists after an earlier start, so a first start keeps the board that
        // surfaceCreated built; a paused game goes on where it stopped, and only an ended one
        // starts over.
        if (gameThread != null) {
            if (gameOver) {
                score = 0
                listener?.onScoreUpdated(score)
                level = MIN_STACKS
                createBricks()
                ball.speed = 5f
                gameOver = false
                resetGame()
            }
        }
        playing = true
        gameThread = Thread(this).also(Thread::start)
    }

    /**
     * Called from outside and from updatePositions on the loop thread; clearing playing ends the
     * loop at its next check.
     */
    fun stopGame() {
        if (playing) {
            playing = false
            gameThread?.interrupt()
        }
    }

    /**
     * Rows of eight bricks: the row count is max(level % MAX_STACKS, MIN_STACKS), so levels 2 to 5
     * give 2 to 5 rows and levels 6 and 7 drop back to 2. With width 800 and padding 10, bricks
     * are 90 wide at x = 10, 110, …, 710, ending at 800; row i sits at y = padding × (i + 1) +
     * brickHeight × i.
     */
    private fun createBricks() {
        val padding = resources.getDimension(R.dimen.bat_bottom_padding)
        val brickHeight = resources.getDimension(R.dimen.bat_height)
        val brickWidth = (width / 8) - padding
        bricks.clear()
        var height = 0f
        for (index in 0 until maxOf(level % MAX_STACKS, MIN_STACKS)) {
            height += padding
            if (index > 0) {
                height += brickHeight
            }

            val color = getColorForLevel(index)
            var startX = padding

            for (itemIndex in 0 until 8) {
                val brick = Brick(startX, height, brickWidth, color)
                bricks.add(brick)
                startX += brickWidth + padding
            }
        }
    }

    /**
     * Cycles four color resources by row index, recursing down by four, so row 4 is green again;
     * Brick resolves the id into its paint.
     */
    private fun getColorForLevel(level: Int): Int {
        return when (level) {
            0 -> R.color.green_overlay
            1 -> R.color.pink_overlay
            2 -> R.color.purple_overlay
            3 -> R.color.blue_overlay
            else -> getColorForLevel(level - 4)
        }
    }

    override fun run() {
        try {
            while (playing && !Thread.currentThread().isInterrupted) {
                updatePositions()
                drawGame()
            }
        } catch (ex: InterruptedException) {
            playing = false
        }
    }

    /**
     * Advances one frame: wall bounces and ball movement, a lost ball, the bat, then bricks and a
     * cleared board.
     */
    private fun updatePositions() {
        with(ball) {
            when {
                // Bounces force the velocity's sign rather than negating it, so a ball still
                // overlapping a wall next frame keeps heading away instead of flipping back.
                x - radius <= 0 -> {
                    xVelocity = abs(xVelocity)
                }

                x + radius >= width -> {
                    xVelocity = abs(xVelocity) * -1
                }
            }

            x += xVelocity

            when {
                y - radius <= 0 -> {
                    yVelocity = abs(yVelocity)
                }

                // Ball fell past the bottom: the loop stops and a reset is posted 2000 ms later
                // that runs only if gameOver is still set, so a startGame within that window,
                // which clears it, makes the posted reset do nothing. With no handler nothing is
                // posted.
                y - radius > height -> {
                    gameOver = true
                    stopGame()
                    handler?.postDelayed({
                        if (gameOver) {
                            score = 0
                            listener?.onScoreUpdated(score)
                            level = MIN_STACKS
                            createBricks()
                            ball.speed = 5f
                            resetGame()
                        }
                    }, 2000)
                    return
                }
            }

            y += yVelocity

            when {
                // Bat ends are checked before its top: a ball at the left end goes up and left, at
                // the right end up and right, and any other top overlap just goes up.
                y >= bat.y && y <= bat.bottom() && x + radius >= bat.x && x <= bat.x -> {
                    xVelocity = abs(xVelocity) * -1
                    yVelocity = abs(yVelocity) * -1
                }

                y >= bat.y && y <= bat.bottom() && x - radius <= bat.right() && x >= bat.right() -> {
                    xVelocity = abs(xVelocity)
                    yVelocity = abs(yVelocity) * -1
                }

                y + radius >= bat.y && y <= bat.bottom() && x + radius >= bat.x && x - radius <= bat.right() -> {
                    yVelocity = abs(yVelocity) * -1
                }
            }
        }

        var cleared = true

        // Each brick takes at most one hit per frame, the first of the four tests that matches,
        // flipping one velocity component and adding a point; several bricks can be hit in one
        // frame. cleared stays true only if every brick has been hit.
        bricks.forEach { brick ->
            when {
                brick.hitBottom(ball.x, ball.y, ball.radius) -> {
                    ball.yVelocity = abs(ball.yVelocity)
                    ++score
                    listener?.onScoreUpdated(score)
                }

                brick.hitTop(ball.x, ball.y, ball.radius) -> {
                    ball.yVelocity = abs(ball.yVelocity) * -1
                    ++score
                    listener?.onScoreUpdated(score)
                }

                brick.hitLeft(ball.x, ball.y, ball.radius) -> {
                    ball.xVelocity = abs(ball.xVelocity) * -1
                    ++score
                    listener?.onScoreUpdated(score)
                }

                brick.hitRight(ball.x, ball.y, ball.radius) -> {
                    ball.xVelocity = abs(ball.xVelocity)
                    ++score
                    listener?.onScoreUpdated(score)
                }
            }
            cleared = cleared && brick.hasHit
        }

        if (cleared) {
            // Without unlock the game ends here with no delayed reset, so the next startGame
            // rebuilds from level MIN_STACKS.
            if (!isUnlocked) {
                gameOver = true
                drawGame()
                stopGame()
                return
            }
            // Otherwise the next level is built and the loop pauses with gameOver false, so the
            // next startGame continues on the new board. Every sixth level adds 2 to ball.speed,
            // applied through ball.reset.
            level++
            if (level % MAX_STACKS == 0) {
                ball.speed += 2
            }
            createBricks()
            ball.reset()
            drawGame()
            stopGame()
        }
    }

    /**
     * Called from both the loop thread and caller threads; skips the frame when the surface is
     * invalid or no canvas can be locked.
     */
    private fun drawGame() {
        if (!holder.surface.isValid) return
        val canvas = holder.lockCanvas() ?: return
        canvas.drawColor(resources.getColor(R.color.brick_background))
        ball.draw(canvas)
        bat.draw(canvas)
        bricks.forEach { it.draw(canvas) }
        holder.unlockCanvasAndPost(canvas)
    }

    inner class Ball {
        private val paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.clickwheel)
            isDither = true
            isAntiAlias = true
        }
        var x = resources.getDimension(R.dimen.bat_bottom_padding)
        var y = 100f
        var radius = resources.getDimension(R.dimen.ball_radius)
        var speed = 5f
        var xVelocity = speed
        var yVelocity = speed

        /**
         * Restarts near the left edge, half way down, moving down and right at the current speed.
         */
        fun reset() {
            x = resources.getDimension(R.dimen.bat_bottom_padding) + radius
            y = (height / 2).toFloat()
            xVelocity = speed
            yVelocity = speed
        }

        fun draw(canvas: Canvas) {
            canvas.drawCircle(x, y, radius, paint)
        }
    }

    inner class Bat {
        private val SWIPE_DISTANCE = 40f
        private val paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.clickwheel)
            isDither = true
            isAntiAlias = true
        }
        var x = 0f
        var y = 0f
        var batHeight = resources.getDimension(R.dimen.bat_height)
        var batWidth = resources.getDimension(R.dimen.bat_width)
        var bottomPadding = resources.getDimension(R.dimen.bat_bottom_padding)
        /**
         * Only the vertical position resets; x stays where the last swipe left it.
         */
        fun reset() {
            y = height - bottomPadding - batHeight
        }

        fun bottom() = y + batHeight
        fun right() = x + batWidth
        fun moveLeft() {
            val newX = x - SWIPE_DISTANCE
            x = if (newX >= 0) {
                newX
            } else {
                0f
            }
        }

        /**
         * Clamps so the right end stays inside the view: width 800, batWidth 200, x 580 gives 620
         * + 200 > 800, so x becomes 600.
         */
        fun moveRight() {
            val newX = x + SWIPE_DISTANCE
            x = if (newX + batWidth <= width) {
                newX
            } else {
                width - batWidth
            }
        }

        fun draw(canvas: Canvas) {
            canvas.drawRect(x, y, right(), bottom(), paint)
        }
    }

    inner class Brick(
        var brickX: Float,
        var brickY: Float,
        var brickWidth: Float,
        @ColorRes val brickColor: Int
    ) {
        /**
         * Once set, every hit test returns false and draw skips the brick until reset.
         */
        var hasHit = false
        private val paint = Paint().apply {
            color = ContextCompat.getColor(context, brickColor)
            isDither = true
            isAntiAlias = true
        }
        var brickHeight = resources.getDimension(R.dimen.bat_height)
        fun reset() {
            hasHit = false
        }

        /**
         * True when the ball centre is below the brick, its top reaches the bottom edge and it is
         * within the brick's span; the other tests do the same for their edge.
         */
        fun hitBottom(ballX: Float, ballY: Float, ballRadius: Float): Boolean {
            if (hasHit) return false
            if (ballY - ballRadius <= brickY + brickHeight &&
                ballY >= brickY + brickHeight &&
                ballX >= brickX &&
                ballX <= brickX + brickWidth
            ) {
                hasHit = true
                return true
            }
            return false
        }

        fun hitTop(ballX: Float, ballY: Float, ballRadius: Float): Boolean {
            if (hasHit) return false
            if (ballY + ballRadius >= brickY &&
                ballY <= brickY &&
                ballX >= brickX &&
                ballX <= brickX + brickWidth
            ) {
                hasHit = true
                return true
            }
            return false
        }

        fun hitLeft(ballX: Float, ballY: Float, ballRadius: Float): Boolean {
            if (hasHit) return false
            if (ballY >= brickY &&
                ballY <= brickY + brickHeight &&
                ballX + ballRadius >= brickX &&
                ballX <= brickX
            ) {
                hasHit = true
                return true
            }
            return false
        }

        fun hitRight(ballX: Float, ballY: Float, ballRadius: Float): Boolean {
            if (hasHit) return false
            if (ballY >= brickY &&
                ballY <= brickY + brickHeight &&
                ballX >= brickX + brickWidth &&
                ballX - ballRadius <= brickX + brickWidth
            ) {
                hasHit = true
                return true
            }
            return false
        }

        fun draw(canvas: Canvas) {
            if (!hasHit) {
                canvas.drawRect(brickX, brickY, brickX + brickWidth, brickY + brickHeight, paint)
            }
        }
    }

    /**
     * Brick hits call onScoreUpdated on the loop thread, so a receiver that touches views needs to
     * switch to the main thread.
     */
    interface BrickGameListener {
        fun onScoreUpdated(score: Int)
    }

    companion object {
        private const val TAG = "BrickGame"
        /**
         * MAX_STACKS is the cycle length of row counts and speed increases; MIN_STACKS is the
         * smallest row count and the starting level.
         */
        const val MAX_STACKS = 6
        const val MIN_STACKS = 2
    }
}
