/*
 * Checks MenuItemAdapter moving through the Settings and Games menus. A RecordingListener built as
 * a dynamic proxy answers hasItem and getProduct from its fields and records every other listener
 * call. open selects a position and presses select. moveBack returns to the parent menu with its
 * position kept. The tests cover paid colours and games that show a price and start a purchase
 * until owned, and colour or wheel-style previews that are undone on leaving.
 */
package com.jalvero.ipod.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.jalvero.ipod.R
import com.jalvero.ipod.menu.GamesMenuItem
import com.jalvero.ipod.menu.MenuItem
import com.jalvero.ipod.menu.SettingsMenu
import com.jalvero.ipod.utils.PreferenceHelper
import com.jalvero.ipod.utils.ProductsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.Currency
import java.util.Locale

/** A MenuItemListener that records what the adapter asks of it; [owned] answers hasItem, [product] getProduct. */
internal class RecordingListener(var owned: Boolean = false, var product: SkuDetails? = null) {
    /**
     * Each call is recorded as its name and arguments. A MenuItem shows as its text, for example
     * "startPurchaseFlow(Blue)".
     */
    val calls = mutableListOf<String>()
    /**
     * Implements MenuItemListener through java.lang.reflect.Proxy. onMenuUpdated and the two
     * answering methods are left out of calls.
     */
    val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MenuItemAdapter.MenuItemListener::class.java)) { _, method, args ->
        when (method.name) {
            "hasItem" -> owned
            "getProduct" -> product
            "onMenuUpdated" -> null
            else -> null.also { calls += method.name + args.orEmpty().joinToString(",", "(", ")") { (it as? MenuItem)?.text ?: "$it" } }
        }
    } as MenuItemAdapter.MenuItemListener
}

@RunWith(RobolectricTestRunner::class)
class MenuItemAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceHelper.getPreferences(app)
    private val listener = RecordingListener()
    private val settings = SettingsMenu.getSettingsMenu(app)
    private val adapter = MenuItemAdapter(listener.proxy, settings)

    /**
     * Acts like moving to a position and pressing select.
     */
    private fun open(position: Int) {
        adapter.menu.selectedPosition = position
        adapter.selectItem(true)
    }

    @Test
    fun selectOpensAndBackReturnsToEachMenuAtItsPosition() {
        // Settings position 5 is Theme.
        open(5)
        assertEquals("Theme", adapter.menu.name)
        // Holds the item that opened the current menu.
        assertSame(settings.items[5], adapter.lastMenuSelectedItem)
        adapter.menu.selectedPosition = 1
        adapter.moveBack()
        assertSame(settings, adapter.menu)
        // The adapter shows the menu's own items, in order.
        assertEquals(settings.items, (0 until adapter.itemCount).map(adapter::getItem))
        open(0)
        adapter.moveBack()
        open(5)
        // Theme opens again at position 1, which was set before going back. The position lives on
        // the menu itself.
        assertEquals("Theme" to 1, adapter.menu.name to adapter.menu.selectedPosition)
        adapter.moveBack()
        adapter.moveBack()
        assertSame(settings, adapter.menu)
        open(7)
        open(0) // Cancel
        // Cancel in the Reset menu at position 7 returns to Settings, which is still at 7.
        assertEquals("Settings" to 7, adapter.menu.name to adapter.menu.selectedPosition)
        open(7)
        open(1) // Reset
        // Reset reaches the listener as resetPreferences.
        assertEquals(listOf("resetPreferences()"), listener.calls)
    }

    @Test
    fun paidItemsShowTheirPriceAndStayLockedUntilOwned() {
        open(5)
        open(0) // Background Color: Black, White, then paid colours
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        // Binds the item at a position and reads menu_text. It returns null when that view is not
        // visible.
        fun price(position: Int) = holder.also { adapter.onBindViewHolder(it, position) }.itemView
            .findViewById<TextView>(R.id.menu_text).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        listener.product = SkuDetails("""{"productId":"${ProductsHelper.BACKGROUND_BLUE}","type":"inapp","price":"€0.99"}""")
        // Black and White are free and show no price. Blue shows the product's price.
        assertEquals(listOf(null, null, "€0.99"), (0..2).map(::price))
        listener.product = null
        // With no product known, the locale's currency symbol is shown in its place.
        assertEquals(Currency.getInstance(Locale.getDefault()).symbol, price(3))

        open(1) // White is free: set at once
        assertEquals(R.color.white_overlay, prefs.getInt("color", 0))
        // A free colour is saved under "color", the adapter returns to Theme and calls
        // setColors(true).
        assertEquals("Theme" to "setColors(true)", adapter.menu.name to listener.calls.last())
        open(0)
        open(2) // Blue is locked
        assertEquals("startPurchaseFlow(Blue)", listener.calls.last())
        // A locked colour starts the purchase flow, stays in Background Color and leaves the saved
        // colour as it was.
        assertEquals("Background Color" to R.color.white_overlay, adapter.menu.name to prefs.getInt("color", 0))
        listener.owned = true
        // Once owned, the price is hidden.
        assertEquals(null, price(2))
        adapter.selectItem(true)
        assertEquals(R.color.blue_overlay, prefs.getInt("color", 0))
        assertEquals("Theme" to "setColors(true)", adapter.menu.name to listener.calls.last())

        // Empties the shared purchased set before the Games menu is built.
        ProductsHelper.purchased.clear()
        val games = MenuItemAdapter(listener.proxy, GamesMenuItem(app).menu)
        listener.calls.clear()
        listener.owned = false
        games.selectItem(true)
        games.menu.selectedPosition = 1 // Brick Trial
        games.selectItem(true)
        listener.owned = true
        games.menu.selectedPosition = 0
        games.selectItem(true)
        // Brick is locked and starts a purchase. Brick Trial plays while unowned. Once owned,
        // Brick plays.
        assertEquals(listOf("startPurchaseFlow(Brick)", "playBrick()", "playBrick()"), listener.calls)
    }

    @Test
    fun backFromAColourOrWheelStyleMenuRestoresTheSavedChoice() {
        // Stores Red as the wheel colour and 2, which is Buttons, as the wheel style.
        prefs.edit().putInt("wheel_color", R.color.red_clickwheel).putInt("wheel_style", 2).apply()
        open(5)
        open(2) // Wheel Color opens on the saved Red
        // Red is at position 3 of the wheel colours.
        assertEquals(3, adapter.menu.selectedPosition)
        adapter.menu.selectedPosition = 1 // previewing Gray
        adapter.moveBack()
        open(3) // Wheel Style opens on the saved Buttons
        assertEquals(2, adapter.menu.selectedPosition)
        adapter.menu.selectedPosition = 0
        adapter.moveBack()
        // Leaving each preview calls setColors(true) or setWheelStyle(true, 2), which restores the
        // saved choice.
        assertEquals(listOf("setColors(true)", "setWheelStyle(true,2)"), listener.calls)
        // The previewed Gray was never saved, so Red stays.
        assertEquals("Theme" to R.color.red_clickwheel, adapter.menu.name to prefs.getInt("wheel_color", 0))
    }
}
