/*
 * Checks that MainActivity.formatTime turns milliseconds into minutes and zero-padded seconds,
 * drops partial seconds, and lets minutes run past 59.
 */
package com.jalvero.ipod

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun formatTimeShowsMinutesAndZeroPaddedSeconds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // 3725000 ms is 3725 s, which is 62 min 5 s. Minutes never roll into hours, and 999 ms
        // still shows 0:00.
        mapOf(0L to "0:00", 999L to "0:00", 5000L to "0:05", 59999L to "0:59", 125000L to "2:05", 3725000L to "62:05")
            .forEach { (ms, text) -> assertEquals(text, activity.formatTime(ms)) }
    }
}
