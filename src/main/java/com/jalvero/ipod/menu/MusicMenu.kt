/*
 * Builds the music browser's menus from one in-memory list of media items that setMusic replaces
 * wholesale. The artist, album, song, genre and playlist lists are filled on first request and
 * then reused until resetCache or setMusic clears them, while per-artist, per-album, per-genre and
 * per-playlist menus are recomputed on every call. Most queries first drop items outside the
 * enabled folders via the filterDirectories extension. Artist, album and song title come from the
 * media description's subtitle, description and title fields respectively.
 */
package com.jalvero.ipod.menu

import android.content.Context
import android.media.MediaMetadata
import android.os.Environment
import android.support.v4.media.MediaBrowserCompat
import com.jalvero.ipod.R
import com.jalvero.ipod.music.Playlists
import com.jalvero.ipod.utils.PreferenceHelper

/**
 * Keeps an item that has no URI, path or file name; otherwise removes the file name and the
 * external storage root plus slash from the path, and asks PreferenceHelper whether that relative
 * folder is enabled. Example: "<root>/Music/Rock/a.mp3" becomes "Music/Rock/".
 */
internal fun ArrayList<MediaBrowserCompat.MediaItem>.filterDirectories(context: Context): List<MediaBrowserCompat.MediaItem> {
    return filter { item ->
        val uri = item.description.mediaUri
        if (uri == null) {
            true
        } else {
            val path = uri.path
            val fileName = uri.lastPathSegment

            return@filter if (fileName == null || path == null) {
                true
            } else {
                val folderName = path.replace(fileName, "")
                        .replace(Environment.getExternalStorageDirectory().toString() + "/", "")
                PreferenceHelper.isFolderEnabled(context, folderName)
            }
        }
    }
}

// Keeps only the items lying in one of the allowed folders; with no folders set, everything passes.
fun filterDirectories(input: List<MediaBrowserCompat.MediaItem>, context: Context): List<MediaBrowserCompat.MediaItem> {
    var filtered = input
    val allowedFolders = PreferenceHelper.getAllowedFolders(context)
    if (allowedFolders.isNotEmpty()) {
        filtered = input.filter {
            val path = it.description.mediaUri?.path
            val filename = it.description.mediaUri?.lastPathSegment
            // Items lacking a URI path or file name are dropped here, the opposite of the
            // extension above, which keeps them.
            if (filename != null && path != null) {
                val directory = path.replace(filename, "")
                // Prefix match on the absolute directory, so an allowed folder also admits its
                // subfolders: allowed "/x/Music" accepts "/x/Music/Rock/".
                allowedFolders.any { folder -> directory.startsWith(folder) }
            } else
                false
        }
    }
    return filtered
}

/**
 * Process-wide singleton whose state lives in plain ArrayLists shared by every caller, with no
 * synchronization.
 */
object MusicMenu {
    /**
     * Unfiltered library as last passed to setMusic; filtering happens when a cached menu is
     * built, so a later change to enabled folders shows only after resetCache.
     */
    private val music = arrayListOf<MediaBrowserCompat.MediaItem>()
    private val mArtistsMenu = arrayListOf<MusicArtistMenuItem>()
    private val mAlbumsMenu = arrayListOf<MusicAlbumMenuItem>()
    private val mSongsMenu = arrayListOf<MusicSongMenuItem>()
    private val mGenresMenu = arrayListOf<MusicGenreMenuItem>()
    private val mPlaylistsMenu = arrayListOf<MusicPlaylistMenuItem>()
    private val mPodcastsMenu = arrayListOf<MusicAlbumMenuItem>()
    /**
     * Set only by setMusic and never cleared here, not even by resetCache.
     */
    var hasFetchedMusic = false

    /**
     * Album names are deduplicated before sorting, so same-titled albums by different artists
     * merge into one entry.
     */
    fun getAlbums(context: Context): Menu {
        if (mAlbumsMenu.isEmpty())
            mAlbumsMenu.addAll(
                music.filterDirectories(context)
                    .map { it.description.description.toString() }.distinct()
                    .map { MusicAlbumMenuItem(it, context) }.sortedBy { it.text }
            )
        // The Menu holds the cached list itself, not a copy.
        return Menu(context.getString(R.string.albums), mAlbumsMenu)
    }

    /**
     * Exact match on the subtitle text, never cached; the second distinctBy on the string form
     * catches duplicates whose raw CharSequence values compare unequal.
     */
    fun getAlbumsForArtist(context: Context, name: String): Menu {
        val menu = mutableListOf<MenuItem>()
        menu.addAll(
            music.filterDirectories(context)
                .asSequence()
                .filter { it.description.subtitle.toString() == name }
                .distinctBy { it.description.description }
                .map { MusicAlbumMenuItem(it.description.description.toString(), context) }
                .distinctBy { it.text }
                .sortedBy { it.text }
                .toList()
        )
        // Inserted at index 0 after sorting so it stays first regardless of album names.
        menu.add(0, MusicAllArtistSongsMenuItem(context, name))
        return Menu(name, menu)
    }

    /**
     * Media ids go through toString, so a null id becomes the text "null".
     */
    fun getAllSongs(context: Context): Menu {
        if (mSongsMenu.isEmpty())
            mSongsMenu.addAll(
                music.filterDirectories(context)
                    .map { MusicSongMenuItem(it.description.title.toString(), it.description.mediaId.toString()) }
                    .sortedBy { it.text }
            )
        return Menu(context.getString(R.string.songs), mSongsMenu)
    }

    /**
     * A null subtitle turns into the text "null" via toString and becomes an artist entry of its
     * own.
     */
    fun getArtists(context: Context): Menu {
        if (mArtistsMenu.isEmpty())
            mArtistsMenu.addAll(
                music.filterDirectories(context)
                    .map { it.description.subtitle.toString() }.distinct()
                    .map { MusicArtistMenuItem(it, context) }.sortedBy { it.text }
            )
        return Menu(context.getString(R.string.artists), mArtistsMenu)
    }

    /**
     * Reads the unfiltered list, so currently disabled folders still appear; each distinct
     * relative folder becomes a PreferenceMenuItem built with
     * PreferenceHelper.getFolderPathPreference for that path, and nothing is cached.
     */
    fun getFolders(context: Context) = Menu(context.getString(R.string.folders), music
        .asSequence()
        .mapNotNull { it.description.mediaUri }
        .mapNotNull {
            // A null file name drops the item through the labelled return; the stripping matches
            // the extension filter, so these names line up with what isFolderEnabled receives.
            it.path?.replace(it.lastPathSegment ?: return@mapNotNull null, "")
                ?.replace("${Environment.getExternalStorageDirectory()}/", "")
        }
        .distinct()
        .map { PreferenceMenuItem(it, context, PreferenceHelper.getFolderPathPreference(it)) }
        .sortedBy { it.text }
        .toList())

    /**
     * Items without extras or a genre are skipped; tags are split on commas and trimmed, and
     * blanks are removed after distinct, so "Rock, Pop" and "Pop" yield Pop and Rock once each.
     */
    fun getGenres(context: Context): Menu {
        if (mGenresMenu.isEmpty())
            mGenresMenu.addAll(
                music.filterDirectories(context)
                    .mapNotNull { it.description.extras?.getString(MediaMetadata.METADATA_KEY_GENRE) }
                    .flatMap { it.split(",").map { genre -> genre.trim() } }
                    .distinct()
                    .filter { it.isNotBlank() }
                    .map { MusicGenreMenuItem(it, context) }
                    .sortedBy { it.text }
            )
        return Menu(context.getString(R.string.genres), mGenresMenu)
    }

    /**
     * A new Menu on every call, so its selection starts at 0 each time.
     */
    fun getMusicMenu(context: Context) =
        Menu(
            context.getString(R.string.music),
            listOf(
                PlaylistsMenuItem(context),
                ArtistsMenuItem(context),
                AlbumsMenuItem(context),
                SongsMenuItem(context),
                GenresMenuItem(context)
            )
        )

    fun getPlaylistOptionsMenu(
        context: Context,
        selectedItem: MusicPlaylistMenuItem
    ) =
        Menu(
                selectedItem.text,
                listOf(
                        DeletePlaylistMenuItem(context = context, playlistId = selectedItem.id),
                        BackMenuItem(context.getString(R.string.cancel))
                )
        )

    /**
     * The delete entry gets both ids and a label formatted with the song title.
     */
    fun getPlaylistSongOptionsMenu(
        context: Context,
        playlistItem: MusicPlaylistMenuItem,
        songItem: MusicSongMenuItem
    ) = Menu(
        playlistItem.text,
        listOf(
            DeletePlaylistSongMenuItem(
                context = context,
                playlistId = playlistItem.id,
                songId = songItem.id,
                text = context.getString(R.string.delete_song, songItem.text)
            ),
            BackMenuItem(context.getString(R.string.cancel))
        )
    )

    /**
     * Playlists are loaded only while the cache is empty, so an empty result is queried again on
     * every call; the hint menu returned then is not cached.
     */
    fun getPlaylists(context: Context): Menu {
        if (mPlaylistsMenu.isEmpty()) {
            val playlists = Playlists.getPlaylists(context)
            mPlaylistsMenu.addAll(playlists.map { (id, name) -> MusicPlaylistMenuItem(context, name, id) })
        }
        return if (mPlaylistsMenu.isNotEmpty())
            Menu(context.getString(R.string.playlists), mPlaylistsMenu)
        else Menu(
            context.getString(R.string.playlists),
            listOf(TextMenuItem(context.getString(R.string.create_playlist_info)))
        )
    }

    fun getSelectPlaylistMenu(context: Context, selectedItem: MusicSongMenuItem): Menu {
        val blankName = context.getString(R.string.on_the_go)
        // Reads Playlists directly rather than the cache, so the list is current even when
        // mPlaylistsMenu is stale.
        val playlists = Playlists.getPlaylists(context)
        val menu = arrayListOf<MenuItem>()
        val onTheGoMenuItems = playlists.map { (id, name) -> SelectPlaylistMenuItem(context = context, text = name, playlistId = id, songId = selectedItem.id) }
        // Counts names starting with the on-the-go string minus its last three characters, e.g. a
        // 12-character string gives a 9-character prefix; a string shorter than three characters
        // makes subSequence throw.
        val onTheGoCount = onTheGoMenuItems.count { it.text.startsWith(blankName.subSequence(0, blankName.length - 3)) }
        menu.addAll(onTheGoMenuItems)
        // The create entry goes first, above the playlists, which keep the order Playlists
        // returns.
        menu.add(0, CreatePlaylistMenuItem(context = context, songId = selectedItem.id, onTheGoCount = onTheGoCount))
        return Menu(context.getString(R.string.select_playlist), menu)
    }

    /**
     * Both rerun the folder filter over the whole library on each call.
     */
    fun getSongCount(context: Context) = music.filterDirectories(context).size
    fun getSongs(context: Context) = music.filterDirectories(context)

    /**
     * Orders by track number, with missing extras or key counting as 0 so untagged songs come
     * first; sortedBy is stable, so ties keep library order.
     */
    fun getSongsForAlbum(context: Context, name: String): Menu {
        val albumMenu = arrayListOf<MenuItem>()
        albumMenu.addAll(
            music.filterDirectories(context)
                .filter { it.description.description.toString() == name }
                .sortedBy { it.description.extras?.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 0L) ?: 0L }
                .map { MusicSongMenuItem(it.description.title.toString(), it.description.mediaId.toString()) }
        )
        return Menu(name, albumMenu)
    }

    /**
     * Track ordering spans all the artist's albums: A1, A2, B1, B2 in library order come out as
     * A1, B1, A2, B2.
     */
    fun getSongsForArtist(context: Context, name: String): Menu {
        val artistMenu = arrayListOf<MenuItem>()
        artistMenu.addAll(
            music.filterDirectories(context)
                .filter { it.description.subtitle.toString() == name }
                .sortedBy { it.description.extras?.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 0L) ?: 0L }
                .map { MusicSongMenuItem(it.description.title.toString(), it.description.mediaId.toString()) }
        )
        return Menu(name, artistMenu)
    }

    fun getSongsForGenre(context: Context, genre: String): Menu {
        val genreMenu = arrayListOf<MenuItem>()
        genreMenu.addAll(
            music.filterDirectories(context)
                .filter {
                    // Splits the tag the same way getGenres does, so only an exact trimmed name
                    // matches: "Rock, Pop" matches "Pop" but not "pop".
                    val genres = it.description.extras?.getString(MediaMetadata.METADATA_KEY_GENRE)
                        ?.trim()
                        ?.split(",")
                        ?.map { g -> g.trim() }
                        ?.filter { g -> g.isNotBlank() }
                        ?.toList()
                    genres?.contains(genre) ?: false
                }
                .sortedBy { it.description.title.toString() }
                .map { MusicSongMenuItem(it.description.title.toString(), it.description.mediaId.toString()) }
        )
        return Menu(genre, genreMenu)
    }

    fun getSongsForPlaylist(context: Context, name: String, playlistId: String): Menu {
        val playlistMenu = arrayListOf<MenuItem>()
        // Looks up each stored id in the unfiltered library, keeping playlist order; first throws
        // NoSuchElementException for an id that is no longer in the library.
        val songs = Playlists.getSongs(context, playlistId).map { song -> music.first { it.mediaId == song } }
        playlistMenu.addAll(songs.map { MusicSongMenuItem(it.description.title.toString(), it.description.mediaId.toString()) })
        return if (playlistMenu.isNotEmpty())
            Menu(name, playlistMenu)
        else
            Menu(
                name,
                listOf(
                    TextMenuItem(context.getString(R.string.create_playlist_info))
                )
            )
    }

    /**
     * Both read only the cache, so they report false until getPlaylists or updatePlaylists has
     * filled it.
     */
    fun hasPlaylist(playlistId: String) = mPlaylistsMenu.any { it.id == playlistId }
    fun hasPlaylists() = mPlaylistsMenu.isNotEmpty()

    /**
     * Clears in place, so a Menu returned earlier sees its items vanish; the next getter call
     * rebuilds the list.
     */
    fun resetCache() {
        mArtistsMenu.clear()
        mAlbumsMenu.clear()
        mSongsMenu.clear()
        mGenresMenu.clear()
        mPlaylistsMenu.clear()
        mPodcastsMenu.clear()
    }

    /**
     * All cached menus were built from the old list, so they are dropped together with it.
     */
    fun setMusic(items: List<MediaBrowserCompat.MediaItem>) {
        music.clear()
        music.addAll(items)
        resetCache()
        hasFetchedMusic = true
    }

    /**
     * Reloads unconditionally, unlike getPlaylists, and refills the same list, so Menus already
     * returned by getPlaylists see the new playlists.
     */
    fun updatePlaylists(context: Context) {
        mPlaylistsMenu.clear()
        val playlists = Playlists.getPlaylists(context)
        mPlaylistsMenu.addAll(playlists.map { (id, name) -> MusicPlaylistMenuItem(context, name, id) })
    }
}
