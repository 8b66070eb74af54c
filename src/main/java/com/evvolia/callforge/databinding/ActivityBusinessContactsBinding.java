/*
 * Binds the business contacts screen layout to typed fields for its add button, contact list,
 * empty-state text and toolbar. inflate creates the tree and hands it to bind, which checks each
 * of the four ids in turn and throws, naming the first one absent. A returned binding therefore
 * always has every field set.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evvolia.callforge.R;

/**
 * ViewBinding for R.layout.activity_business_contacts
 */
public final class ActivityBusinessContactsBinding implements ViewBinding {
    /**
     * Declared as LinearLayout, so bind's cast fails with ClassCastException if the layout's root
     * element is changed to another type.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final MaterialButton addContactButton;

    @NonNull public final ListView contactList;

    @NonNull public final TextView emptyView;

    @NonNull public final MaterialToolbar toolbar;

    private ActivityBusinessContactsBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton addContactButton, @NonNull ListView contactList,
            @NonNull TextView emptyView, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.addContactButton = addContactButton;
        this.contactList = contactList;
        this.emptyView = emptyView;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBusinessContactsBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching, so the caller is responsible for placing getRoot() in the
        // view hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBusinessContactsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false, so the returned view is the layout root and not the
        // parent. Attaching by hand afterwards keeps bind working on the right view. A true
        // attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_business_contacts, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBusinessContactsBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in field order. The first lookup that returns null leaves its id in id and
        // jumps past the return to the error path, so later missing views go unreported until that
        // one is fixed.
        missingId: {
            id = R.id.addContactButton;
            MaterialButton addContactButton = ViewBindings.findChildViewById(rootView, id);
            if (addContactButton == null) {
                break missingId;
            }

            id = R.id.contactList;
            ListView contactList = ViewBindings.findChildViewById(rootView, id);
            if (contactList == null) {
                break missingId;
            }

            id = R.id.emptyView;
            TextView emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivityBusinessContactsBinding((LinearLayout) rootView, addContactButton,
                    contactList, emptyView, toolbar);
        }
        // A missing emptyView, for instance, yields "Missing required view with ID:
        // com.evvolia.callforge:id/emptyView".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
