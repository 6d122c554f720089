/*
 * Single-line folders entry shown with a next arrow, whose submenu comes from
 * MusicMenu.getFolders.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

data class FoldersMenuItem(val context: Context) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var text: String = context.getString(R.string.folders)
    override var isSingleLine: Boolean = true

    override val imageResource: Int
        get() = R.drawable.ic_navigate_next

    /**
     * A getter, so the folder menu is rebuilt on every read rather than cached.
     */
    override val menu: Menu get() = MusicMenu.getFolders(context)
}
