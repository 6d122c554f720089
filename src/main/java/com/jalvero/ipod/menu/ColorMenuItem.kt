/*
 * Colour choices for the background, display and wheel. All items of one kind share a single
 * preference key, so setting one item replaces the choice of every other item of that kind.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R
import com.jalvero.ipod.utils.IntPreference

/**
 * A colour choice stored under one preference key; paid when it has a sku.
 */
abstract class ColorMenuItem(
    context: Context,
    override var text: String,
    val color: Int,
    override val sku: String?,
    key: String,
    defaultColor: Int
) : MenuItem(), PaidMenuItem {
    private val preference = IntPreference(context, key, defaultColor)

    override val isPaid: Boolean
        get() = sku != null

    /**
     * True when the stored value equals this item's colour. Before any set, the subclass default
     * is compared, so a BackgroundColorMenuItem made with R.color.black_overlay starts out active.
     */
    val isActive: Boolean
        get() = get() == color

    fun get(): Int {
        return preference.get()
    }

    fun set() {
        preference.set(color)
    }
}

class BackgroundColorMenuItem(context: Context, text: String, color: Int, sku: String? = null) :
    ColorMenuItem(context, text, color, sku, "color", R.color.black_overlay)

class DisplayColorMenuItem(context: Context, text: String, color: Int) :
    ColorMenuItem(context, text, color, null, "display_color", R.color.display_light)

class WheelColorMenuItem(context: Context, text: String, color: Int, sku: String? = null) :
    ColorMenuItem(context, text, color, sku, "wheel_color", R.color.clickwheel)
