/*
 * Menu item that carries only its label text and adds no behavior.
 */
package com.jalvero.ipod.menu

data class ShuffleSongsMenuItem(override var text: String) : MenuItem()
