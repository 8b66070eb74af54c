/*
 * Provides typed access to the item_transcript_turn layout: a LinearLayout root containing
 * speakerLabel and turnText, both TextViews. Instances come only from bind, either directly or
 * through inflate, which first inflates R.layout.item_transcript_turn. bind looks up speakerLabel
 * and then turnText and throws a NullPointerException carrying the resource name of the first one
 * absent, so the constructor never receives a null view.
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

public final class ItemTranscriptTurnBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView speakerLabel;

  @NonNull
  public final TextView turnText;

  private ItemTranscriptTurnBinding(@NonNull LinearLayout rootView,
      @NonNull TextView speakerLabel, @NonNull TextView turnText) {
    this.rootView = rootView;
    this.speakerLabel = speakerLabel;
    this.turnText = turnText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTranscriptTurnBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes produce no LayoutParams until a
    // container adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTranscriptTurnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the item root rather than parent; attaching is
    // done afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_transcript_turn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTranscriptTurnBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      id = R.id.speakerLabel;
      TextView speakerLabel = ViewBindings.findChildViewById(rootView, id);
      if (speakerLabel == null) {
        break missingId;
      }

      id = R.id.turnText;
      TextView turnText = ViewBindings.findChildViewById(rootView, id);
      if (turnText == null) {
        break missingId;
      }

      // With speakerLabel found but turnText missing, control breaks out with id equal to
      // R.id.turnText and this line is skipped.
      return new ItemTranscriptTurnBinding((LinearLayout) rootView, speakerLabel, turnText);
    }
    // Thrown as NullPointerException with the resource name, for example
    // "com.evvolia.callforge:id/turnText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
