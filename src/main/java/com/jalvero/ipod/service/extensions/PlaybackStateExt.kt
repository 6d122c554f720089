/*
 * Turns a media session's PlaybackStateCompat into simple flags, a live position and a log label,
 * so callers need not repeat state and action-mask checks. Each flag either compares the state
 * code or tests bits of the actions mask, and only currentPlayBackPosition reads the clock.
 */
package com.jalvero.ipod.service.extensions

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat

/**
 * Buffering counts as playing here, while isPrepared also admits paused.
 */
inline val PlaybackStateCompat.isPlaying
    get() = state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING

inline val PlaybackStateCompat.isPrepared
    get() =
        state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED

inline val PlaybackStateCompat.isSkipToNextEnabled
    get() = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L

inline val PlaybackStateCompat.isSkipToPreviousEnabled
    get() = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L

/**
 * Play is offered when ACTION_PLAY is set, or when only the toggle ACTION_PLAY_PAUSE is set and
 * playback is paused; isPauseEnabled mirrors this for buffering or playing.
 */
inline val PlaybackStateCompat.isPlayEnabled
    get() = actions and PlaybackStateCompat.ACTION_PLAY != 0L || (actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && state == PlaybackStateCompat.STATE_PAUSED)

inline val PlaybackStateCompat.isPauseEnabled
    get() = actions and PlaybackStateCompat.ACTION_PAUSE != 0L || (actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && (state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING))

/**
 * Only STATE_PLAYING is extrapolated: the stored position plus elapsed real time since
 * lastPositionUpdateTime times playbackSpeed, e.g. 10000 ms + 2000 ms × 1.5 = 13000 ms. Every
 * other state, buffering included, returns the stored position.
 */
inline val PlaybackStateCompat.currentPlayBackPosition: Long
    get() = if (state == PlaybackStateCompat.STATE_PLAYING) {
        val timeDelta = SystemClock.elapsedRealtime() - lastPositionUpdateTime
        (position + (timeDelta * playbackSpeed)).toLong()
    } else {
        position
    }

inline val PlaybackStateCompat.isPaused get() = state == PlaybackStateCompat.STATE_PAUSED

inline val PlaybackStateCompat.isFastForwarding get() = state == PlaybackStateCompat.STATE_FAST_FORWARDING

inline val PlaybackStateCompat.isRewinding get() = state == PlaybackStateCompat.STATE_REWINDING

/**
 * Label for logging; unlisted codes map to UNKNOWN_STATE.
 */
inline val PlaybackStateCompat.stateName
    get() = when (state) {
        PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
        PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
        PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
        PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
        PlaybackStateCompat.STATE_FAST_FORWARDING -> "STATE_FAST_FORWARDING"
        PlaybackStateCompat.STATE_REWINDING -> "STATE_REWINDING"
        PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
        PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
        else -> "UNKNOWN_STATE"
    }
