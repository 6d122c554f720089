/*
 * Inflates the permissions layout into a given parent and binds its container, progress bar and
 * text view, using the parent as the root that getRoot returns. bind checks permissions,
 * permissions_loading and permissions_text in that order and throws a NullPointerException naming
 * the first one absent.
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

public final class PermissionsBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final RelativeLayout permissions;

    @NonNull
    public final ProgressBar permissionsLoading;

    @NonNull
    public final TextView permissionsText;

    private PermissionsBinding(@NonNull View rootView, @NonNull RelativeLayout permissions,
            @NonNull ProgressBar permissionsLoading, @NonNull TextView permissionsText) {
        this.rootView = rootView;
        this.permissions = permissions;
        this.permissionsLoading = permissionsLoading;
        this.permissionsText = permissionsText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static PermissionsBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        Objects.requireNonNull(parent, "parent");
        // Inflation attaches to parent here, so the view handed to bind is parent; a parent that
        // already holds an earlier copy makes every lookup return the earlier copy's views.
        inflater.inflate(R.layout.permissions, parent);
        return bind(parent);
    }

    @NonNull
    public static PermissionsBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.permissions;
            // The container is found by id rather than taken from the root, since the root is the
            // parent and the search covers only views below it.
            RelativeLayout permissions = ViewBindings.findChildViewById(rootView, id);
            if (permissions == null) {
                break missingId;
            }

            id = R.id.permissions_loading;
            ProgressBar permissionsLoading = ViewBindings.findChildViewById(rootView, id);
            if (permissionsLoading == null) {
                break missingId;
            }

            id = R.id.permissions_text;
            TextView permissionsText = ViewBindings.findChildViewById(rootView, id);
            if (permissionsText == null) {
                break missingId;
            }

            // Built only after all three lookups succeed; nothing is cast here, unlike the
            // bindings whose root is the inflated layout itself.
            return new PermissionsBinding(rootView, permissions, permissionsLoading,
                    permissionsText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
