/*
 * Builds the Extras menu, titled from a string resource, with the games entry as its only item.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

object ExtrasMenu {
    fun getMenu(context: Context): Menu {
        val title = context.getString(R.string.extras)
        val items: List<MenuItem> = listOf(
                GamesMenuItem(context)
        )
        return Menu(title, items)
    }
}
