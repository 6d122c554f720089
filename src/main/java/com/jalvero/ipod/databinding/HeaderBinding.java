/*
 * Inflates the header layout into a caller-supplied parent and binds six of its views: score text,
 * battery bar and charging icon, play-state icon, title text and the header container. inflate
 * attaches first and then binds the parent, so getRoot returns the parent rather than a freshly
 * inflated view. bind checks the ids in a fixed order and throws on the first missing one.
 */
package com.jalvero.ipod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalvero.ipod.R;

import java.util.Objects;

public final class HeaderBinding implements ViewBinding {
    /**
     * Holds whatever view was passed to bind; after inflate this is the caller's parent, which may
     * hold views besides the header.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView brickScore;

    @NonNull
    public final ProgressBar displayBattery;

    @NonNull
    public final ImageView displayBatteryCharging;

    @NonNull
    public final AppCompatImageView displayPlayState;

    @NonNull
    public final TextView displayTitle;

    /**
     * Found by id like the others rather than taken from the root, because the root here is the
     * parent the header was inflated into.
     */
    @NonNull
    public final RelativeLayout header;

    private HeaderBinding(@NonNull View rootView, @NonNull TextView brickScore,
            @NonNull ProgressBar displayBattery, @NonNull ImageView displayBatteryCharging,
            @NonNull AppCompatImageView displayPlayState, @NonNull TextView displayTitle,
            @NonNull RelativeLayout header) {
        this.rootView = rootView;
        this.brickScore = brickScore;
        this.displayBattery = displayBattery;
        this.displayBatteryCharging = displayBatteryCharging;
        this.displayPlayState = displayPlayState;
        this.displayTitle = displayTitle;
        this.header = header;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static HeaderBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        Objects.requireNonNull(parent, "parent");
        // Attaches immediately; calling this twice on one parent adds a second copy, and bind then
        // returns the first match in child order for each id.
        inflater.inflate(R.layout.header, parent);
        return bind(parent);
    }

    @NonNull
    public static HeaderBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // Lookup order decides which id the exception names: if brick_score and display_title
            // are both absent, the message names brick_score.
            id = R.id.brick_score;
            TextView brickScore = ViewBindings.findChildViewById(rootView, id);
            if (brickScore == null) {
                break missingId;
            }

            id = R.id.displayBattery;
            ProgressBar displayBattery = ViewBindings.findChildViewById(rootView, id);
            if (displayBattery == null) {
                break missingId;
            }

            id = R.id.display_battery_charging;
            ImageView displayBatteryCharging = ViewBindings.findChildViewById(rootView, id);
            if (displayBatteryCharging == null) {
                break missingId;
            }

            id = R.id.display_play_state;
            AppCompatImageView displayPlayState = ViewBindings.findChildViewById(rootView, id);
            if (displayPlayState == null) {
                break missingId;
            }

            id = R.id.display_title;
            TextView displayTitle = ViewBindings.findChildViewById(rootView, id);
            if (displayTitle == null) {
                break missingId;
            }

            id = R.id.header;
            RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            return new HeaderBinding(rootView, brickScore, displayBattery, displayBatteryCharging,
                    displayPlayState, displayTitle, header);
        }
        // getResourceName gives the package-qualified form, for example
        // com.jalvero.ipod:id/header, which is appended to the fixed message text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
