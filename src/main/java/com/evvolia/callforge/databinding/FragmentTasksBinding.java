/*
 * Binds R.layout.fragment_tasks, whose root is a FrameLayout, to seven child views looked up by
 * id. Both inflate overloads end in bind, which checks the children in a fixed order, stops at the
 * first one missing, and otherwise builds the instance. Here swipeRefresh is a separate child
 * found by its own lookup, not the root.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.evvolia.callforge.R;

public final class FragmentTasksBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton addFab;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final MaterialButton retryButton;

  /**
   * A separate view from the FrameLayout root, so getRoot() and swipeRefresh return different
   * objects.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final RecyclerView tasksList;

  private FragmentTasksBinding(@NonNull FrameLayout rootView,
      @NonNull ExtendedFloatingActionButton addFab, @NonNull LinearLayout emptyView,
      @NonNull TextView errorText, @NonNull LinearLayout errorView,
      @NonNull MaterialButton retryButton, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull RecyclerView tasksList) {
    this.rootView = rootView;
    this.addFab = addFab;
    this.emptyView = emptyView;
    this.errorText = errorText;
    this.errorView = errorView;
    this.retryButton = retryButton;
    this.swipeRefresh = swipeRefresh;
    this.tasksList = tasksList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTasksBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build the root's layout params; attaching waits until the next step,
    // so a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_tasks, parent, false);
    // The root is added to parent before bind runs, so it stays attached even if bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTasksBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to the error below.
    int id;
    missingId: {
      // Each id is stored before its lookup so a break leaves the failing one; if addFab and
      // tasksList were both absent, only R.id.addFab would be reported.
      id = R.id.addFab;
      ExtendedFloatingActionButton addFab = ViewBindings.findChildViewById(rootView, id);
      if (addFab == null) {
        break missingId;
      }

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

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      // Unlike the notes layout, this view is searched for beneath the root, so it must be a
      // descendant carrying this id.
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tasksList;
      RecyclerView tasksList = ViewBindings.findChildViewById(rootView, id);
      if (tasksList == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast requires a FrameLayout root.
      return new FragmentTasksBinding((FrameLayout) rootView, addFab, emptyView, errorText,
          errorView, retryButton, swipeRefresh, tasksList);
    }
    // Names the first missing id through its resource name before throwing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
