/*
 * Paid menu entry for the brick game, labelled from a string resource and tied to the brick game
 * SKU.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R
import com.jalvero.ipod.utils.ProductsHelper

class BrickMenuItem(context: Context) : MenuItem(), PaidMenuItem {
    override var text: String = context.getString(R.string.brick)
    /**
     * ProductsHelper.GAME_BRICK, the SKU that GamesMenuItem checks against purchases.
     */
    override val sku: String = ProductsHelper.GAME_BRICK
    /**
     * Fixed to true for every instance.
     */
    override val isPaid: Boolean = true
}
