/*
 * Inflates the loading layout into a given parent and binds its progress bar, its container and
 * its text view, with the parent serving as the root. Missing views surface as a
 * NullPointerException naming the first absent id, checked in the order loading,
 * loading_container, loading_text.
 */
package com.jalvero.ipod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalvero.ipod.R;

import java.util.Objects;

public final class LoadingBinding implements ViewBinding {
    /**
     * Never null once constructed, since both inflate and bind pass their argument through
     * unchanged.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final ProgressBar loading;

    @NonNull
    public final RelativeLayout loadingContainer;

    @NonNull
    public final TextView loadingText;

    private LoadingBinding(@NonNull View rootView, @NonNull ProgressBar loading,
            @NonNull RelativeLayout loadingContainer, @NonNull TextView loadingText) {
        this.rootView = rootView;
        this.loading = loading;
        this.loadingContainer = loadingContainer;
        this.loadingText = loadingText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LoadingBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        Objects.requireNonNull(parent, "parent");
        // Attaching happens inside this call, which is why bind receives parent rather than a
        // returned view; the inflated container is reached through loadingContainer instead.
        inflater.inflate(R.layout.loading, parent);
        return bind(parent);
    }

    @NonNull
    public static LoadingBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.loading;
            ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.loading_container;
            // The search goes through the parent's children and their descendants, so the
            // container is found by id while the parent itself is never matched.
            RelativeLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
            if (loadingContainer == null) {
                break missingId;
            }

            id = R.id.loading_text;
            TextView loadingText = ViewBindings.findChildViewById(rootView, id);
            if (loadingText == null) {
                break missingId;
            }

            return new LoadingBinding(rootView, loading, loadingContainer, loadingText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
