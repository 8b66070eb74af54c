package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evvolia.callforge.R;

/**
 * Binding for activity_doctor: the toolbar, the progress bar shown while the checks run, the
 * container the check rows are added to, the summary line and the run-again button.
 */
public final class ActivityDoctorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout checksContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton runAgainButton;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityDoctorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout checksContainer, @NonNull ProgressBar progress,
      @NonNull MaterialButton runAgainButton, @NonNull TextView summaryText,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.checksContainer = checksContainer;
    this.progress = progress;
    this.runAgainButton = runAgainButton;
    this.summaryText = summaryText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDoctorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDoctorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_doctor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDoctorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.checksContainer;
      LinearLayout checksContainer = ViewBindings.findChildViewById(rootView, id);
      if (checksContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.runAgainButton;
      MaterialButton runAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (runAgainButton == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDoctorBinding((LinearLayout) rootView, checksContainer, progress,
          runAgainButton, summaryText, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
