package com.jalvero.ipod.menu

/**
 * A menu item tied to a purchasable SKU; isPaid reports whether it must be bought.
 */
interface PaidMenuItem : MoreImageItem {
    val sku: String?
    val isPaid: Boolean
}
