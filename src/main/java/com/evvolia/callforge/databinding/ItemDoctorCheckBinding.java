/*
 * Binds R.layout.item_doctor_check, whose root is a LinearLayout, to four child views: three
 * TextViews and a MaterialButton. inflate builds the tree and passes its root to bind, which looks
 * up each child by id in a fixed order, throws on the first one missing, and otherwise constructs
 * the instance.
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
import com.evvolia.callforge.R;

public final class ItemDoctorCheckBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView checkDetail;

  @NonNull
  public final MaterialButton checkFix;

  @NonNull
  public final TextView checkIcon;

  @NonNull
  public final TextView checkName;

  /**
   * Private, so bind is the only caller and every field it sets is non-null.
   */
  private ItemDoctorCheckBinding(@NonNull LinearLayout rootView, @NonNull TextView checkDetail,
      @NonNull MaterialButton checkFix, @NonNull TextView checkIcon, @NonNull TextView checkName) {
    this.rootView = rootView;
    this.checkDetail = checkDetail;
    this.checkFix = checkFix;
    this.checkIcon = checkIcon;
    this.checkName = checkName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDoctorCheckBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the tree detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDoctorCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the root its layout params; attaching is deferred, so attachToParent true with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_doctor_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDoctorCheckBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to the error below.
    int id;
    missingId: {
      // Storing id before each lookup lets the error name the view that failed; if checkDetail and
      // checkName were both absent, only R.id.checkDetail would be reported.
      id = R.id.checkDetail;
      TextView checkDetail = ViewBindings.findChildViewById(rootView, id);
      if (checkDetail == null) {
        break missingId;
      }

      id = R.id.checkFix;
      MaterialButton checkFix = ViewBindings.findChildViewById(rootView, id);
      if (checkFix == null) {
        break missingId;
      }

      id = R.id.checkIcon;
      TextView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.checkName;
      TextView checkName = ViewBindings.findChildViewById(rootView, id);
      if (checkName == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root, or it throws ClassCastException.
      return new ItemDoctorCheckBinding((LinearLayout) rootView, checkDetail, checkFix, checkIcon,
          checkName);
    }
    // Turns the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
