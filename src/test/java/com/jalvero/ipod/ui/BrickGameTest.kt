/*
 * Drives BrickGame on a 320 by 480 view whose surface cannot be drawn to. Private fields and
 * updatePositions are reached by reflection, and each step sets the ball's place and speed and
 * returns its speed afterwards. The tests cover per-side brick hits, bounces off walls, the bat's
 * top and corners and bricks, scores reported to the listener, state kept across a stop and start,
 * and how the game ends or moves on when the board is cleared.
 */
package com.jalvero.ipod.ui

import android.view.Surface
import com.jalvero.ipod.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BrickGameTest {
    private val scores = mutableListOf<Int>()
    private val game = BrickGame(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).apply {
        // A surface that is not drawable yet, so the game only moves.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = object : Surface() { override fun isValid() = false }
        }
        // Puts the fake holder into the view's shadow, so the game's holder is the one above.
        ReflectionHelpers.setField(shadowOf(this), "fakeSurfaceHolder", holder)
        // Collects each score the game reports.
        listener = object : BrickGame.BrickGameListener { override fun onScoreUpdated(score: Int) { scores += score } }
        // Sets the width to 320 and the height to 480. The steps below use these as the right wall
        // and the bottom.
        layout(0, 0, 320, 480)
        // Called after layout, so the game sees its size when the surface is created.
        surfaceCreated(holder)
    }
    /**
     * ball and bat are read once, so the tests rely on the game keeping the same objects.
     */
    private val ball = ReflectionHelpers.getField<BrickGame.Ball>(game, "ball")
    private val bat = ReflectionHelpers.getField<BrickGame.Bat>(game, "bat")
    /**
     * A getter, because a new level replaces the bricks list: its size changes from the start of
     * the game to 24.
     */
    private val bricks get() = ReflectionHelpers.getField<List<BrickGame.Brick>>(game, "bricks")
    private val r = ball.radius
    private val gameOver get() = ReflectionHelpers.getField<Boolean>(game, "gameOver")

    /** Plays one step of the ball from ([x], [y]) by [dx], [dy]; walls are judged before the move, bat and bricks after. */
    private fun step(x: Float, y: Float, dx: Float, dy: Float): Pair<Float, Float> {
        ball.x = x
        ball.y = y
        ball.xVelocity = dx
        ball.yVelocity = dy
        // One move of the game, through its private method.
        ReflectionHelpers.callInstanceMethod<Unit>(game, "updatePositions")
        return ball.xVelocity to ball.yVelocity
    }

    @Test
    fun aBrickIsHitOnceOnTheSideTheBallReaches() {
        // The brick spans x 100 to 130 and starts at y 50.
        val brick = game.Brick(100f, 50f, 30f, R.color.green_overlay)
        val (top, bottom, middle) = listOf(50f, 50f + brick.brickHeight, 50f + brick.brickHeight / 2)
        // Each call puts the ball exactly one radius from a side, at a point along that side.
        val hits = listOf(
            { brick.hitBottom(115f, bottom + r, r) }, { brick.hitTop(115f, top - r, r) },
            { brick.hitLeft(100f - r, middle, r) }, { brick.hitRight(130f + r, middle, r) }
        )
        for (hit in hits) {
            brick.reset()
            // The first hit counts and marks the brick. The second returns false until reset.
            assertEquals(listOf(true, false), listOf(hit(), hit()))
        }
        brick.reset()
        // Each miss is just out of reach: 1 past the radius, x 131 past the right edge, x 99
        // before the left edge, or y 1 below the bottom.
        val misses = listOf(
            brick.hitBottom(115f, bottom + r + 1, r), brick.hitBottom(131f, bottom + r, r), brick.hitTop(99f, top - r, r),
            brick.hitLeft(100f - r - 1, middle, r), brick.hitRight(130f + r, bottom + 1, r)
        )
        assertEquals(List(5) { false }, misses)
    }

    @Test
    fun theBallBouncesOffWallsBatAndBricksAndEachBrickScores() {
        // At x = r while moving left, the x speed turns from -5 to 5.
        assertEquals(5f to 5f, step(r, 200f, -5f, 5f)) // left wall
        assertEquals(-5f to -5f, step(320f - r, 200f, 5f, -5f)) // right wall
        assertEquals(5f to 5f, step(100f, r, 5f, -5f)) // top wall
        bat.x = 100f
        // Landing on the top of the bat flips only the y speed.
        assertEquals(5f to -5f, step(115f, bat.y - r - 5, 5f, 5f)) // top of the bat
        // At x 95, left of the bat's x of 100, both speeds flip, so the ball heads back left and
        // up.
        assertEquals(-5f to -5f, step(95f, bat.y - 4, 5f, 5f)) // its left corner
        // Past the right end of the bat while moving left, both speeds flip.
        assertEquals(5f to -5f, step(bat.right() + 5, bat.y - 4, -5f, 5f)) // its right corner
        val (first, second) = bricks
        // Moving up under the first brick flips the y speed, and the score becomes 1.
        assertEquals(5f to 5f, step(first.brickX - 4, first.brickY + first.brickHeight + r + 4, 5f, -5f)) // under the first brick
        // Moving right into the left side of the second brick flips the x speed, and the score
        // becomes 2.
        assertEquals(-5f to 5f, step(second.brickX - r - 5, second.brickY + second.brickHeight / 2 - 5, 5f, 5f)) // left of the second
        // The leading 0 is reported before any step.
        assertEquals(listOf(0, 1, 2), scores)
        // Only the two bricks struck are marked. The third is not.
        assertEquals(listOf(true, true, false), bricks.take(3).map { it.hasHit })
    }

    @Test
    fun aPausedGameResumesWithTheBricksItHitAndTheBallWhereItWas() {
        ball.xVelocity = 0f // the ball stands still, so the game's thread changes nothing
        ball.yVelocity = 0f
        game.startGame()
        game.stopGame()
        bricks[0].hasHit = true
        ball.x = 100f
        game.startGame()
        game.stopGame()
        // The restart keeps both the hit mark and the ball's x of 100.
        assertEquals(true to 100f, bricks[0].hasHit to ball.x)
    }

    @Test
    fun theGameEndsWhenTheBallFallsOrATrialBoardIsCleared() {
        step(100f, 480f + r + 1, 5f, 5f)
        // Falling past the bottom ends the game, and the ball stays where it was, not moved by dy.
        assertEquals(true to 480f + r + 1, gameOver to ball.y)
        // Clears the flag so the board tests can go on.
        ReflectionHelpers.setField(game, "gameOver", false)
        fun clear() {
            // Marks every brick but the first, so the step that hits the first clears the board.
            bricks.forEach { it.hasHit = it != bricks[0] }
            step(bricks[0].brickX - 4, bricks[0].brickY + bricks[0].brickHeight + r + 4, 5f, -5f)
        }
        game.isUnlocked = true
        clear() // the next level has one row more
        // When unlocked, clearing the board gives a fresh level of 24 bricks and the game goes on.
        assertEquals(24 to false, bricks.size to gameOver)
        assertEquals(listOf(false), bricks.map { it.hasHit }.distinct())
        game.isUnlocked = false
        clear()
        // When locked, clearing the board ends the game and the 24 bricks stay.
        assertEquals(24 to true, bricks.size to gameOver)
    }
}
