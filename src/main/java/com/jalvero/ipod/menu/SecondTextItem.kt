/*
 * Contract for menu items that show a second line of text.
 */
package com.jalvero.ipod.menu

interface SecondTextItem {
    val secondText: String
}
