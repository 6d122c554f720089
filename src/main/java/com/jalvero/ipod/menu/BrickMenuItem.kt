package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

class BrickMenuItem(context: Context) : MenuItem(), PaidMenuItem {
    override var text: String = context.getString(R.string.brick)
    /**
     * Must match the SKU that GamesMenuItem checks against purchases, or ownership detection
     * breaks.
     */
    override val sku: String = "com.exampledev.ipod.game.brick"
    override val isPaid: Boolean = true
}
