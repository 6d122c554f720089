/*
 * Callbacks for touch input, each given the touched View: taps, long presses and their release, up
 * and down swipes, and a scroll stop.
 */
package com.jalvero.ipod.ui

import android.view.View

interface ClickWheelListener {
    fun onScrollStopped()
    fun tapPlayPause(view: View)
    fun tapRewind(view: View)
    fun tapFastForward(view: View)
    fun tapMenu(view: View)
    fun tapMiddle(view: View)
    fun swipeUp(view: View)
    fun swipeDown(view: View)
    fun longRewind(view: View)
    fun longFastForward(view: View)
    fun longMiddle(view: View)
    fun longPlayPause(view: View)
    fun longPressReleased(view: View)
}
