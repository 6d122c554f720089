/*
 * Maps the app's color choices to color resource IDs and checks stored values against them,
 * falling back to a default for any unknown ID. getColor instead returns a resolved ARGB color
 * read from a view.
 */
package com.jalvero.ipod.ui

import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.core.content.ContextCompat

import com.jalvero.ipod.R

object ColorHelper {

    /**
     * Every constant here is a resource ID, not a color value, so comparisons and validation work
     * on IDs, and ContextCompat.getColor is needed to turn one into a drawable color.
     */
    const val COLOR_BLACK = R.color.black_overlay
    const val COLOR_BLUE = R.color.blue_overlay
    const val COLOR_GREEN = R.color.green_overlay
    const val COLOR_PINK = R.color.pink_overlay
    const val COLOR_PURPLE = R.color.purple_overlay
    const val COLOR_SILVER = R.color.silver_overlay
    const val COLOR_WHITE = R.color.white_overlay
    const val COLOR_YELLOW = R.color.yellow_overlay

    const val COLOR_DISPLAY_DARK = R.color.display_dark
    const val COLOR_DISPLAY_LIGHT = R.color.display_light

    const val COLOR_WHEEL_BLACK = R.color.clickwheel
    const val COLOR_WHEEL_GRAY = R.color.gray_clickwheel
    const val COLOR_WHEEL_RED = R.color.red_clickwheel
    const val COLOR_WHEEL_WHITE = R.color.white_clickwheel

    const val DEFAULT_BACKGROUND_COLOR = COLOR_BLACK
    const val DEFAULT_DISPLAY_COLOR = COLOR_DISPLAY_LIGHT
    const val DEFAULT_WHEEL_COLOR = COLOR_WHEEL_BLACK

    /**
     * Returns the view's background color when it is a plain ColorDrawable. Any other background,
     * or none, yields the light display color resolved through the view's context.
     */
    fun getColor(display: View): Int {
        return if (display.background is ColorDrawable) {
            (display.background as ColorDrawable).color
        } else {
            ContextCompat.getColor(display.context, COLOR_DISPLAY_LIGHT)
        }
    }

    /**
     * Compares resource IDs, so it returns true only for COLOR_WHEEL_WHITE itself, not for its
     * resolved color value.
     */
    fun isLightWheel(color: Int): Boolean {
        return color == COLOR_WHEEL_WHITE
    }

    /**
     * Passes through any of the eight overlay IDs and replaces everything else, such as a display
     * or wheel ID, with COLOR_BLACK.
     */
    fun validateBackground(input: Int): Int {
        return when (input) {
            COLOR_BLACK,
            COLOR_BLUE,
            COLOR_GREEN,
            COLOR_PINK,
            COLOR_PURPLE,
            COLOR_SILVER,
            COLOR_WHITE,
            COLOR_YELLOW -> {
                input
            }
            else -> {
                DEFAULT_BACKGROUND_COLOR
            }
        }
    }

    fun validateDisplay(input: Int): Int {
        return when (input) {
            COLOR_DISPLAY_DARK,
            COLOR_DISPLAY_LIGHT -> {
                input
            }
            else -> {
                DEFAULT_DISPLAY_COLOR
            }
        }
    }

    /**
     * Example: validateWheel(COLOR_WHEEL_RED) returns it unchanged, while
     * validateWheel(COLOR_BLUE) returns COLOR_WHEEL_BLACK.
     */
    fun validateWheel(input: Int): Int {
        return when (input) {
            COLOR_WHEEL_BLACK,
            COLOR_WHEEL_GRAY,
            COLOR_WHEEL_RED,
            COLOR_WHEEL_WHITE -> {
                input
            }
            else -> {
                DEFAULT_WHEEL_COLOR
            }
        }
    }

}
