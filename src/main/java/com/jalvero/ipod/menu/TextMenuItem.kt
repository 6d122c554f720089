package com.jalvero.ipod.menu

/**
 * Plain text, wrapped over several lines.
 */
data class TextMenuItem(override var text: String) : MenuItem()
