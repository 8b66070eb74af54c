/*
 * Holds typed references to the views of the item_history_call layout: a MaterialCardView root and
 * five TextView children. Callers get an instance either from inflate, which builds the layout and
 * then delegates to bind, or from bind directly on a view that is already inflated. bind looks up
 * each child by id and constructs the object only when all five are found; otherwise it throws a
 * NullPointerException naming the first missing id. The fields are final and set once in the
 * private constructor, so a binding keeps referring to the views it was created with.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.evvolia.callforge.R;

public final class ItemHistoryCallBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final TextView callSubtitle;

  @NonNull
  public final TextView callTitle;

  @NonNull
  public final TextView metaLine;

  @NonNull
  public final TextView statusChip;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ItemHistoryCallBinding(@NonNull MaterialCardView rootView, @NonNull TextView avatarText,
      @NonNull TextView callSubtitle, @NonNull TextView callTitle, @NonNull TextView metaLine,
      @NonNull TextView statusChip) {
    this.rootView = rootView;
    this.avatarText = avatarText;
    this.callSubtitle = callSubtitle;
    this.callTitle = callTitle;
    this.metaLine = metaLine;
    this.statusChip = statusChip;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into LayoutParams, and the view
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the root's layout attributes are resolved against its LayoutParams;
    // attachToRoot is false because LayoutInflater would otherwise return the parent, while bind
    // needs the item root. With attachToParent true, parent must be non-null, since addView is
    // called on it.
    View root = inflater.inflate(R.layout.item_history_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryCallBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      id = R.id.avatarText;
      // The search covers the views below rootView but not rootView itself, so each id has to sit
      // on a descendant of the card.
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

      id = R.id.metaLine;
      TextView metaLine = ViewBindings.findChildViewById(rootView, id);
      if (metaLine == null) {
        break missingId;
      }

      id = R.id.statusChip;
      TextView statusChip = ViewBindings.findChildViewById(rootView, id);
      if (statusChip == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a MaterialCardView; any other root class
      // throws ClassCastException here instead of the missing-view error.
      return new ItemHistoryCallBinding((MaterialCardView) rootView, avatarText, callSubtitle,
          callTitle, metaLine, statusChip);
    }
    // getResourceName gives the full name, for example "com.evvolia.callforge:id/metaLine", so the
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first failure is reported: with avatarText and statusChip both absent, the message
    // names avatarText.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
