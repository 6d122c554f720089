package com.jalvero.ipod.menu

import com.jalvero.ipod.utils.IntPreference

/**
 * A wheel style choice stored in the shared preference; paid when it has a sku.
 */
class WheelStyleMenuItem(
    override var text: String,
    val style: Int,
    private val preference: IntPreference,
    override val sku: String? = null
) : MenuItem(), PaidMenuItem {

    override val isPaid: Boolean
        get() = sku != null

    val isActive: Boolean
        get() = get() == style

    fun get(): Int {
        return preference.get()
    }

    fun set() {
        preference.set(style)
    }
}
