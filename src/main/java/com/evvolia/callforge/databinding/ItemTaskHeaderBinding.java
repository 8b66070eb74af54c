/*
 * Binds the item_task_header layout, whose root is a LinearLayout rather than a card, to two
 * TextView fields, headerCount and headerTitle. inflate builds the layout and hands it to bind.
 * bind checks headerCount first and then headerTitle, and throws a NullPointerException naming the
 * first one it does not find. getRoot returns the LinearLayout with its own type.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvolia.callforge.R;

public final class ItemTaskHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView headerCount;

  @NonNull
  public final TextView headerTitle;

  private ItemTaskHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView headerCount,
      @NonNull TextView headerTitle) {
    this.rootView = rootView;
    this.headerCount = headerCount;
    this.headerTitle = headerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies LayoutParams only; the root is added to it just when attachToParent is true,
    // which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_task_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskHeaderBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      id = R.id.headerCount;
      TextView headerCount = ViewBindings.findChildViewById(rootView, id);
      if (headerCount == null) {
        // If both views are absent, the break happens here, so the message names headerCount and
        // headerTitle is never looked up.
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; a different root class throws
      // ClassCastException instead of the missing-view error.
      return new ItemTaskHeaderBinding((LinearLayout) rootView, headerCount, headerTitle);
    }
    // The name has the form "package:id/name", for example "com.evvolia.callforge:id/headerTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
