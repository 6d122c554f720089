/*
 * Checks PreferenceMenuItem and SystemPreferenceMenuItem: the On/Off label shown as secondText,
 * the Boolean written on toggle, and the default used before anything is stored. For the system
 * item, the Android system setting is that default until a choice is stored.
 */
package com.jalvero.ipod.menu

import android.provider.Settings
import com.jalvero.ipod.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceMenuItemTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceHelper.getPreferences(app)

    @Test
    fun toggleFlipsTheStoredValueFromItsDefault() {
        // The fourth argument is the default. Clicker has none and shows On, so the default is
        // true.
        val shuffle = PreferenceMenuItem("Shuffle", app, "shuffle", false)
        val clicker = PreferenceMenuItem("Clicker", app, "clicker")
        assertEquals(listOf("Off", "On"), listOf(shuffle.secondText, clicker.secondText))
        shuffle.toggle()
        clicker.toggle()
        assertEquals(listOf("On", "Off"), listOf(shuffle.secondText, clicker.secondText))
        // Each read uses the opposite fallback, so the assertion passes only if toggle really
        // wrote the value.
        assertEquals(true to false, prefs.getBoolean("shuffle", false) to prefs.getBoolean("clicker", true))
        shuffle.toggle()
        assertEquals("Off" to false, shuffle.secondText to prefs.getBoolean("shuffle", true))
    }

    @Test
    fun systemPreferenceFollowsTheSystemSettingUntilToggled() {
        // Writes SOUND_EFFECTS_ENABLED as 0 or 1 through the content resolver.
        fun system(on: Int) = Settings.System.putInt(app.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, on)
        // A fresh item on each call, so it reads the current stored and system values.
        fun sound() = SystemPreferenceMenuItem("Sound", app, "clicker_sound", Settings.System.SOUND_EFFECTS_ENABLED)
        system(0)
        assertEquals("Off", sound().secondText)
        system(1)
        val item = sound()
        assertEquals("On", item.secondText)
        item.toggle()
        assertEquals("Off" to false, item.secondText to prefs.getBoolean("clicker_sound", true))
        // This stores true again under clicker_sound before the system setting is switched off.
        item.toggle()
        system(0)
        assertEquals("On", sound().secondText) // the stored choice wins over the system setting
    }
}
