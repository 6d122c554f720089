package com.jalvero.ipod.menu

import android.widget.ImageView

/*
    Used for MenuItems that contain a custom ImageView in the menu
 */
interface MoreImageItem {

    /**
     * Returns -1 when the item has no custom image resource.
     */
    val imageResource: Int get() {
        return -1
    }

    fun adjustImage(image: ImageView) { }

}
