/*
 * Ties the views of the activity_onboarding layout to typed final fields, so callers reach each
 * view without their own id lookups. The inflate methods build the view tree and pass its root to
 * bind. bind looks up thirty-four child ids in a fixed order. The first id it cannot find ends the
 * lookup with a NullPointerException that names that resource, and only when every id resolves
 * does it build the object. The root must be a FrameLayout, because bind casts it, and every field
 * is assigned once in the constructor and never changes.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvolia.callforge.R;

/**
 * Holds the root plus one field per required child view, all set together, so an instance never
 * exists with some views bound and others absent.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * The layout's outermost view, handed back by getRoot; unlike the child fields it is private, so
   * callers reach it only through that method.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field from here on holds the view that bind found for the id of the same name, and
   * is non-null for as long as the object exists.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final MaterialButton btnContinueGoogle;

  /**
   * Typed as a TextView rather than a MaterialButton, so any view carrying this id only has to be
   * a TextView or a subclass; a view of an unrelated class fails with ClassCastException inside
   * bind.
   */
  @NonNull
  public final TextView btnForgotPassword;

  @NonNull
  public final MaterialButton btnGrantPermissions;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final TextView btnSendOtp;

  @NonNull
  public final TextView btnSwitchMode;

  @NonNull
  public final TextInputLayout codeLayout;

  @NonNull
  public final TextInputLayout googleCodeLayout;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final TextInputEditText inputEmail;

  @NonNull
  public final TextInputEditText inputEnrollCode;

  @NonNull
  public final TextInputEditText inputGoogleEnrollCode;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputOtp;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final MaterialCardView loginCard;

  @NonNull
  public final LinearLayout loginLinksRow;

  @NonNull
  public final TextView loginStatus;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputLayout otpLayout;

  @NonNull
  public final TextInputLayout passwordLayout;

  /**
   * These six ImageViews are only stored; nothing here sets their image or visibility, so whatever
   * they show depends on the code that holds the binding.
   */
  @NonNull
  public final ImageView permAllFilesCheck;

  @NonNull
  public final ImageView permCallLogCheck;

  @NonNull
  public final ImageView permMicCheck;

  @NonNull
  public final ImageView permNotificationsCheck;

  @NonNull
  public final ImageView permOverlayCheck;

  @NonNull
  public final ImageView permPhoneStateCheck;

  @NonNull
  public final TextView registerStatus;

  /**
   * The two LinearLayouts are kept as plain containers; switching which one is visible happens
   * outside this class.
   */
  @NonNull
  public final LinearLayout stepLogin;

  @NonNull
  public final LinearLayout stepPermissions;

  /**
   * Looked up last in bind, so a layout missing only this id still runs every earlier lookup
   * before failing.
   */
  @NonNull
  public final MaterialSwitch switchConsent;

  /**
   * Private, so bind is the only way to create an instance, and only after every lookup succeeded;
   * many parameters share a type, so swapping two of them here or in the call inside bind would
   * still compile but bind the wrong views.
   */
  private ActivityOnboardingBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnContinue, @NonNull MaterialButton btnContinueGoogle,
      @NonNull TextView btnForgotPassword, @NonNull MaterialButton btnGrantPermissions,
      @NonNull MaterialButton btnRegister, @NonNull TextView btnSendOtp,
      @NonNull TextView btnSwitchMode, @NonNull TextInputLayout codeLayout,
      @NonNull TextInputLayout googleCodeLayout, @NonNull TextView headerSubtitle,
      @NonNull TextView headerTitle, @NonNull TextInputEditText inputEmail,
      @NonNull TextInputEditText inputEnrollCode, @NonNull TextInputEditText inputGoogleEnrollCode,
      @NonNull TextInputEditText inputName, @NonNull TextInputEditText inputOtp,
      @NonNull TextInputEditText inputPassword, @NonNull MaterialCardView loginCard,
      @NonNull LinearLayout loginLinksRow, @NonNull TextView loginStatus,
      @NonNull TextInputLayout nameLayout, @NonNull TextInputLayout otpLayout,
      @NonNull TextInputLayout passwordLayout, @NonNull ImageView permAllFilesCheck,
      @NonNull ImageView permCallLogCheck, @NonNull ImageView permMicCheck,
      @NonNull ImageView permNotificationsCheck, @NonNull ImageView permOverlayCheck,
      @NonNull ImageView permPhoneStateCheck, @NonNull TextView registerStatus,
      @NonNull LinearLayout stepLogin, @NonNull LinearLayout stepPermissions,
      @NonNull MaterialSwitch switchConsent) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnContinue = btnContinue;
    this.btnContinueGoogle = btnContinueGoogle;
    this.btnForgotPassword = btnForgotPassword;
    this.btnGrantPermissions = btnGrantPermissions;
    this.btnRegister = btnRegister;
    this.btnSendOtp = btnSendOtp;
    this.btnSwitchMode = btnSwitchMode;
    this.codeLayout = codeLayout;
    this.googleCodeLayout = googleCodeLayout;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.inputEmail = inputEmail;
    this.inputEnrollCode = inputEnrollCode;
    this.inputGoogleEnrollCode = inputGoogleEnrollCode;
    this.inputName = inputName;
    this.inputOtp = inputOtp;
    this.inputPassword = inputPassword;
    this.loginCard = loginCard;
    this.loginLinksRow = loginLinksRow;
    this.loginStatus = loginStatus;
    this.nameLayout = nameLayout;
    this.otpLayout = otpLayout;
    this.passwordLayout = passwordLayout;
    this.permAllFilesCheck = permAllFilesCheck;
    this.permCallLogCheck = permCallLogCheck;
    this.permMicCheck = permMicCheck;
    this.permNotificationsCheck = permNotificationsCheck;
    this.permOverlayCheck = permOverlayCheck;
    this.permPhoneStateCheck = permPhoneStateCheck;
    this.registerStatus = registerStatus;
    this.stepLogin = stepLogin;
    this.stepPermissions = stepPermissions;
    this.switchConsent = switchConsent;
  }

  /**
   * Returns the FrameLayout itself rather than a plain View, so callers can use FrameLayout
   * methods or pass it to setContentView without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is neither attached anywhere nor given layout params
   * derived from a parent.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since the root is added to it directly.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, because LayoutInflater returns the parent instead of the layout
    // root when it attaches, and bind needs the root; a non-null parent still lets the inflater
    // give the root matching layout params.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      // Adds the root with the layout params it received during inflation, which gives the same
      // result as attaching inside inflate while keeping the root in hand.
      parent.addView(root);
    }
    // Any missing view surfaces from here as the NullPointerException thrown by bind, after the
    // root may already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed.
    int id;
    // Every break below jumps past the return to the code after this block, so the method either
    // returns a complete binding or throws; it never returns null.
    missingId: {
      id = R.id.btnBack;
      // Searches the views under rootView and yields null when none has this id; assigning the
      // result to a typed local casts it, so a view with the right id but the wrong class throws
      // ClassCastException here.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // The lookups run in a fixed order and stop at the first miss; for example, if both
      // btnContinue and inputOtp are absent, only btnContinue is named in the exception.
      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btnContinueGoogle;
      MaterialButton btnContinueGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueGoogle == null) {
        break missingId;
      }

      id = R.id.btnForgotPassword;
      TextView btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btnGrantPermissions;
      MaterialButton btnGrantPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantPermissions == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnSendOtp;
      TextView btnSendOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnSendOtp == null) {
        break missingId;
      }

      id = R.id.btnSwitchMode;
      TextView btnSwitchMode = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchMode == null) {
        break missingId;
      }

      id = R.id.codeLayout;
      TextInputLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.googleCodeLayout;
      TextInputLayout googleCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleCodeLayout == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.inputEmail;
      TextInputEditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.inputEnrollCode;
      TextInputEditText inputEnrollCode = ViewBindings.findChildViewById(rootView, id);
      if (inputEnrollCode == null) {
        break missingId;
      }

      id = R.id.inputGoogleEnrollCode;
      TextInputEditText inputGoogleEnrollCode = ViewBindings.findChildViewById(rootView, id);
      if (inputGoogleEnrollCode == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.inputOtp;
      TextInputEditText inputOtp = ViewBindings.findChildViewById(rootView, id);
      if (inputOtp == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.loginCard;
      MaterialCardView loginCard = ViewBindings.findChildViewById(rootView, id);
      if (loginCard == null) {
        break missingId;
      }

      id = R.id.loginLinksRow;
      LinearLayout loginLinksRow = ViewBindings.findChildViewById(rootView, id);
      if (loginLinksRow == null) {
        break missingId;
      }

      id = R.id.loginStatus;
      TextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      id = R.id.nameLayout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.otpLayout;
      TextInputLayout otpLayout = ViewBindings.findChildViewById(rootView, id);
      if (otpLayout == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.permAllFilesCheck;
      ImageView permAllFilesCheck = ViewBindings.findChildViewById(rootView, id);
      if (permAllFilesCheck == null) {
        break missingId;
      }

      id = R.id.permCallLogCheck;
      ImageView permCallLogCheck = ViewBindings.findChildViewById(rootView, id);
      if (permCallLogCheck == null) {
        break missingId;
      }

      id = R.id.permMicCheck;
      ImageView permMicCheck = ViewBindings.findChildViewById(rootView, id);
      if (permMicCheck == null) {
        break missingId;
      }

      id = R.id.permNotificationsCheck;
      ImageView permNotificationsCheck = ViewBindings.findChildViewById(rootView, id);
      if (permNotificationsCheck == null) {
        break missingId;
      }

      id = R.id.permOverlayCheck;
      ImageView permOverlayCheck = ViewBindings.findChildViewById(rootView, id);
      if (permOverlayCheck == null) {
        break missingId;
      }

      id = R.id.permPhoneStateCheck;
      ImageView permPhoneStateCheck = ViewBindings.findChildViewById(rootView, id);
      if (permPhoneStateCheck == null) {
        break missingId;
      }

      id = R.id.registerStatus;
      TextView registerStatus = ViewBindings.findChildViewById(rootView, id);
      if (registerStatus == null) {
        break missingId;
      }

      id = R.id.stepLogin;
      LinearLayout stepLogin = ViewBindings.findChildViewById(rootView, id);
      if (stepLogin == null) {
        break missingId;
      }

      id = R.id.stepPermissions;
      LinearLayout stepPermissions = ViewBindings.findChildViewById(rootView, id);
      if (stepPermissions == null) {
        break missingId;
      }

      id = R.id.switchConsent;
      MaterialSwitch switchConsent = ViewBindings.findChildViewById(rootView, id);
      if (switchConsent == null) {
        break missingId;
      }

      // Reached only when all thirty-four lookups returned a view; the cast requires the root
      // itself to be a FrameLayout, otherwise a ClassCastException is raised even though every
      // child was found.
      return new ActivityOnboardingBinding((FrameLayout) rootView, btnBack, btnContinue,
          btnContinueGoogle, btnForgotPassword, btnGrantPermissions, btnRegister, btnSendOtp,
          btnSwitchMode, codeLayout, googleCodeLayout, headerSubtitle, headerTitle, inputEmail,
          inputEnrollCode, inputGoogleEnrollCode, inputName, inputOtp, inputPassword, loginCard,
          loginLinksRow, loginStatus, nameLayout, otpLayout, passwordLayout, permAllFilesCheck,
          permCallLogCheck, permMicCheck, permNotificationsCheck, permOverlayCheck,
          permPhoneStateCheck, registerStatus, stepLogin, stepPermissions, switchConsent);
    }
    // Turns the numeric id back into its full resource name, for example
    // "com.evvolia.callforge:id/btnBack". The message then names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the missing view as an exception rather than leaving a field null, so every field
    // marked NonNull holds true on any instance that exists.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
