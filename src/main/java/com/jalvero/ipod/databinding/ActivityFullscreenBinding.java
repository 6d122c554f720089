/*
 * Inflates the activity_fullscreen layout and gathers its guideline, click wheel, display, list
 * and root layout into final fields, so callers reach them without repeated lookups. Both inflate
 * overloads end in bind, which finds each child by id, takes the root itself as content, and
 * throws with the resource name of the first id it cannot find.
 */
package com.jalvero.ipod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalvero.ipod.R;
import com.jalvero.ipod.ui.ClickWheel;

public final class ActivityFullscreenBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Guideline center;

    @NonNull
    public final ClickWheel clickwheel;

    /**
     * Same object as rootView: bind casts the root for both, because the lookup it uses only
     * searches below the root.
     */
    @NonNull
    public final ConstraintLayout content;

    @NonNull
    public final RelativeLayout display;

    @NonNull
    public final RecyclerView list;

    private ActivityFullscreenBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline center,
            @NonNull ClickWheel clickwheel, @NonNull ConstraintLayout content,
            @NonNull RelativeLayout display, @NonNull RecyclerView list) {
        this.rootView = rootView;
        this.center = center;
        this.clickwheel = clickwheel;
        this.content = content;
        this.display = display;
        this.list = list;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
        // Standalone inflation: with no parent there are no layout params from one and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here, so the parent only supplies layout params and attaching
        // is done by hand below; with attachToParent true and a null parent, addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_fullscreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFullscreenBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.center;
            Guideline center = ViewBindings.findChildViewById(rootView, id);
            if (center == null) {
                break missingId;
            }

            id = R.id.clickwheel;
            ClickWheel clickwheel = ViewBindings.findChildViewById(rootView, id);
            if (clickwheel == null) {
                break missingId;
            }

            // The root cannot come from findChildViewById, which starts at the root's children, so
            // it is cast directly; a root that is not a ConstraintLayout throws ClassCastException
            // here, after center and clickwheel were already found.
            ConstraintLayout content = (ConstraintLayout) rootView;

            id = R.id.display;
            RelativeLayout display = ViewBindings.findChildViewById(rootView, id);
            if (display == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            return new ActivityFullscreenBinding((ConstraintLayout) rootView, center, clickwheel,
                    content, display, list);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
