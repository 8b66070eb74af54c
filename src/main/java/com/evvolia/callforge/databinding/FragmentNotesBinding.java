/*
 * Binds R.layout.fragment_notes, whose root is a SwipeRefreshLayout, to five child views found by
 * id plus the root itself. inflate creates the tree and passes its root to bind, which stops at
 * the first missing child and otherwise builds the instance. The swipeRefresh field and getRoot()
 * refer to the same object.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.evvolia.callforge.R;

public final class FragmentNotesBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final RecyclerView notesList;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * Receives the root twice, as rootView and as swipeRefresh; bind passes the same reference for
   * both.
   */
  private FragmentNotesBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull LinearLayout emptyView, @NonNull TextView errorText, @NonNull LinearLayout errorView,
      @NonNull RecyclerView notesList, @NonNull MaterialButton retryButton,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.errorText = errorText;
    this.errorView = errorView;
    this.notesList = notesList;
    this.retryButton = retryButton;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned tree is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params for the root; attaching is done by hand below, so
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotesBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to the error below.
    int id;
    missingId: {
      // Each id is stored before its lookup, so a break leaves the failed id behind; with
      // emptyView and retryButton both absent, only R.id.emptyView is named.
      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.errorView;
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.notesList;
      RecyclerView notesList = ViewBindings.findChildViewById(rootView, id);
      if (notesList == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // Taken from the root by cast, not by findChildViewById, which searches only beneath
      // rootView and so cannot return the root; no null check is needed because rootView is
      // non-null.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      // The root is cast a second time for the rootView field; both casts need the layout root to
      // be a SwipeRefreshLayout.
      return new FragmentNotesBinding((SwipeRefreshLayout) rootView, emptyView, errorText,
          errorView, notesList, retryButton, swipeRefresh);
    }
    // Reports only the first missing id, by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
