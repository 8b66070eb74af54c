/*
 * Inflates or wraps the assistant screen's layout and exposes its views as typed, non-null fields.
 * Both inflate overloads end in bind, which looks up each required child by id in a fixed order.
 * It builds the object only once all nine are found; otherwise it throws, naming the first missing
 * id. The fields are final, so a binding stays tied to the one view tree it was built from.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.evvolia.callforge.R;

/**
 * ViewBinding for R.layout.activity_assistant
 */
public final class ActivityAssistantBinding implements ViewBinding {
    /**
     * Kept private and returned through getRoot. Because bind casts the passed view to
     * CoordinatorLayout, a layout whose top element is another type fails with ClassCastException
     * rather than with the missing-id error.
     */
    @NonNull private final CoordinatorLayout rootView;

    @NonNull public final LinearLayout composerBar;

    @NonNull public final TextInputEditText input;

    @NonNull public final TextView intro;

    @NonNull public final LinearLayout messages;

    @NonNull public final NestedScrollView scroll;

    @NonNull public final MaterialButton sendButton;

    @NonNull public final ChipGroup suggestions;

    @NonNull public final LinearProgressIndicator thinking;

    @NonNull public final MaterialToolbar toolbar;

    /**
     * Private, so instances only come from bind, which has already checked that every argument was
     * found.
     */
    private ActivityAssistantBinding(@NonNull CoordinatorLayout rootView,
            @NonNull LinearLayout composerBar, @NonNull TextInputEditText input,
            @NonNull TextView intro, @NonNull LinearLayout messages,
            @NonNull NestedScrollView scroll, @NonNull MaterialButton sendButton,
            @NonNull ChipGroup suggestions, @NonNull LinearProgressIndicator thinking,
            @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.composerBar = composerBar;
        this.input = input;
        this.intro = intro;
        this.messages = messages;
        this.scroll = scroll;
        this.sendButton = sendButton;
        this.suggestions = suggestions;
        this.thinking = thinking;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAssistantBinding inflate(@NonNull LayoutInflater inflater) {
        // Builds a detached tree: with no parent, the inflated root gets no layout params from a
        // container, and the caller must place getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAssistantBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToRoot is false lets the inflater create layout params that
        // match the parent's type. It still returns the inflated root rather than the parent,
        // which is the view bind needs. Attaching is done separately below, and a true flag needs
        // a non-null parent.
        View root = inflater.inflate(R.layout.activity_assistant, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAssistantBinding bind(@NonNull View rootView) {
        // Holds the id being looked up, so after a break the error names exactly the view that was
        // absent.
        int id;
        // Each failed lookup breaks out of this labeled block to the throw below; reaching the
        // return means all nine views were found.
        missingId: {
            id = R.id.composerBar;
            LinearLayout composerBar = ViewBindings.findChildViewById(rootView, id);
            if (composerBar == null) {
                break missingId;
            }

            id = R.id.input;
            TextInputEditText input = ViewBindings.findChildViewById(rootView, id);
            if (input == null) {
                break missingId;
            }

            id = R.id.intro;
            TextView intro = ViewBindings.findChildViewById(rootView, id);
            if (intro == null) {
                break missingId;
            }

            id = R.id.messages;
            LinearLayout messages = ViewBindings.findChildViewById(rootView, id);
            if (messages == null) {
                break missingId;
            }

            id = R.id.scroll;
            NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
            if (scroll == null) {
                break missingId;
            }

            id = R.id.sendButton;
            MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }

            id = R.id.suggestions;
            ChipGroup suggestions = ViewBindings.findChildViewById(rootView, id);
            if (suggestions == null) {
                break missingId;
            }

            id = R.id.thinking;
            LinearProgressIndicator thinking = ViewBindings.findChildViewById(rootView, id);
            if (thinking == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivityAssistantBinding((CoordinatorLayout) rootView, composerBar, input,
                    intro, messages, scroll, sendButton, suggestions, thinking, toolbar);
        }
        // getResourceName turns the numeric id into a readable name, for example
        // "com.evvolia.callforge:id/input" when the input field is missing, and the exception
        // message ends with it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
