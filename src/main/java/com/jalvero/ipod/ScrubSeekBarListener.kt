package com.jalvero.ipod

import android.widget.SeekBar

/**
 * Change listener of the scrub bar, which the wheel moves 5 s at a time: each change shows the new
 * time, seeks playback there and keeps the scrub bar up for another 3 s.
 */
class ScrubSeekBarListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.np.nowPlayingElapsed.text = activity.formatTime(progress.toLong())
        activity.transportControls.seekTo(progress.toLong())
        activity.showScrubControls()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
