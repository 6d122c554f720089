/*
 * Inflates the now_playing layout into a given parent and binds eighteen of its views, covering
 * the outer container, track text, album art, elapsed and total time, track count, repeat and
 * shuffle icons, volume controls and three NoTouchSeekBar views. inflate attaches the layout and
 * then calls bind on the parent, so the parent becomes the root. bind resolves every id in a fixed
 * order; the first absent id ends the search and is reported by resource name, so no partly filled
 * binding is built.
 */
package com.jalvero.ipod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalvero.ipod.R;
import com.jalvero.ipod.ui.NoTouchSeekBar;

import java.util.Objects;

public final class NowPlayingBinding implements ViewBinding {
    /**
     * The view passed to bind; after inflate this is the parent that received the layout, not the
     * nowPlaying container.
     */
    @NonNull
    private final View rootView;

    /**
     * A RelativeLayout found by id under the root, so it is a different object from rootView.
     */
    @NonNull
    public final RelativeLayout nowPlaying;

    @NonNull
    public final TextView nowPlayingAlbum;

    @NonNull
    public final ConstraintLayout nowPlayingAlbumArt;

    @NonNull
    public final ImageView nowPlayingArt;

    @NonNull
    public final ImageView nowPlayingArtLarge;

    @NonNull
    public final TextView nowPlayingArtist;

    @NonNull
    public final TextView nowPlayingCount;

    @NonNull
    public final TextView nowPlayingDuration;

    @NonNull
    public final RelativeLayout nowPlayingDurationInfo;

    @NonNull
    public final TextView nowPlayingElapsed;

    @NonNull
    public final LinearLayout nowPlayingInfo;

    /**
     * Three fields share the NoTouchSeekBar type (progress, scrub and volume); each is bound by
     * its own id, and because the types match, two swapped ids in the layout would not be caught
     * here.
     */
    @NonNull
    public final NoTouchSeekBar nowPlayingProgress;

    @NonNull
    public final ImageView nowPlayingRepeatAll;

    @NonNull
    public final NoTouchSeekBar nowPlayingScrub;

    @NonNull
    public final ImageView nowPlayingShuffle;

    @NonNull
    public final TextView nowPlayingTitle;

    @NonNull
    public final NoTouchSeekBar nowPlayingVolume;

    @NonNull
    public final LinearLayout nowPlayingVolumeControls;

    /**
     * Private so instances come only from bind, which passes views it has already null-checked;
     * the constructor itself checks nothing.
     */
    private NowPlayingBinding(@NonNull View rootView, @NonNull RelativeLayout nowPlaying,
            @NonNull TextView nowPlayingAlbum, @NonNull ConstraintLayout nowPlayingAlbumArt,
            @NonNull ImageView nowPlayingArt, @NonNull ImageView nowPlayingArtLarge,
            @NonNull TextView nowPlayingArtist, @NonNull TextView nowPlayingCount,
            @NonNull TextView nowPlayingDuration, @NonNull RelativeLayout nowPlayingDurationInfo,
            @NonNull TextView nowPlayingElapsed, @NonNull LinearLayout nowPlayingInfo,
            @NonNull NoTouchSeekBar nowPlayingProgress,
            @NonNull ImageView nowPlayingRepeatAll, @NonNull NoTouchSeekBar nowPlayingScrub,
            @NonNull ImageView nowPlayingShuffle, @NonNull TextView nowPlayingTitle,
            @NonNull NoTouchSeekBar nowPlayingVolume,
            @NonNull LinearLayout nowPlayingVolumeControls) {
        this.rootView = rootView;
        this.nowPlaying = nowPlaying;
        this.nowPlayingAlbum = nowPlayingAlbum;
        this.nowPlayingAlbumArt = nowPlayingAlbumArt;
        this.nowPlayingArt = nowPlayingArt;
        this.nowPlayingArtLarge = nowPlayingArtLarge;
        this.nowPlayingArtist = nowPlayingArtist;
        this.nowPlayingCount = nowPlayingCount;
        this.nowPlayingDuration = nowPlayingDuration;
        this.nowPlayingDurationInfo = nowPlayingDurationInfo;
        this.nowPlayingElapsed = nowPlayingElapsed;
        this.nowPlayingInfo = nowPlayingInfo;
        this.nowPlayingProgress = nowPlayingProgress;
        this.nowPlayingRepeatAll = nowPlayingRepeatAll;
        this.nowPlayingScrub = nowPlayingScrub;
        this.nowPlayingShuffle = nowPlayingShuffle;
        this.nowPlayingTitle = nowPlayingTitle;
        this.nowPlayingVolume = nowPlayingVolume;
        this.nowPlayingVolumeControls = nowPlayingVolumeControls;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static NowPlayingBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // Fails fast on a null parent with the message "parent", before inflation touches it.
        Objects.requireNonNull(parent, "parent");
        // Adds the inflated views to parent as part of inflation, so calling this twice on one
        // parent leaves two copies, and bind then picks the first match in child order for every
        // id.
        inflater.inflate(R.layout.now_playing, parent);
        return bind(parent);
    }

    @NonNull
    public static NowPlayingBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // The order of these eighteen lookups matters only for the error: the exception names
            // the first absent id, for example with now_playing_title and now_playing_volume both
            // gone the message names now_playing_title.
            id = R.id.nowPlaying;
            // findChildViewById returns null when the root is not a ViewGroup, so a plain View
            // root fails at this first lookup with nowPlaying named as missing.
            RelativeLayout nowPlaying = ViewBindings.findChildViewById(rootView, id);
            if (nowPlaying == null) {
                break missingId;
            }

            id = R.id.now_playing_album;
            TextView nowPlayingAlbum = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingAlbum == null) {
                break missingId;
            }

            id = R.id.now_playing_album_art;
            // The generic lookup takes its type from the variable, so a view with this id that is
            // not a ConstraintLayout throws ClassCastException here instead of being reported as
            // missing.
            ConstraintLayout nowPlayingAlbumArt = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingAlbumArt == null) {
                break missingId;
            }

            id = R.id.now_playing_art;
            ImageView nowPlayingArt = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingArt == null) {
                break missingId;
            }

            // Both art views are required; a layout that carries only one of them fails bind.
            id = R.id.now_playing_art_large;
            ImageView nowPlayingArtLarge = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingArtLarge == null) {
                break missingId;
            }

            id = R.id.now_playing_artist;
            TextView nowPlayingArtist = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingArtist == null) {
                break missingId;
            }

            id = R.id.now_playing_count;
            TextView nowPlayingCount = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingCount == null) {
                break missingId;
            }

            id = R.id.now_playing_duration;
            TextView nowPlayingDuration = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingDuration == null) {
                break missingId;
            }

            id = R.id.now_playing_duration_info;
            RelativeLayout nowPlayingDurationInfo = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingDurationInfo == null) {
                break missingId;
            }

            id = R.id.now_playing_elapsed;
            TextView nowPlayingElapsed = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingElapsed == null) {
                break missingId;
            }

            id = R.id.now_playing_info;
            LinearLayout nowPlayingInfo = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingInfo == null) {
                break missingId;
            }

            id = R.id.now_playing_progress;
            NoTouchSeekBar nowPlayingProgress = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingProgress == null) {
                break missingId;
            }

            id = R.id.now_playing_repeat_all;
            ImageView nowPlayingRepeatAll = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingRepeatAll == null) {
                break missingId;
            }

            id = R.id.now_playing_scrub;
            NoTouchSeekBar nowPlayingScrub = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingScrub == null) {
                break missingId;
            }

            id = R.id.now_playing_shuffle;
            ImageView nowPlayingShuffle = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingShuffle == null) {
                break missingId;
            }

            id = R.id.now_playing_title;
            TextView nowPlayingTitle = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingTitle == null) {
                break missingId;
            }

            id = R.id.now_playing_volume;
            NoTouchSeekBar nowPlayingVolume = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingVolume == null) {
                break missingId;
            }

            // Last lookup, so the volume controls container is checked only after the volume bar
            // itself was found.
            id = R.id.now_playing_volume_controls;
            LinearLayout nowPlayingVolumeControls = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingVolumeControls == null) {
                break missingId;
            }

            // Reached only after every lookup returned non-null, which is what lets each field
            // carry @NonNull.
            return new NowPlayingBinding(rootView, nowPlaying, nowPlayingAlbum, nowPlayingAlbumArt,
                    nowPlayingArt, nowPlayingArtLarge, nowPlayingArtist, nowPlayingCount,
                    nowPlayingDuration, nowPlayingDurationInfo, nowPlayingElapsed, nowPlayingInfo,
                    nowPlayingProgress, nowPlayingRepeatAll, nowPlayingScrub, nowPlayingShuffle,
                    nowPlayingTitle, nowPlayingVolume, nowPlayingVolumeControls);
        }
        // Reached only by a break, with id still holding the value assigned just before the failed
        // lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
