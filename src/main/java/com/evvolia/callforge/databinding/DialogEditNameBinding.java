/*
 * Wraps the dialog_edit_name layout, whose top element is a TextInputLayout, and exposes the one
 * TextInputEditText under it. inflate builds the layout and passes the root to bind. bind fails
 * with a NullPointerException naming nameInput if that field is absent.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvolia.callforge.R;

public final class DialogEditNameBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final TextInputEditText nameInput;

  private DialogEditNameBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText nameInput) {
    this.rootView = rootView;
    this.nameInput = nameInput;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_edit_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditNameBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.nameInput;
      // A null result means no view under the root has this ID, and the break sends control to the
      // error path below.
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      // Casting the root to TextInputLayout ties this binding to a layout whose top element is of
      // that type; any other type throws ClassCastException here.
      return new DialogEditNameBinding((TextInputLayout) rootView, nameInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
