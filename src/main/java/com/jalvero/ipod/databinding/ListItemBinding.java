/*
 * Inflates one list_item row, a LinearLayout holding an image and two text views, and keeps those
 * views for the caller. The short inflate passes no parent; the long one inflates without
 * attaching and attaches by hand only on request; both end in bind.
 */
package com.jalvero.ipod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalvero.ipod.R;

public final class ListItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView menuImage;

    @NonNull
    public final TextView menuItem;

    @NonNull
    public final TextView menuText;

    private ListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView menuImage,
            @NonNull TextView menuItem, @NonNull TextView menuText) {
        this.rootView = rootView;
        this.menuImage = menuImage;
        this.menuItem = menuItem;
        this.menuText = menuText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attaching false lets the row take layout params from the parent
        // without being added to it yet; if attachToParent is true, parent must be non-null or
        // addView throws.
        View root = inflater.inflate(R.layout.list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.menu_image;
            ImageView menuImage = ViewBindings.findChildViewById(rootView, id);
            if (menuImage == null) {
                break missingId;
            }

            id = R.id.menu_item;
            TextView menuItem = ViewBindings.findChildViewById(rootView, id);
            if (menuItem == null) {
                break missingId;
            }

            id = R.id.menu_text;
            TextView menuText = ViewBindings.findChildViewById(rootView, id);
            if (menuText == null) {
                break missingId;
            }

            // The root cast happens only after all three lookups succeed, so a missing child is
            // reported by id even when the root is not a LinearLayout, which would instead fail
            // here with ClassCastException.
            return new ListItemBinding((LinearLayout) rootView, menuImage, menuItem, menuText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
