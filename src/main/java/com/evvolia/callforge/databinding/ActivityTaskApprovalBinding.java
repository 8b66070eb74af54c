/*
 * Holds direct, typed references to the views of the activity_task_approval layout, so callers
 * reach them through fields instead of repeated ID lookups. Either inflate overload creates the
 * layout and hands its root to bind, or a caller passes an already inflated root straight to bind.
 * bind looks up twenty-six child views by ID in a fixed order and builds the object only when
 * every one is found. The first absent ID aborts with a NullPointerException that names it.
 * getRoot returns the ConstraintLayout at the top of the hierarchy that all the other fields live
 * in.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvolia.callforge.R;

/**
 * Instances exist only through bind, because the constructor is private and bind calls it only
 * after all its null checks pass, so every instance has every field set to a view found under one
 * root.
 */
public final class ActivityTaskApprovalBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which satisfies the ViewBinding interface.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and assigned once in the constructor, so a binding keeps pointing
   * at the same view objects for its whole lifetime, even if the hierarchy is later changed around
   * them.
   */
  @NonNull
  public final MaterialButton addReminderButton;

  @NonNull
  public final MaterialButton addScheduleButton;

  @NonNull
  public final LinearLayout analysingBox;

  @NonNull
  public final TextView analysingStage;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final TextView callName;

  @NonNull
  public final TextView callSub;

  @NonNull
  public final MaterialButton dismissButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout groupNotes;

  @NonNull
  public final LinearLayout groupReminder;

  @NonNull
  public final LinearLayout groupSummary;

  @NonNull
  public final LinearLayout keyPointsCard;

  @NonNull
  public final LinearLayout keyPointsContainer;

  @NonNull
  public final TextView keyPointsLabel;

  @NonNull
  public final ChipGroup langChips;

  /**
   * The editable field and its TextInputLayout wrapper below are looked up separately, so each
   * must carry its own ID in the layout for bind to succeed.
   */
  @NonNull
  public final TextInputEditText noteInput;

  @NonNull
  public final TextInputLayout noteInputLayout;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextView sentimentChip;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView summaryLabel;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final LinearLayout tasksContainer;

  @NonNull
  public final TextView tasksHeader;

  @NonNull
  public final TextView tasksHint;

  /**
   * Stores each argument unchanged and does no checks of its own; it relies on bind having already
   * rejected any missing view.
   */
  private ActivityTaskApprovalBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton addReminderButton, @NonNull MaterialButton addScheduleButton,
      @NonNull LinearLayout analysingBox, @NonNull TextView analysingStage,
      @NonNull TextView avatarText, @NonNull TextView callName, @NonNull TextView callSub,
      @NonNull MaterialButton dismissButton, @NonNull TextView emptyText,
      @NonNull LinearLayout groupNotes, @NonNull LinearLayout groupReminder,
      @NonNull LinearLayout groupSummary, @NonNull LinearLayout keyPointsCard,
      @NonNull LinearLayout keyPointsContainer, @NonNull TextView keyPointsLabel,
      @NonNull ChipGroup langChips, @NonNull TextInputEditText noteInput,
      @NonNull TextInputLayout noteInputLayout, @NonNull MaterialButton saveButton,
      @NonNull TextView sentimentChip, @NonNull TextView statusText, @NonNull TextView summaryLabel,
      @NonNull TextView summaryText, @NonNull LinearLayout tasksContainer,
      @NonNull TextView tasksHeader, @NonNull TextView tasksHint) {
    this.rootView = rootView;
    this.addReminderButton = addReminderButton;
    this.addScheduleButton = addScheduleButton;
    this.analysingBox = analysingBox;
    this.analysingStage = analysingStage;
    this.avatarText = avatarText;
    this.callName = callName;
    this.callSub = callSub;
    this.dismissButton = dismissButton;
    this.emptyText = emptyText;
    this.groupNotes = groupNotes;
    this.groupReminder = groupReminder;
    this.groupSummary = groupSummary;
    this.keyPointsCard = keyPointsCard;
    this.keyPointsContainer = keyPointsContainer;
    this.keyPointsLabel = keyPointsLabel;
    this.langChips = langChips;
    this.noteInput = noteInput;
    this.noteInputLayout = noteInputLayout;
    this.saveButton = saveButton;
    this.sentimentChip = sentimentChip;
    this.statusText = statusText;
    this.summaryLabel = summaryLabel;
    this.summaryText = summaryText;
    this.tasksContainer = tasksContainer;
    this.tasksHeader = tasksHeader;
    this.tasksHint = tasksHint;
  }

  /**
   * Declares the narrower return type ConstraintLayout as a covariant override of
   * ViewBinding.getRoot, so callers need no cast to use layout-specific methods.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container,
   * and the caller decides where it goes.
   */
  @NonNull
  public static ActivityTaskApprovalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent as true needs a non-null parent, because parent.addView is then called
   * on it directly.
   */
  @NonNull
  public static ActivityTaskApprovalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false lets LayoutInflater build layout params for
    // the root from parent, while leaving the attach step to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_task_approval, parent, false);
    // Attaching happens before bind, so if a required view is missing, the root is already inside
    // parent when bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated root and checks the views in the same order as the fields,
   * stopping at the first one that is not found.
   */
  @NonNull
  public static ActivityTaskApprovalBinding bind(@NonNull View rootView) {
    // id is rewritten before each lookup, so when a break leaves the block it still holds the ID
    // that failed.
    int id;
    // The labeled block stands in for a chain of nested ifs: each failed lookup breaks out to the
    // shared error path after the block, and only falling through every check reaches the return.
    missingId: {
      id = R.id.addReminderButton;
      // ViewBindings.findChildViewById searches the views under rootView and returns null when
      // none has the ID; a view that has the ID but is of another class fails this generic
      // assignment with ClassCastException instead.
      MaterialButton addReminderButton = ViewBindings.findChildViewById(rootView, id);
      if (addReminderButton == null) {
        break missingId;
      }

      id = R.id.addScheduleButton;
      MaterialButton addScheduleButton = ViewBindings.findChildViewById(rootView, id);
      if (addScheduleButton == null) {
        break missingId;
      }

      id = R.id.analysingBox;
      LinearLayout analysingBox = ViewBindings.findChildViewById(rootView, id);
      if (analysingBox == null) {
        break missingId;
      }

      id = R.id.analysingStage;
      TextView analysingStage = ViewBindings.findChildViewById(rootView, id);
      if (analysingStage == null) {
        break missingId;
      }

      id = R.id.avatarText;
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.callName;
      TextView callName = ViewBindings.findChildViewById(rootView, id);
      if (callName == null) {
        break missingId;
      }

      id = R.id.callSub;
      TextView callSub = ViewBindings.findChildViewById(rootView, id);
      if (callSub == null) {
        break missingId;
      }

      id = R.id.dismissButton;
      MaterialButton dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.groupNotes;
      LinearLayout groupNotes = ViewBindings.findChildViewById(rootView, id);
      if (groupNotes == null) {
        break missingId;
      }

      id = R.id.groupReminder;
      LinearLayout groupReminder = ViewBindings.findChildViewById(rootView, id);
      if (groupReminder == null) {
        break missingId;
      }

      id = R.id.groupSummary;
      LinearLayout groupSummary = ViewBindings.findChildViewById(rootView, id);
      if (groupSummary == null) {
        break missingId;
      }

      id = R.id.keyPointsCard;
      LinearLayout keyPointsCard = ViewBindings.findChildViewById(rootView, id);
      if (keyPointsCard == null) {
        break missingId;
      }

      id = R.id.keyPointsContainer;
      LinearLayout keyPointsContainer = ViewBindings.findChildViewById(rootView, id);
      if (keyPointsContainer == null) {
        break missingId;
      }

      id = R.id.keyPointsLabel;
      TextView keyPointsLabel = ViewBindings.findChildViewById(rootView, id);
      if (keyPointsLabel == null) {
        break missingId;
      }

      id = R.id.langChips;
      ChipGroup langChips = ViewBindings.findChildViewById(rootView, id);
      if (langChips == null) {
        break missingId;
      }

      id = R.id.noteInput;
      TextInputEditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.noteInputLayout;
      TextInputLayout noteInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (noteInputLayout == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.sentimentChip;
      TextView sentimentChip = ViewBindings.findChildViewById(rootView, id);
      if (sentimentChip == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.summaryLabel;
      TextView summaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (summaryLabel == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      // Containers such as this one are bound like any other view; bind only finds them and adds
      // no children to them.
      id = R.id.tasksContainer;
      LinearLayout tasksContainer = ViewBindings.findChildViewById(rootView, id);
      if (tasksContainer == null) {
        break missingId;
      }

      id = R.id.tasksHeader;
      TextView tasksHeader = ViewBindings.findChildViewById(rootView, id);
      if (tasksHeader == null) {
        break missingId;
      }

      id = R.id.tasksHint;
      TextView tasksHint = ViewBindings.findChildViewById(rootView, id);
      if (tasksHint == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups succeeded; the cast of rootView to
      // ConstraintLayout can still throw ClassCastException if the layout's top element is of
      // another type.
      return new ActivityTaskApprovalBinding((ConstraintLayout) rootView, addReminderButton,
          addScheduleButton, analysingBox, analysingStage, avatarText, callName, callSub,
          dismissButton, emptyText, groupNotes, groupReminder, groupSummary, keyPointsCard,
          keyPointsContainer, keyPointsLabel, langChips, noteInput, noteInputLayout, saveButton,
          sentimentChip, statusText, summaryLabel, summaryText, tasksContainer, tasksHeader,
          tasksHint);
    }
    // Reached only through a break, so id holds the first missing view's ID. For example, a
    // missing save button gives com.evvolia.callforge:id/saveButton in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise of bind and both inflate
    // overloads, so no caller ever receives a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
