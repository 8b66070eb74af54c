/*
 * Gives the call detail screen typed access to its header, summary, commitments, processing and
 * error views, its retry, save-note and share buttons, and a pull-to-refresh container. Callers
 * use either inflate overload or pass an existing tree to bind. bind resolves all eighteen child
 * ids in alphabetical field order and creates the binding only when none is missing. Because every
 * field is final and non-null, code using a binding needs no null checks. However, a layout edit
 * that drops or renames one of these ids makes bind throw when the screen is bound.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.evvolia.callforge.R;

/**
 * ViewBinding for R.layout.activity_call_detail
 */
public final class ActivityCallDetailBinding implements ViewBinding {
    /**
     * Stored as a CoordinatorLayout through a cast in bind. If the root element of
     * activity_call_detail becomes anything else, bind throws ClassCastException even after all
     * lookups succeed.
     */
    @NonNull private final CoordinatorLayout rootView;

    @NonNull public final TextView avatarText;

    @NonNull public final TextView callSubtitle;

    @NonNull public final TextView callTitle;

    @NonNull public final LinearLayout commitmentsContainer;

    @NonNull public final TextView commitmentsHeader;

    @NonNull public final TextView errorText;

    @NonNull public final LinearLayout errorView;

    @NonNull public final TextView loadErrorText;

    @NonNull public final LinearLayout processingRow;

    @NonNull public final MaterialButton retryButton;

    @NonNull public final MaterialButton saveNoteButton;

    @NonNull public final MaterialButton shareButton;

    @NonNull public final TextView statusChip;

    @NonNull public final MaterialCardView summaryCard;

    @NonNull public final TextView summaryHeader;

    @NonNull public final TextView summaryText;

    @NonNull public final SwipeRefreshLayout swipeRefresh;

    @NonNull public final MaterialToolbar toolbar;

    /**
     * Only bind calls this, after every lookup has succeeded. Many parameters share a type (eight
     * are TextView), so a swapped argument would still compile but would bind the wrong view to a
     * field.
     */
    private ActivityCallDetailBinding(@NonNull CoordinatorLayout rootView,
            @NonNull TextView avatarText, @NonNull TextView callSubtitle,
            @NonNull TextView callTitle, @NonNull LinearLayout commitmentsContainer,
            @NonNull TextView commitmentsHeader, @NonNull TextView errorText,
            @NonNull LinearLayout errorView, @NonNull TextView loadErrorText,
            @NonNull LinearLayout processingRow, @NonNull MaterialButton retryButton,
            @NonNull MaterialButton saveNoteButton, @NonNull MaterialButton shareButton,
            @NonNull TextView statusChip, @NonNull MaterialCardView summaryCard,
            @NonNull TextView summaryHeader, @NonNull TextView summaryText,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.avatarText = avatarText;
        this.callSubtitle = callSubtitle;
        this.callTitle = callTitle;
        this.commitmentsContainer = commitmentsContainer;
        this.commitmentsHeader = commitmentsHeader;
        this.errorText = errorText;
        this.errorView = errorView;
        this.loadErrorText = loadErrorText;
        this.processingRow = processingRow;
        this.retryButton = retryButton;
        this.saveNoteButton = saveNoteButton;
        this.shareButton = shareButton;
        this.statusChip = statusChip;
        this.summaryCard = summaryCard;
        this.summaryHeader = summaryHeader;
        this.summaryText = summaryText;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
    }

    /**
     * Returns the same CoordinatorLayout that was passed to bind; this is the view the caller
     * places on screen.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCallDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with no parent, so the root is left unattached and
        // without container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCallDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that inflate returns the layout's own root; with true it
        // would return parent, and bind would search and cast the wrong view. The manual addView
        // below gives the same attachment, and a true attachToParent requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_call_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCallDetailBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so when control leaves the labeled block it identifies the
        // view that was not found.
        int id;
        // Eighteen lookups, each breaking out on null. Only the first missing id is reported, even
        // if several are absent, so repairing a layout may surface further errors one at a time.
        missingId: {
            id = R.id.avatarText;
            TextView avatarText = ViewBindings.findChildViewById(rootView, id);
            if (avatarText == null) {
                break missingId;
            }

            id = R.id.callSubtitle;
            TextView callSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (callSubtitle == null) {
                break missingId;
            }

            id = R.id.callTitle;
            TextView callTitle = ViewBindings.findChildViewById(rootView, id);
            if (callTitle == null) {
                break missingId;
            }

            id = R.id.commitmentsContainer;
            LinearLayout commitmentsContainer = ViewBindings.findChildViewById(rootView, id);
            if (commitmentsContainer == null) {
                break missingId;
            }

            id = R.id.commitmentsHeader;
            TextView commitmentsHeader = ViewBindings.findChildViewById(rootView, id);
            if (commitmentsHeader == null) {
                break missingId;
            }

            id = R.id.errorText;
            TextView errorText = ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }

            id = R.id.errorView;
            LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
            if (errorView == null) {
                break missingId;
            }

            id = R.id.loadErrorText;
            TextView loadErrorText = ViewBindings.findChildViewById(rootView, id);
            if (loadErrorText == null) {
                break missingId;
            }

            id = R.id.processingRow;
            LinearLayout processingRow = ViewBindings.findChildViewById(rootView, id);
            if (processingRow == null) {
                break missingId;
            }

            id = R.id.retryButton;
            MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            id = R.id.saveNoteButton;
            MaterialButton saveNoteButton = ViewBindings.findChildViewById(rootView, id);
            if (saveNoteButton == null) {
                break missingId;
            }

            id = R.id.shareButton;
            MaterialButton shareButton = ViewBindings.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.statusChip;
            TextView statusChip = ViewBindings.findChildViewById(rootView, id);
            if (statusChip == null) {
                break missingId;
            }

            id = R.id.summaryCard;
            MaterialCardView summaryCard = ViewBindings.findChildViewById(rootView, id);
            if (summaryCard == null) {
                break missingId;
            }

            id = R.id.summaryHeader;
            TextView summaryHeader = ViewBindings.findChildViewById(rootView, id);
            if (summaryHeader == null) {
                break missingId;
            }

            id = R.id.summaryText;
            TextView summaryText = ViewBindings.findChildViewById(rootView, id);
            if (summaryText == null) {
                break missingId;
            }

            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only when all eighteen views exist; the root cast happens here, after the
            // lookups.
            return new ActivityCallDetailBinding((CoordinatorLayout) rootView, avatarText,
                    callSubtitle, callTitle, commitmentsContainer, commitmentsHeader, errorText,
                    errorView, loadErrorText, processingRow, retryButton, saveNoteButton,
                    shareButton, statusChip, summaryCard, summaryHeader, summaryText, swipeRefresh,
                    toolbar);
        }
        // The numeric id becomes its resource name. For a missing retry button the message reads
        // "Missing required view with ID: com.evvolia.callforge:id/retryButton".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
