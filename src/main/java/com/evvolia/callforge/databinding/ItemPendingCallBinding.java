/*
 * Wraps the item_pending_call layout: a MaterialCardView root with four TextViews and two
 * MaterialButtons, sendButton and skipButton, exposed as public final fields. Both inflate
 * overloads end in bind, so every instance, however obtained, has passed the same per-id checks.
 * bind resolves the six ids one after another and keeps the current id in a local, so the failure
 * branch after the labeled block can name it. getRoot returns the card itself, typed as
 * MaterialCardView rather than plain View.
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

public final class ItemPendingCallBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final TextView awaitingAudioHint;

  @NonNull
  public final TextView callSubtitle;

  @NonNull
  public final TextView callTitle;

  @NonNull
  public final MaterialButton sendButton;

  @NonNull
  public final MaterialButton skipButton;

  /**
   * Reached only from bind after all six lookups succeeded, which is what makes the NonNull
   * annotations hold.
   */
  private ItemPendingCallBinding(@NonNull MaterialCardView rootView, @NonNull TextView avatarText,
      @NonNull TextView awaitingAudioHint, @NonNull TextView callSubtitle,
      @NonNull TextView callTitle, @NonNull MaterialButton sendButton,
      @NonNull MaterialButton skipButton) {
    this.rootView = rootView;
    this.avatarText = avatarText;
    this.awaitingAudioHint = awaitingAudioHint;
    this.callSubtitle = callSubtitle;
    this.callTitle = callTitle;
    this.sendButton = sendButton;
    this.skipButton = skipButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPendingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no parent LayoutParams to be applied to,
    // and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPendingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_pending_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPendingCallBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      id = R.id.avatarText;
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.awaitingAudioHint;
      TextView awaitingAudioHint = ViewBindings.findChildViewById(rootView, id);
      if (awaitingAudioHint == null) {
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

      id = R.id.sendButton;
      // The lookup result is cast to MaterialButton, so a plain Button under sendButton would
      // throw ClassCastException rather than reach the missing-view branch.
      MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      MaterialButton skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      return new ItemPendingCallBinding((MaterialCardView) rootView, avatarText, awaitingAudioHint,
          callSubtitle, callTitle, sendButton, skipButton);
    }
    // Reached only by a break; id still holds the last id tried, for example R.id.skipButton when
    // every other view was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
