/*
 * Checks that RepeatPreferenceMenuItem turns the old Boolean repeatAll key into the "repeat"
 * string and deletes the old key. It also checks that secondText and the selected position of its
 * menu follow the stored value.
 */
package com.jalvero.ipod.menu

import com.jalvero.ipod.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepeatPreferenceMenuItemTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceHelper.getPreferences(app)

    @Test
    fun theOldRepeatAllKeyBecomesAllOrNoneAndIsRemoved() {
        // true becomes "all", shown as All. false becomes "none", shown as None.
        for ((old, repeat, label) in listOf(Triple(true, "all", "All"), Triple(false, "none", "None"))) {
            prefs.edit().clear().putBoolean("repeatAll", old).apply()
            val item = RepeatPreferenceMenuItem(app)
            assertEquals(repeat to label, prefs.getString("repeat", null) to item.secondText)
            assertFalse(prefs.contains("repeatAll"))
            // The menu order is All (0), One (1), None (2).
            assertEquals(if (old) 0 else 2, item.menu.selectedPosition)
        }
        prefs.edit().clear().putString("repeat", "one").apply()
        assertEquals("One" to 1, RepeatPreferenceMenuItem(app).let { it.secondText to it.menu.selectedPosition })
        prefs.edit().clear().apply()
        // With no key at all, it shows All but writes nothing, as the next line checks.
        assertEquals("All", RepeatPreferenceMenuItem(app).secondText)
        assertFalse(prefs.contains("repeat"))
    }
}
