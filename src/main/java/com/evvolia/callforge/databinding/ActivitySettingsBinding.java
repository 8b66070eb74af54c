/*
 * Wraps the settings screen's inflated layout and holds a typed reference to each of its 39 child
 * views, so callers can reach them without their own lookups. Both inflate overloads build the
 * view tree from R.layout.activity_settings and pass the root to bind. bind looks up every
 * required view by id in a fixed order and only then calls the private constructor, so a returned
 * object always has every field set. If any lookup fails, bind stops at that view and throws a
 * NullPointerException whose message names the missing id's resource name.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.evvolia.callforge.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The layout's root view, set once in the constructor; callers reach it through getRoot. bind
   * casts the root to LinearLayout, so a layout whose top element is another type fails there with
   * a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView advancedContainer;

  @NonNull
  public final MaterialButton advancedToggle;

  @NonNull
  public final MaterialSwitch alwaysOnSwitch;

  @NonNull
  public final TextView appSectionHeader;

  @NonNull
  public final MaterialSwitch autoSpeakerSwitch;

  @NonNull
  public final ImageView avatarBadge;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final TextInputEditText baseUrlInput;

  @NonNull
  public final MaterialButton businessContactsButton;

  @NonNull
  public final MaterialButton changePasswordButton;

  @NonNull
  public final TextInputEditText consentTimeoutInput;

  @NonNull
  public final TextInputEditText deviceIdInput;

  @NonNull
  public final TextInputEditText deviceTokenInput;

  @NonNull
  public final MaterialButton doctorButton;

  @NonNull
  public final MaterialButton editNameButton;

  @NonNull
  public final MaterialButton googleButton;

  @NonNull
  public final TextView googleStatus;

  @NonNull
  public final MaterialSwitch inAppRecorderSwitch;

  @NonNull
  public final TextInputEditText minCallSecondsInput;

  @NonNull
  public final TextView profileAvatar;

  @NonNull
  public final ShapeableImageView profileAvatarImage;

  @NonNull
  public final MaterialCardView profileCard;

  @NonNull
  public final TextView profileEmail;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final Spinner scopeSpinner;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final MaterialButton signOutButton;

  @NonNull
  public final TextInputEditText slackUserInput;

  @NonNull
  public final MaterialSwitch strategyASwitch;

  @NonNull
  public final TextInputEditText teamWhatsappInput;

  @NonNull
  public final MaterialButton themeDark;

  @NonNull
  public final MaterialButton themeLight;

  @NonNull
  public final MaterialButton themeSystem;

  @NonNull
  public final MaterialButtonToggleGroup themeToggle;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton updateButton;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final TextInputEditText watchedDirsInput;

  /**
   * Private, so bind is the only way to create an instance; it runs only after all 39 lookups have
   * returned non-null views.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView advancedContainer, @NonNull MaterialButton advancedToggle,
      @NonNull MaterialSwitch alwaysOnSwitch, @NonNull TextView appSectionHeader,
      @NonNull MaterialSwitch autoSpeakerSwitch, @NonNull ImageView avatarBadge,
      @NonNull FrameLayout avatarContainer, @NonNull TextInputEditText baseUrlInput,
      @NonNull MaterialButton businessContactsButton, @NonNull MaterialButton changePasswordButton,
      @NonNull TextInputEditText consentTimeoutInput, @NonNull TextInputEditText deviceIdInput,
      @NonNull TextInputEditText deviceTokenInput, @NonNull MaterialButton doctorButton,
      @NonNull MaterialButton editNameButton, @NonNull MaterialButton googleButton,
      @NonNull TextView googleStatus, @NonNull MaterialSwitch inAppRecorderSwitch,
      @NonNull TextInputEditText minCallSecondsInput, @NonNull TextView profileAvatar,
      @NonNull ShapeableImageView profileAvatarImage, @NonNull MaterialCardView profileCard,
      @NonNull TextView profileEmail, @NonNull TextView profileName,
      @NonNull MaterialButton saveButton, @NonNull Spinner scopeSpinner,
      @NonNull ScrollView settingsScroll, @NonNull MaterialButton signOutButton,
      @NonNull TextInputEditText slackUserInput, @NonNull MaterialSwitch strategyASwitch,
      @NonNull TextInputEditText teamWhatsappInput, @NonNull MaterialButton themeDark,
      @NonNull MaterialButton themeLight, @NonNull MaterialButton themeSystem,
      @NonNull MaterialButtonToggleGroup themeToggle, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialButton updateButton, @NonNull TextView updateStatus,
      @NonNull TextInputEditText watchedDirsInput) {
    // The constructor only stores references and does no lookup or check of its own; an argument's
    // position must match its parameter, because several neighbouring parameters share a type.
    this.rootView = rootView;
    this.advancedContainer = advancedContainer;
    this.advancedToggle = advancedToggle;
    this.alwaysOnSwitch = alwaysOnSwitch;
    this.appSectionHeader = appSectionHeader;
    this.autoSpeakerSwitch = autoSpeakerSwitch;
    this.avatarBadge = avatarBadge;
    this.avatarContainer = avatarContainer;
    this.baseUrlInput = baseUrlInput;
    this.businessContactsButton = businessContactsButton;
    this.changePasswordButton = changePasswordButton;
    this.consentTimeoutInput = consentTimeoutInput;
    this.deviceIdInput = deviceIdInput;
    this.deviceTokenInput = deviceTokenInput;
    this.doctorButton = doctorButton;
    this.editNameButton = editNameButton;
    this.googleButton = googleButton;
    this.googleStatus = googleStatus;
    this.inAppRecorderSwitch = inAppRecorderSwitch;
    this.minCallSecondsInput = minCallSecondsInput;
    this.profileAvatar = profileAvatar;
    this.profileAvatarImage = profileAvatarImage;
    this.profileCard = profileCard;
    this.profileEmail = profileEmail;
    this.profileName = profileName;
    this.saveButton = saveButton;
    this.scopeSpinner = scopeSpinner;
    this.settingsScroll = settingsScroll;
    this.signOutButton = signOutButton;
    this.slackUserInput = slackUserInput;
    this.strategyASwitch = strategyASwitch;
    this.teamWhatsappInput = teamWhatsappInput;
    this.themeDark = themeDark;
    this.themeLight = themeLight;
    this.themeSystem = themeSystem;
    this.themeToggle = themeToggle;
    this.toolbar = toolbar;
    this.updateButton = updateButton;
    this.updateStatus = updateStatus;
    this.watchedDirsInput = watchedDirsInput;
  }

  /**
   * Satisfies the ViewBinding contract, narrowed to LinearLayout, so callers can pass this
   * straight to setContentView or add it to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for a screen that owns the whole layout, such as an activity. With no
   * parent, the inflater has no container to derive layout params from, so the root keeps only the
   * attributes it declares itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced with no
   * check. With attachToParent false, parent may be null; a non-null parent still supplies layout
   * params during inflation but is left unchanged.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses attachToParent false. With true, LayoutInflater would return the
    // parent instead of the layout's own root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // The root joins the parent only after inflation, and before bind runs. A missing child view
    // therefore throws after the root is already attached to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflate path ends in bind, so inflated and already-existing view trees pass through
    // the same checks and fail the same way.
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a LinearLayout and holds all required ids among its
   * descendants, so it works for a layout inflated elsewhere, e.g. one pulled in with an include
   * tag. The root itself is not searched: findChildViewById looks only inside the root's children,
   * so the root's own id never matches.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so it still holds the id of the failed lookup after the
    // break; the error path below reads it.
    int id;
    // Each lookup sets id, then searches for it, and breaks out of this block on the first null.
    // The views are checked in alphabetical field order, and only the first missing one is
    // reported. If both profileCard and toolbar are absent, the error names profileCard, because
    // it is checked earlier.
    missingId: {
      id = R.id.advancedContainer;
      // findChildViewById returns the view as the type requested by the assignment. A view that
      // has the right id but a different class, say a plain Button where MaterialCardView is
      // expected, throws ClassCastException at this line rather than a missing-view error.
      MaterialCardView advancedContainer = ViewBindings.findChildViewById(rootView, id);
      if (advancedContainer == null) {
        break missingId;
      }

      id = R.id.advancedToggle;
      MaterialButton advancedToggle = ViewBindings.findChildViewById(rootView, id);
      if (advancedToggle == null) {
        break missingId;
      }

      id = R.id.alwaysOnSwitch;
      MaterialSwitch alwaysOnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (alwaysOnSwitch == null) {
        break missingId;
      }

      id = R.id.appSectionHeader;
      TextView appSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (appSectionHeader == null) {
        break missingId;
      }

      id = R.id.autoSpeakerSwitch;
      MaterialSwitch autoSpeakerSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoSpeakerSwitch == null) {
        break missingId;
      }

      id = R.id.avatarBadge;
      ImageView avatarBadge = ViewBindings.findChildViewById(rootView, id);
      if (avatarBadge == null) {
        break missingId;
      }

      id = R.id.avatarContainer;
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.baseUrlInput;
      TextInputEditText baseUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (baseUrlInput == null) {
        break missingId;
      }

      id = R.id.businessContactsButton;
      MaterialButton businessContactsButton = ViewBindings.findChildViewById(rootView, id);
      if (businessContactsButton == null) {
        break missingId;
      }

      id = R.id.changePasswordButton;
      MaterialButton changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.consentTimeoutInput;
      TextInputEditText consentTimeoutInput = ViewBindings.findChildViewById(rootView, id);
      if (consentTimeoutInput == null) {
        break missingId;
      }

      id = R.id.deviceIdInput;
      TextInputEditText deviceIdInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdInput == null) {
        break missingId;
      }

      id = R.id.deviceTokenInput;
      TextInputEditText deviceTokenInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceTokenInput == null) {
        break missingId;
      }

      id = R.id.doctorButton;
      MaterialButton doctorButton = ViewBindings.findChildViewById(rootView, id);
      if (doctorButton == null) {
        break missingId;
      }

      id = R.id.editNameButton;
      MaterialButton editNameButton = ViewBindings.findChildViewById(rootView, id);
      if (editNameButton == null) {
        break missingId;
      }

      id = R.id.googleButton;
      MaterialButton googleButton = ViewBindings.findChildViewById(rootView, id);
      if (googleButton == null) {
        break missingId;
      }

      id = R.id.googleStatus;
      TextView googleStatus = ViewBindings.findChildViewById(rootView, id);
      if (googleStatus == null) {
        break missingId;
      }

      id = R.id.inAppRecorderSwitch;
      MaterialSwitch inAppRecorderSwitch = ViewBindings.findChildViewById(rootView, id);
      if (inAppRecorderSwitch == null) {
        break missingId;
      }

      id = R.id.minCallSecondsInput;
      TextInputEditText minCallSecondsInput = ViewBindings.findChildViewById(rootView, id);
      if (minCallSecondsInput == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      TextView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileAvatarImage;
      ShapeableImageView profileAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarImage == null) {
        break missingId;
      }

      id = R.id.profileCard;
      MaterialCardView profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profileEmail;
      TextView profileEmail = ViewBindings.findChildViewById(rootView, id);
      if (profileEmail == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.scopeSpinner;
      Spinner scopeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (scopeSpinner == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.signOutButton;
      MaterialButton signOutButton = ViewBindings.findChildViewById(rootView, id);
      if (signOutButton == null) {
        break missingId;
      }

      id = R.id.slackUserInput;
      TextInputEditText slackUserInput = ViewBindings.findChildViewById(rootView, id);
      if (slackUserInput == null) {
        break missingId;
      }

      id = R.id.strategyASwitch;
      MaterialSwitch strategyASwitch = ViewBindings.findChildViewById(rootView, id);
      if (strategyASwitch == null) {
        break missingId;
      }

      id = R.id.teamWhatsappInput;
      TextInputEditText teamWhatsappInput = ViewBindings.findChildViewById(rootView, id);
      if (teamWhatsappInput == null) {
        break missingId;
      }

      id = R.id.themeDark;
      MaterialButton themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.themeLight;
      MaterialButton themeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeLight == null) {
        break missingId;
      }

      id = R.id.themeSystem;
      MaterialButton themeSystem = ViewBindings.findChildViewById(rootView, id);
      if (themeSystem == null) {
        break missingId;
      }

      // themeToggle is a separate lookup from themeDark, themeLight and themeSystem, so each of
      // the four ids must resolve on its own for bind to succeed.
      id = R.id.themeToggle;
      MaterialButtonToggleGroup themeToggle = ViewBindings.findChildViewById(rootView, id);
      if (themeToggle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.updateButton;
      MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.watchedDirsInput;
      TextInputEditText watchedDirsInput = ViewBindings.findChildViewById(rootView, id);
      if (watchedDirsInput == null) {
        break missingId;
      }

      // Reached only when all 39 lookups succeeded. The root cast happens here, after the lookups,
      // so a wrongly typed root still reports a missing child first if one is absent.
      return new ActivitySettingsBinding((LinearLayout) rootView, advancedContainer, advancedToggle,
          alwaysOnSwitch, appSectionHeader, autoSpeakerSwitch, avatarBadge, avatarContainer,
          baseUrlInput, businessContactsButton, changePasswordButton, consentTimeoutInput,
          deviceIdInput, deviceTokenInput, doctorButton, editNameButton, googleButton, googleStatus,
          inAppRecorderSwitch, minCallSecondsInput, profileAvatar, profileAvatarImage, profileCard,
          profileEmail, profileName, saveButton, scopeSpinner, settingsScroll, signOutButton,
          slackUserInput, strategyASwitch, teamWhatsappInput, themeDark, themeLight, themeSystem,
          themeToggle, toolbar, updateButton, updateStatus, watchedDirsInput);
    }
    // Reached only through a break, with id holding the lookup that returned null. getResourceName
    // turns it into a readable name of the form package:id/entry, so a missing toolbar reports its
    // entry name toolbar instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException, not a checked exception, so callers need no try block. A layout
    // missing any required view fails at bind time, not later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
