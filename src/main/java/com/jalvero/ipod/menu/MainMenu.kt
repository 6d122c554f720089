package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

/**
 * The root menu, built once and kept, so the adapter and setNowPlaying share one Menu object.
 */
object MainMenu {
    private var menu: Menu? = null

    fun get(context: Context): Menu {
        return menu ?: Menu(
            context.getString(R.string.app_name),
            listOf(
                MusicMenuItem(context.getString(R.string.music), MusicMenu.getMusicMenu(context)),
                MoreMenuItem(context.getString(R.string.extras), ExtrasMenu.getMenu(context)),
                MoreMenuItem(context.getString(R.string.settings), SettingsMenu.getSettingsMenu(context)),
                ShuffleSongsMenuItem(context.getString(R.string.shuffle_songs)),
                SleepMenuItem(context.getString(R.string.sleep))
            )
        ).also { menu = it }
    }

    /**
     * Adds Now Playing at the end of the root menu while something plays, and removes it otherwise.
     */
    fun setNowPlaying(context: Context, playing: Boolean) {
        val menu = get(context)
        val shown = menu.items.any { it is NowPlayingMenuItem }
        if (playing && !shown) {
            menu.items = menu.items + NowPlayingMenuItem(context.getString(R.string.now_playing))
        } else if (!playing && shown) {
            menu.items = menu.items.filter { it !is NowPlayingMenuItem }
        }
    }
}
