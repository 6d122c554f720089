package com.jalvero.ipod.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

/**
 * A SeekBar that ignores touches; the click wheel drives it.
 */
class NoTouchSeekBar(context: Context, attr: AttributeSet?) : SeekBar(context, attr) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
