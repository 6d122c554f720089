/*
 * Label-only menu item; its data class equality compares just the text.
 */
package com.jalvero.ipod.menu

data class SleepMenuItem(override var text: String) : MenuItem()
