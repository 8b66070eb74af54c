/*
 * Gives typed access to the nine views of the dialog_new_item layout: two TextInputEditTexts, a
 * TextView, a MaterialButtonToggleGroup, and five MaterialButtons. inflate produces the
 * LinearLayout root and hands it to bind. bind resolves each ID in the order of the fields and
 * builds the binding only when all nine are present. A missing view ends bind with a
 * NullPointerException carrying the resource name of the first ID that was not found.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.evvolia.callforge.R;

/**
 * Constructed only from bind, so no instance can hold a null view field.
 */
public final class DialogNewItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dueLabel;

  @NonNull
  public final TextInputEditText inputNote;

  @NonNull
  public final TextInputEditText inputTitle;

  /**
   * Each button is looked up by its own ID, independently of kindToggle, so callers can reach it
   * directly without going through the group.
   */
  @NonNull
  public final MaterialButton kindReminder;

  @NonNull
  public final MaterialButton kindSchedule;

  @NonNull
  public final MaterialButtonToggleGroup kindToggle;

  @NonNull
  public final MaterialButton pickDate;

  @NonNull
  public final MaterialButton pickTime;

  @NonNull
  public final MaterialButton saveItem;

  /**
   * Takes the views that bind has already checked and stores them as they are.
   */
  private DialogNewItemBinding(@NonNull LinearLayout rootView, @NonNull TextView dueLabel,
      @NonNull TextInputEditText inputNote, @NonNull TextInputEditText inputTitle,
      @NonNull MaterialButton kindReminder, @NonNull MaterialButton kindSchedule,
      @NonNull MaterialButtonToggleGroup kindToggle, @NonNull MaterialButton pickDate,
      @NonNull MaterialButton pickTime, @NonNull MaterialButton saveItem) {
    this.rootView = rootView;
    this.dueLabel = dueLabel;
    this.inputNote = inputNote;
    this.inputTitle = inputTitle;
    this.kindReminder = kindReminder;
    this.kindSchedule = kindSchedule;
    this.kindToggle = kindToggle;
    this.pickDate = pickDate;
    this.pickTime = pickTime;
    this.saveItem = saveItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent contributes layout params to the new root; attaching is left to the addView call,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_new_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewItemBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break carries the failing ID to the message below.
    // For example, if pickTime is the only view missing, dueLabel through pickDate are found first
    // and the message names pickTime.
    missingId: {
      id = R.id.dueLabel;
      TextView dueLabel = ViewBindings.findChildViewById(rootView, id);
      if (dueLabel == null) {
        break missingId;
      }

      id = R.id.inputNote;
      TextInputEditText inputNote = ViewBindings.findChildViewById(rootView, id);
      if (inputNote == null) {
        break missingId;
      }

      id = R.id.inputTitle;
      TextInputEditText inputTitle = ViewBindings.findChildViewById(rootView, id);
      if (inputTitle == null) {
        break missingId;
      }

      id = R.id.kindReminder;
      MaterialButton kindReminder = ViewBindings.findChildViewById(rootView, id);
      if (kindReminder == null) {
        break missingId;
      }

      id = R.id.kindSchedule;
      MaterialButton kindSchedule = ViewBindings.findChildViewById(rootView, id);
      if (kindSchedule == null) {
        break missingId;
      }

      id = R.id.kindToggle;
      MaterialButtonToggleGroup kindToggle = ViewBindings.findChildViewById(rootView, id);
      if (kindToggle == null) {
        break missingId;
      }

      id = R.id.pickDate;
      MaterialButton pickDate = ViewBindings.findChildViewById(rootView, id);
      if (pickDate == null) {
        break missingId;
      }

      id = R.id.pickTime;
      MaterialButton pickTime = ViewBindings.findChildViewById(rootView, id);
      if (pickTime == null) {
        break missingId;
      }

      id = R.id.saveItem;
      MaterialButton saveItem = ViewBindings.findChildViewById(rootView, id);
      if (saveItem == null) {
        break missingId;
      }

      // All nine views were found; the cast of the root to LinearLayout still throws
      // ClassCastException if the layout's top element is of another type.
      return new DialogNewItemBinding((LinearLayout) rootView, dueLabel, inputNote, inputTitle,
          kindReminder, kindSchedule, kindToggle, pickDate, pickTime, saveItem);
    }
    // getResourceName turns the numeric ID into package:type/name text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
