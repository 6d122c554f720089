/*
 * Marks menu items that can supply a songs submenu, which may be null.
 */
package com.jalvero.ipod.menu

interface SongsFilterItem {
    val menu: Menu?
}
