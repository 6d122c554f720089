/*
 * Defines the fixed in-app product IDs and shared lists of fetched product details and owned
 * purchases. getProduct looks up details by ID in those lists. skus returns every ID for a details
 * request, and the extension reads a purchase's product from its first SKU.
 */
package com.jalvero.ipod.utils

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

object ProductsHelper {
    const val BACKGROUND_GREEN = "com.jalvero.ipod.background.green"
    const val BACKGROUND_BLUE = "com.jalvero.ipod.background.blue"
    const val BACKGROUND_PINK = "com.jalvero.ipod.background.pink"
    const val BACKGROUND_PURPLE = "com.jalvero.ipod.background.purple"
    const val BACKGROUND_SILVER = "com.jalvero.ipod.background.silver"
    const val BACKGROUND_YELLOW = "com.jalvero.ipod.background.yellow"

    const val WHEEL_RED = "com.jalvero.ipod.wheel.red"
    const val WHEEL_TOUCH = "com.jalvero.ipod.wheel.touch"
    const val WHEEL_BUTTONS = "com.jalvero.ipod.wheel.buttons"

    const val GAME_BRICK = "com.jalvero.ipod.game.brick"

    /**
     * Callers fill these lists, and getProduct sees only what has been added, so it returns null
     * until matching details arrive.
     */
    val products = mutableListOf<SkuDetails>()
    val purchased = mutableListOf<Purchase>()

    fun getProduct(sku: String): SkuDetails? {
        // Linear scan: if one SKU has two entries, the first one added wins.
        return products.firstOrNull { it.sku == sku }
    }

    val skus: List<String>
        get() {
        return listOf(
            BACKGROUND_GREEN,
            BACKGROUND_BLUE,
            BACKGROUND_PINK,
            BACKGROUND_PURPLE,
            BACKGROUND_SILVER,
            BACKGROUND_YELLOW,
            WHEEL_RED,
            WHEEL_TOUCH,
            WHEEL_BUTTONS,
            GAME_BRICK
        )
    }
}

/**
 * Play Billing 4 lists a purchase's SKUs; each purchase here holds one product.
 */
val Purchase.sku: String get() = skus[0]
