/*
 * Holds a titled item list with mutable selected and last-visible positions.
 */
package com.jalvero.ipod.menu

data class Menu(
        var name: String,
        var items: List<MenuItem>,
        var selectedPosition: Int = 0,
        var lastVisiblePosition: Int = 0
)
