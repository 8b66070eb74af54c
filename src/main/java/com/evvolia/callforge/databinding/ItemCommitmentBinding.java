/*
 * Binds R.layout.item_commitment, whose root is a MaterialCardView, to six child views: one
 * MaterialButton and five TextViews. inflate builds the tree and passes its root to bind. bind
 * looks up the children in a fixed order, throws on the first one missing, and otherwise passes
 * them to the private constructor. Instances hold only these references, fixed at construction.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.evvolia.callforge.R;

public final class ItemCommitmentBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton addCalendarButton;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView dueText;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView typeChip;

  @NonNull
  public final TextView verbatimText;

  /**
   * Private, so only bind creates instances, and only with every view already found.
   */
  private ItemCommitmentBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton addCalendarButton, @NonNull TextView descriptionText,
      @NonNull TextView dueText, @NonNull TextView metaText, @NonNull TextView typeChip,
      @NonNull TextView verbatimText) {
    this.rootView = rootView;
    this.addCalendarButton = addCalendarButton;
    this.descriptionText = descriptionText;
    this.dueText = dueText;
    this.metaText = metaText;
    this.typeChip = typeChip;
    this.verbatimText = verbatimText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommitmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommitmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout params; addView below is called on it when
    // attachToParent is true, so it must then be non-null.
    View root = inflater.inflate(R.layout.item_commitment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommitmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to the error below.
    int id;
    missingId: {
      // id is set before each lookup so a break leaves the failing id; with addCalendarButton and
      // verbatimText both absent, only R.id.addCalendarButton is named.
      id = R.id.addCalendarButton;
      MaterialButton addCalendarButton = ViewBindings.findChildViewById(rootView, id);
      if (addCalendarButton == null) {
        break missingId;
      }

      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.dueText;
      TextView dueText = ViewBindings.findChildViewById(rootView, id);
      if (dueText == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.typeChip;
      // typeChip is found as a TextView, so the layout view under this id must be a TextView or a
      // subclass of it, or the assignment throws ClassCastException.
      TextView typeChip = ViewBindings.findChildViewById(rootView, id);
      if (typeChip == null) {
        break missingId;
      }

      id = R.id.verbatimText;
      TextView verbatimText = ViewBindings.findChildViewById(rootView, id);
      if (verbatimText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView.
      return new ItemCommitmentBinding((MaterialCardView) rootView, addCalendarButton,
          descriptionText, dueText, metaText, typeChip, verbatimText);
    }
    // Only the first missing id reaches the message, as its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
