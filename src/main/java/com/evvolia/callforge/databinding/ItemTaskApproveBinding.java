/*
 * Connects code to the item_task_approve layout, a MaterialCardView holding eleven named views: a
 * Chip, three MaterialButtons, a MaterialButtonToggleGroup and six TextViews. inflate builds the
 * layout and forwards its root to bind, which looks up every id in turn and builds the object only
 * if all are present. The first absent id halts the lookups and is reported in a
 * NullPointerException. A layout edit that drops or renames a view therefore fails at bind time,
 * not later when a field is used. Once built, the eleven fields and the root never change.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.evvolia.callforge.R;

public final class ItemTaskApproveBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Chip dueChip;

  @NonNull
  public final MaterialButton msgButton;

  @NonNull
  public final TextView ownerBadge;

  @NonNull
  public final TextView reviewFlag;

  @NonNull
  public final TextView routesText;

  /**
   * taskNoButton and taskYesButton are found by their own ids and stored separately from
   * taskDecision; bind does not check whether they sit inside this group.
   */
  @NonNull
  public final MaterialButtonToggleGroup taskDecision;

  @NonNull
  public final TextView taskDescription;

  @NonNull
  public final MaterialButton taskNoButton;

  @NonNull
  public final TextView taskType;

  @NonNull
  public final TextView taskVerbatim;

  @NonNull
  public final MaterialButton taskYesButton;

  /**
   * Parameter order follows the alphabetical order of the fields, and bind passes its locals in
   * that same order. Swapping two arguments of the same type, such as two TextViews, would still
   * compile but wire the wrong views.
   */
  private ItemTaskApproveBinding(@NonNull MaterialCardView rootView, @NonNull Chip dueChip,
      @NonNull MaterialButton msgButton, @NonNull TextView ownerBadge,
      @NonNull TextView reviewFlag, @NonNull TextView routesText,
      @NonNull MaterialButtonToggleGroup taskDecision, @NonNull TextView taskDescription,
      @NonNull MaterialButton taskNoButton, @NonNull TextView taskType,
      @NonNull TextView taskVerbatim, @NonNull MaterialButton taskYesButton) {
    this.rootView = rootView;
    this.dueChip = dueChip;
    this.msgButton = msgButton;
    this.ownerBadge = ownerBadge;
    this.reviewFlag = reviewFlag;
    this.routesText = routesText;
    this.taskDecision = taskDecision;
    this.taskDescription = taskDescription;
    this.taskNoButton = taskNoButton;
    this.taskType = taskType;
    this.taskVerbatim = taskVerbatim;
    this.taskYesButton = taskYesButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskApproveBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a container, the root's layout_ attributes are not turned into LayoutParams, so
    // whoever later adds the view must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskApproveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root LayoutParams generated by parent
    // without adding it; addView below does the adding only when asked, and it needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_task_approve, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskApproveBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      id = R.id.dueChip;
      Chip dueChip = ViewBindings.findChildViewById(rootView, id);
      if (dueChip == null) {
        break missingId;
      }

      id = R.id.msgButton;
      MaterialButton msgButton = ViewBindings.findChildViewById(rootView, id);
      if (msgButton == null) {
        break missingId;
      }

      id = R.id.ownerBadge;
      TextView ownerBadge = ViewBindings.findChildViewById(rootView, id);
      if (ownerBadge == null) {
        break missingId;
      }

      id = R.id.reviewFlag;
      TextView reviewFlag = ViewBindings.findChildViewById(rootView, id);
      if (reviewFlag == null) {
        break missingId;
      }

      id = R.id.routesText;
      TextView routesText = ViewBindings.findChildViewById(rootView, id);
      if (routesText == null) {
        break missingId;
      }

      id = R.id.taskDecision;
      // The toggle group is looked up like any other view; bind neither reads nor sets its checked
      // state.
      MaterialButtonToggleGroup taskDecision = ViewBindings.findChildViewById(rootView, id);
      if (taskDecision == null) {
        break missingId;
      }

      id = R.id.taskDescription;
      TextView taskDescription = ViewBindings.findChildViewById(rootView, id);
      if (taskDescription == null) {
        break missingId;
      }

      id = R.id.taskNoButton;
      MaterialButton taskNoButton = ViewBindings.findChildViewById(rootView, id);
      if (taskNoButton == null) {
        break missingId;
      }

      id = R.id.taskType;
      TextView taskType = ViewBindings.findChildViewById(rootView, id);
      if (taskType == null) {
        break missingId;
      }

      id = R.id.taskVerbatim;
      TextView taskVerbatim = ViewBindings.findChildViewById(rootView, id);
      if (taskVerbatim == null) {
        break missingId;
      }

      id = R.id.taskYesButton;
      MaterialButton taskYesButton = ViewBindings.findChildViewById(rootView, id);
      if (taskYesButton == null) {
        break missingId;
      }

      // All eleven lookups have succeeded at this point; the root cast needs item_task_approve to
      // have a MaterialCardView as its top element.
      return new ItemTaskApproveBinding((MaterialCardView) rootView, dueChip, msgButton, ownerBadge,
          reviewFlag, routesText, taskDecision, taskDescription, taskNoButton, taskType,
          taskVerbatim, taskYesButton);
    }
    // For example, a layout without taskVerbatim yields "Missing required view with ID:
    // com.evvolia.callforge:id/taskVerbatim".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
