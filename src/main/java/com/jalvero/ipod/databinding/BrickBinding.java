/*
 * Inflates the brick layout straight into a caller's parent and binds that parent as the root,
 * exposing the one BrickGame view it must contain.
 */
package com.jalvero.ipod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalvero.ipod.R;
import com.jalvero.ipod.ui.BrickGame;

import java.util.Objects;

public final class BrickBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final BrickGame brickGame;

    private BrickBinding(@NonNull View rootView, @NonNull BrickGame brickGame) {
        this.rootView = rootView;
        this.brickGame = brickGame;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static BrickBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // A null parent fails here with the message "parent", before anything is inflated.
        Objects.requireNonNull(parent, "parent");
        // The two-argument inflate attaches the new views to parent, so the parent, not the
        // inflated layout, is what bind searches and what getRoot later returns.
        inflater.inflate(R.layout.brick, parent);
        return bind(parent);
    }

    @NonNull
    public static BrickBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.brickGame;
            // The generic lookup takes its type from the variable, so a view with this id that is
            // not a BrickGame throws ClassCastException instead of being reported as missing.
            BrickGame brickGame = ViewBindings.findChildViewById(rootView, id);
            if (brickGame == null) {
                break missingId;
            }

            return new BrickBinding(rootView, brickGame);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
