/*
 * Menu entry carrying only its text, which alone decides equality.
 */
package com.jalvero.ipod.menu

data class BackMenuItem(override var text: String) : MenuItem()
