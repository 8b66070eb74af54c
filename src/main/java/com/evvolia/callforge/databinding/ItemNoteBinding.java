/*
 * Binds the item_note layout, whose MaterialCardView root holds one ImageView and three TextViews,
 * into public final fields. inflate creates the layout from R.layout.item_note and hands the root
 * to bind; bind can also be used alone on a view inflated elsewhere. Lookups run in the order
 * deleteNote, noteDate, noteText, noteTitle. The first one not found stops the search and ends in
 * a NullPointerException carrying that id's resource name.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.evvolia.callforge.R;

public final class ItemNoteBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView deleteNote;

  @NonNull
  public final TextView noteDate;

  @NonNull
  public final TextView noteText;

  @NonNull
  public final TextView noteTitle;

  private ItemNoteBinding(@NonNull MaterialCardView rootView, @NonNull ImageView deleteNote,
      @NonNull TextView noteDate, @NonNull TextView noteText, @NonNull TextView noteTitle) {
    this.rootView = rootView;
    this.deleteNote = deleteNote;
    this.noteDate = noteDate;
    this.noteText = noteText;
    this.noteTitle = noteTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the returned view stays the item root; attaching happens
    // through addView only when asked, and a null parent with attachToParent true fails at that
    // call.
    View root = inflater.inflate(R.layout.item_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoteBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      id = R.id.deleteNote;
      // deleteNote is the only ImageView; findChildViewById takes its type from the assignment, so
      // a view of an unrelated class under this id fails with ClassCastException rather than
      // reaching the missing-view branch.
      ImageView deleteNote = ViewBindings.findChildViewById(rootView, id);
      if (deleteNote == null) {
        break missingId;
      }

      id = R.id.noteDate;
      TextView noteDate = ViewBindings.findChildViewById(rootView, id);
      if (noteDate == null) {
        break missingId;
      }

      id = R.id.noteText;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = R.id.noteTitle;
      TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteTitle == null) {
        break missingId;
      }

      return new ItemNoteBinding((MaterialCardView) rootView, deleteNote, noteDate, noteText,
          noteTitle);
    }
    // With two views missing, say noteDate and noteTitle, only noteDate is reported, because the
    // search stops at the first failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
