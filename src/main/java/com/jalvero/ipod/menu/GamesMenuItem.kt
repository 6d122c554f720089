/*
 * Menu entry for games whose submenu is rebuilt on each read from the current purchase list. The
 * brick game is always listed, and the trial entry follows it only when no purchase in
 * ProductsHelper.purchased has the brick SKU.
 */
package com.jalvero.ipod.menu

import android.content.Context
import android.util.Log

import com.jalvero.ipod.R
import com.jalvero.ipod.utils.ProductsHelper
import com.jalvero.ipod.utils.sku

class GamesMenuItem(val context: Context) : MenuItem(), SongsFilterItem {
    override var text: String = context.getString(R.string.games)

    override val menu: Menu get() {
        // Mutable so the trial entry can be appended conditionally.
        val list = mutableListOf<MenuItem>(
                BrickMenuItem(context)
        )

        // Logs whether the trial will be offered, using the same purchase check as the condition
        // below.
        Log.i("Robin", "getGamesMenu: ${!ProductsHelper.purchased.any{ it.sku == ProductsHelper.GAME_BRICK }}")
        // offer the trial only while the full game has not been bought
        if (!ProductsHelper.purchased.any{ it.sku == ProductsHelper.GAME_BRICK }) {
            list.add(BrickTrialMenuItem(context))
        }

        val title = context.getString(R.string.games)
        return Menu(title, list)
    }

}
