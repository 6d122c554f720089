package com.jalvero.ipod.menu

/**
 * A menu item tied to a purchasable SKU; isPaid reports whether it is unlocked.
 */
interface PaidMenuItem : MoreImageItem {
    fun getSku(): String
    fun isPaid(): Boolean
}
