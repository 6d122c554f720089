/*
 * Base for menu entries: mutable text, single-line display off unless overridden.
 */
package com.jalvero.ipod.menu

abstract class MenuItem {
    abstract var text: String
    open var isSingleLine = false
}
