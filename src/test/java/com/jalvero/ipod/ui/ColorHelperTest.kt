/*
 * Checks that each ColorHelper validator returns a colour of its own kind unchanged. Any other id
 * falls back to its default: a colour of another kind, 0 or -1. It is plain JUnit, since only
 * resource ids are compared.
 */
package com.jalvero.ipod.ui

import com.jalvero.ipod.R
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorHelperTest {
    @Test
    fun validateKeepsOnlyTheColoursOfItsKindElseTheDefault() {
        val backgrounds = listOf(R.color.black_overlay, R.color.blue_overlay, R.color.green_overlay, R.color.pink_overlay,
            R.color.purple_overlay, R.color.silver_overlay, R.color.white_overlay, R.color.yellow_overlay)
        val displays = listOf(R.color.display_dark, R.color.display_light)
        val wheels = listOf(R.color.clickwheel, R.color.gray_clickwheel, R.color.red_clickwheel, R.color.white_clickwheel)
        // Each case holds the valid ids, the validator and its fallback.
        val cases = listOf(
            Triple(backgrounds, ColorHelper::validateBackground, R.color.black_overlay),
            Triple(displays, ColorHelper::validateDisplay, R.color.display_light),
            Triple(wheels, ColorHelper::validateWheel, R.color.clickwheel)
        )
        // The ids tested as invalid are the other kinds' colours plus 0 and -1.
        for ((valid, validate, default) in cases) {
            valid.forEach { assertEquals(it, validate(it)) }
            (backgrounds + displays + wheels - valid + listOf(0, -1)).forEach { assertEquals(default, validate(it)) }
        }
    }
}
