/*
 * Drives a RecyclerView through a stack of nested menus: menuDepth holds the path of open menus
 * with the current one at index 0, and items mirrors that menu's entries for display. selectItem
 * reads the current menu's selectedPosition, then pushes a submenu through setMenu, pops through
 * moveBack, or hands the action to the MenuItemListener, which the host implements for
 * permissions, playback, purchases, playlists and settings. setMenu and moveBack both refill items
 * and call notifyDataSetChanged, so the list shows the top of the stack. MenuItemViewHolder asks
 * the same listener whether paid items are owned and what they cost.
 */
package com.jalvero.ipod.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.jalvero.ipod.R
import com.jalvero.ipod.menu.BackMenuItem
import com.jalvero.ipod.menu.BrickMenuItem
import com.jalvero.ipod.menu.BrickTrialMenuItem
import com.jalvero.ipod.menu.ColorMenuItem
import com.jalvero.ipod.menu.CreatePlaylistMenuItem
import com.jalvero.ipod.menu.DeletePlaylistMenuItem
import com.jalvero.ipod.menu.DeletePlaylistSongMenuItem
import com.jalvero.ipod.menu.EmailMenuItem
import com.jalvero.ipod.menu.FoldersMenuItem
import com.jalvero.ipod.menu.LinkMenuItem
import com.jalvero.ipod.menu.Menu
import com.jalvero.ipod.menu.MenuItem
import com.jalvero.ipod.menu.MoreImageItem
import com.jalvero.ipod.menu.MoreMenuItem
import com.jalvero.ipod.menu.MusicMenu
import com.jalvero.ipod.menu.MusicMenuItem
import com.jalvero.ipod.menu.MusicSongMenuItem
import com.jalvero.ipod.menu.NowPlayingMenuItem
import com.jalvero.ipod.menu.PaidMenuItem
import com.jalvero.ipod.menu.PreferenceMenuItem
import com.jalvero.ipod.menu.RateAppMenuItem
import com.jalvero.ipod.menu.RepeatMenuItem
import com.jalvero.ipod.menu.RepeatPreferenceMenuItem
import com.jalvero.ipod.menu.ResetPreferencesMenuItem
import com.jalvero.ipod.menu.SecondTextItem
import com.jalvero.ipod.menu.SelectPlaylistMenuItem
import com.jalvero.ipod.menu.ShuffleSongsMenuItem
import com.jalvero.ipod.menu.SleepMenuItem
import com.jalvero.ipod.menu.SongsFilterItem
import com.jalvero.ipod.menu.SystemPreferenceMenuItem
import com.jalvero.ipod.menu.WheelStyleMenuItem

import java.util.Currency
import java.util.Locale

class MenuItemAdapter(
    var listener: MenuItemListener,
    var initMenu: Menu
) : RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder>() {

    /**
     * Stack of open menus, newest at index 0. The initMenu root stays at the bottom, because
     * moveBack only pops while more than one menu remains.
     */
    private val menuDepth = ArrayList<Menu>()
    /**
     * Copy of the current menu's entries that the adapter binds, refilled whenever the top of
     * menuDepth changes or updateNowPlaying refreshes the root.
     */
    private val items = ArrayList<MenuItem>()

    init {
        menuDepth.add(0, initMenu)
        items.clear()
        items.addAll(initMenu.items)
        notifyDataSetChanged()
    }

    /**
     * Returns null when position is at or past the end, so a stale selectedPosition past the list
     * yields null rather than an index error.
     */
    fun getItem(position: Int): MenuItem? {
        if (position >= itemCount) {
            return null
        }
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The menu one level below the top is the one the user came from. Returns its highlighted
     * entry, or null at the root or when that menu's selectedPosition is out of range (getOrNull).
     */
    val lastMenuSelectedItem: MenuItem? get() {
        if (menuDepth.size > 1) {
            val menu = menuDepth[1]
            return menu.items.getOrNull(menu.selectedPosition)
        }
        return null
    }

    /**
     * Assigning a menu pushes it, as setMenu does.
     */
    var menu: Menu
        get() {
            return menuDepth[0]
        }
        @JvmName("pushMenu") set(value) = setMenu(value)

    val selectedItem: MenuItem? get() {
        return getItem(menu.selectedPosition)
    }

    /**
     * Side effects run before popping and use the entry highlighted in the menu being left.
     * Leaving a color or wheel style menu reapplies the chosen look, passing the wheel item's
     * get() value, and leaving a folders menu clears the MusicMenu cache. At the root these still
     * run, but nothing is popped. Unlike setMenu, this does not call listener.onMenuUpdated.
     */
    fun moveBack() {
        val selectedItem = this.selectedItem
        if (selectedItem is ColorMenuItem) {
            listener.setColors(true)
        } else if (selectedItem is WheelStyleMenuItem) {
            listener.setWheelStyle(true, selectedItem.get())
        } else if (selectedItem is FoldersMenuItem) {
            MusicMenu.resetCache()
        }
        if (menuDepth.size > 1) {
            menuDepth.removeAt(0)
            items.clear()
            items.addAll(menuDepth[0].items)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        holder.bind(items[position])
        // The highlight comes from the current menu's selectedPosition, so moving the selection
        // needs the old and new rows rebound to show it.
        holder.setSelected(menu.selectedPosition == position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        return MenuItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false),
            listener
        )
    }

    /**
     * Acts on the highlighted entry of the current menu. A position past the end does nothing.
     */
    fun selectItem(hasPermissions: Boolean) {
        val selectedPosition = menu.selectedPosition
        if (selectedPosition >= itemCount) {
            return
        }

        val item = items[selectedPosition]
        // Kotlin's when runs only the first matching branch, so an item matching several of these
        // types takes the earliest one. Types not listed do nothing.
        when (item) {
            is MusicMenuItem -> {
                // Music, folders and shuffle share a gate: without permissions the listener asks
                // for them, and until MusicMenu has fetched music it shows loading instead.
                if (!hasPermissions) {
                    listener.showPermissions()
                } else if (!MusicMenu.hasFetchedMusic) {
                    listener.showLoading()
                } else {
                    setMenu(item.menu)
                }
            }
            is FoldersMenuItem -> {
                if (!hasPermissions) {
                    listener.showPermissions()
                } else if (!MusicMenu.hasFetchedMusic) {
                    listener.showLoading()
                } else {
                    setMenu(item.menu)
                }
            }
            is MoreMenuItem -> {
                setMenu(item.menu)
            }
            is SleepMenuItem -> {
                listener.sleep()
            }
            is ShuffleSongsMenuItem -> {
                if (!hasPermissions) {
                    listener.showPermissions()
                } else if (!MusicMenu.hasFetchedMusic) {
                    listener.showLoading()
                } else {
                    listener.shuffleSongs()
                }
            }
            is LinkMenuItem -> {
                listener.openLink(item.url)
            }
            is EmailMenuItem -> {
                listener.openEmail(item.address)
            }
            is PreferenceMenuItem -> {
                // Toggling changes only this row, so notifyItemChanged redraws just that row
                // before the listener learns which key changed.
                item.toggle()
                notifyItemChanged(selectedPosition)
                listener.onSettingUpdated(item.key)
            }
            is SystemPreferenceMenuItem -> {
                item.toggle()
                notifyItemChanged(selectedPosition)
                listener.onSettingUpdated(item.key)
            }
            is RepeatPreferenceMenuItem -> {
                setMenu(item.menu)
            }
            is RepeatMenuItem -> {
                // The choice is stored first, then moveBack returns to the parent menu, and the
                // listener is told under the fixed key "repeat".
                item.set()
                moveBack()
                listener.onSettingUpdated("repeat")
            }
            is ColorMenuItem -> {
                // Free items, or paid ones the listener reports as owned, are applied and the menu
                // closes. Otherwise the purchase flow starts and the menu stays open.
                if (!item.isPaid || listener.hasItem(item)) {
                    item.set()
                    listener.setColors(true)
                    moveBack()
                } else {
                    listener.startPurchaseFlow(item)
                }
            }
            is WheelStyleMenuItem -> {
                if (!item.isPaid || listener.hasItem(item)) {
                    item.set()
                    listener.setWheelStyle(true, item.style)
                    moveBack()
                } else {
                    listener.startPurchaseFlow(item)
                }
            }
            is BrickTrialMenuItem -> {
                listener.playBrick()
            }
            is BrickMenuItem -> {
                if (!item.isPaid || listener.hasItem(item)) {
                    listener.playBrick()
                } else {
                    listener.startPurchaseFlow(item)
                }
            }
            is CreatePlaylistMenuItem -> {
                listener.createNewPlaylist(
                    item.songId,
                    item.onTheGoCount
                )
            }
            is SelectPlaylistMenuItem -> {
                listener.addToPlaylist(item.playlistId, item.songId)
            }
            is DeletePlaylistMenuItem -> {
                listener.deletePlaylist(item.playlistId)
            }
            is DeletePlaylistSongMenuItem -> {
                listener.deletePlaylistSong(
                    item.playlistId,
                    item.songId
                )
            }
            is RateAppMenuItem -> {
                listener.rateTheApp()
            }
            is SongsFilterItem -> {
                // A filter item without a menu does nothing.
                item.menu?.let { setMenu(it) }
            }
            is MusicSongMenuItem -> {
                // Passes the whole current menu rather than the single item, so the listener gets
                // the full list and its selectedPosition.
                listener.playSongs(menu)
            }
            is NowPlayingMenuItem -> {
                listener.showNowPlaying()
            }
            is BackMenuItem -> {
                moveBack()
            }
            is ResetPreferencesMenuItem -> {
                listener.resetPreferences()
            }
        }
    }

    /**
     * Pushes menu and shows its entries. The menu keeps its own selectedPosition, so returning to
     * it restores the earlier highlight.
     */
    fun setMenu(menu: Menu) {
        menuDepth.add(0, menu)
        items.clear()
        items.addAll(menu.items)

        // In color and wheel style menus, move the selection to the active choice
        val selectedItem = this.selectedItem
        // Every entry is cast to the highlighted entry's type, so these menus must hold only
        // ColorMenuItem or only WheelStyleMenuItem entries, or the cast throws. If several entries
        // are active, the last one wins.
        if (selectedItem is ColorMenuItem) {
            items.forEachIndexed { i, item ->
                if ((item as ColorMenuItem).isActive) {
                    this.menu.selectedPosition = i
                }
            }
        } else if (selectedItem is WheelStyleMenuItem) {
            items.forEachIndexed { i, item ->
                if ((item as WheelStyleMenuItem).isActive) {
                    this.menu.selectedPosition = i
                }
            }
        }

        notifyDataSetChanged()
        // Called after the data change, so the listener sees the new top menu.
        listener.onMenuUpdated()
    }

    /**
     * Refreshes rows only at the root menu. In deeper menus, items belongs to another menu and is
     * left alone.
     */
    fun updateNowPlaying() {
        if (menuDepth.size == 1) {
            items.clear()
            items.addAll(menuDepth[0].items)
            notifyDataSetChanged()
        }
    }

    /**
     * Callbacks through which the adapter and its view holders hand every action other than menu
     * navigation to the host.
     */
    interface MenuItemListener {
        fun onMenuUpdated()
        fun onSettingUpdated(key: String)
        fun showPermissions()
        fun showLoading()
        fun showNowPlaying()
        fun openLink(url: String)
        fun openEmail(address: String)
        fun rateTheApp()
        fun setColors(animate: Boolean)
        fun setWheelStyle(animate: Boolean, style: Int)
        fun resetPreferences()
        fun startPurchaseFlow(item: PaidMenuItem)
        /**
         * May return null, in which case the row shows the default locale's currency symbol
         * instead of a price.
         */
        fun getProduct(item: PaidMenuItem): SkuDetails?
        fun hasItem(item: PaidMenuItem): Boolean
        fun sleep()
        fun playBrick()
        fun playSongs(menu: Menu)
        fun shuffleSongs()
        fun createNewPlaylist(songId: String?, onTheGoCount: Int)
        fun addToPlaylist(playlistId: String?, songId: String?)
        fun deletePlaylist(playlistId: String?)
        fun deletePlaylistSong(playlistId: String?, songId: String?)
    }

    class MenuItemViewHolder(
        view: View,
        private val listener: MenuItemListener
    ) : RecyclerView.ViewHolder(view) {

        private val title = view.findViewById<TextView>(R.id.menu_item)
        private val image = view.findViewById<ImageView>(R.id.menu_image)
        private val text = view.findViewById<TextView>(R.id.menu_text)

        /**
         * Views are reused between rows, so every branch sets the visibility of both the image and
         * the second text. PaidMenuItem is checked first, so an item that is also a SecondTextItem
         * or MoreImageItem is shown as a paid item.
         */
        fun bind(item: MenuItem) {
            title.text = item.text
            title.setSingleLine(item.isSingleLine)

            if (item is PaidMenuItem) {
                // The price appears only on paid items not yet owned. Owned or free items hide it.
                if (item.isPaid && !listener.hasItem(item)) {
                    text.text = listener.getProduct(item)?.price
                        ?: Currency.getInstance(Locale.getDefault()).symbol
                    text.visibility = View.VISIBLE
                } else {
                    text.visibility = View.GONE
                }
                val imageRes = item.imageResource
                // An imageResource of -1 means the row has no image.
                if (imageRes != -1) {
                    image.setImageResource(imageRes)
                    item.adjustImage(image)
                    image.visibility = View.VISIBLE
                } else {
                    image.visibility = View.GONE
                }
            } else if (item is SecondTextItem) {
                text.text = item.secondText
                text.visibility = View.VISIBLE
                image.visibility = View.GONE
            } else if (item is MoreImageItem) {
                val imageRes = item.imageResource
                if (imageRes != -1) {
                    image.setImageResource(imageRes)
                    item.adjustImage(image)
                    image.visibility = View.VISIBLE
                } else {
                    image.visibility = View.GONE
                }
                text.visibility = View.GONE
            } else {
                image.visibility = View.GONE
                text.visibility = View.GONE
            }
        }

        fun setSelected(isSelected: Boolean) {
            itemView.isSelected = isSelected
        }
    }

}
