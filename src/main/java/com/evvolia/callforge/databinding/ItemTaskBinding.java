/*
 * Gives typed access to the item_task layout: a MaterialCardView root holding ten views, namely
 * four MaterialButtons, a LinearLayout, a plain View and four TextViews. inflate inflates
 * R.layout.item_task and passes the root to bind. bind finds each child by id and throws a
 * NullPointerException with the resource name of the first id it cannot find. Only when all ten
 * are present does bind call the private constructor, so every public field of a returned binding
 * refers to a real view.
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
import com.google.android.material.card.MaterialCardView;
import com.evvolia.callforge.R;

public final class ItemTaskBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton actionCalendar;

  @NonNull
  public final MaterialButton actionCall;

  @NonNull
  public final MaterialButton actionDone;

  /**
   * The four action buttons are looked up from the root, not from actionRow, so bind succeeds
   * whether or not they sit inside this row.
   */
  @NonNull
  public final LinearLayout actionRow;

  @NonNull
  public final MaterialButton actionWhatsapp;

  @NonNull
  public final TextView dueText;

  /**
   * Typed as plain View, so any widget with the priorityBar id passes the lookup; its class is
   * never checked.
   */
  @NonNull
  public final View priorityBar;

  @NonNull
  public final TextView taskContext;

  @NonNull
  public final TextView taskDescription;

  @NonNull
  public final TextView typeChip;

  /**
   * Arguments arrive in bind's lookup order, which is alphabetical by id rather than by position
   * in the layout.
   */
  private ItemTaskBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton actionCalendar, @NonNull MaterialButton actionCall,
      @NonNull MaterialButton actionDone, @NonNull LinearLayout actionRow,
      @NonNull MaterialButton actionWhatsapp, @NonNull TextView dueText,
      @NonNull View priorityBar, @NonNull TextView taskContext, @NonNull TextView taskDescription,
      @NonNull TextView typeChip) {
    this.rootView = rootView;
    this.actionCalendar = actionCalendar;
    this.actionCall = actionCall;
    this.actionDone = actionDone;
    this.actionRow = actionRow;
    this.actionWhatsapp = actionWhatsapp;
    this.dueText = dueText;
    this.priorityBar = priorityBar;
    this.taskContext = taskContext;
    this.taskDescription = taskDescription;
    this.typeChip = typeChip;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the item root rather than parent; attaching
    // is done afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      id = R.id.actionCalendar;
      // The search covers the views below rootView but not rootView itself, so every id here must
      // be on a descendant of the card.
      MaterialButton actionCalendar = ViewBindings.findChildViewById(rootView, id);
      if (actionCalendar == null) {
        break missingId;
      }

      id = R.id.actionCall;
      MaterialButton actionCall = ViewBindings.findChildViewById(rootView, id);
      if (actionCall == null) {
        break missingId;
      }

      id = R.id.actionDone;
      MaterialButton actionDone = ViewBindings.findChildViewById(rootView, id);
      if (actionDone == null) {
        break missingId;
      }

      id = R.id.actionRow;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.actionWhatsapp;
      MaterialButton actionWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (actionWhatsapp == null) {
        break missingId;
      }

      id = R.id.dueText;
      TextView dueText = ViewBindings.findChildViewById(rootView, id);
      if (dueText == null) {
        break missingId;
      }

      id = R.id.priorityBar;
      View priorityBar = ViewBindings.findChildViewById(rootView, id);
      if (priorityBar == null) {
        break missingId;
      }

      id = R.id.taskContext;
      TextView taskContext = ViewBindings.findChildViewById(rootView, id);
      if (taskContext == null) {
        break missingId;
      }

      id = R.id.taskDescription;
      TextView taskDescription = ViewBindings.findChildViewById(rootView, id);
      if (taskDescription == null) {
        break missingId;
      }

      id = R.id.typeChip;
      TextView typeChip = ViewBindings.findChildViewById(rootView, id);
      if (typeChip == null) {
        break missingId;
      }

      // Reached only after the tenth lookup, typeChip, succeeds; the root cast needs item_task's
      // top element to be a MaterialCardView.
      return new ItemTaskBinding((MaterialCardView) rootView, actionCalendar, actionCall,
          actionDone, actionRow, actionWhatsapp, dueText, priorityBar, taskContext, taskDescription,
          typeChip);
    }
    // If several views are missing, id holds the first in lookup order, for example actionCall
    // when both actionCall and typeChip are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
