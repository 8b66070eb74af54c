/*
 * Wraps the view tree of R.layout.fragment_home in an object whose final fields point at
 * twenty-three child views, so callers reach them without doing their own lookups. Both inflate
 * overloads build the tree and hand its root to bind. bind finds each child by id, stops at the
 * first one that is absent, and otherwise passes all of them to the private constructor. The root
 * must be a NestedScrollView and each child must have its declared class, or a cast fails. An
 * instance holds only these references, fixed at construction.
 */
package com.evvolia.callforge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.evvolia.callforge.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which narrows the interface's View return type to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Declared as plain View, so the lookup accepts whatever view class the layout uses under this
   * id, and no class cast can fail for it.
   */
  @NonNull
  public final View connDot;

  @NonNull
  public final LinearLayout connPill;

  @NonNull
  public final TextView connText;

  @NonNull
  public final TextView greetingText;

  @NonNull
  public final MaterialCardView insightCard;

  @NonNull
  public final TextView insightText;

  @NonNull
  public final MaterialSwitch masterSwitch;

  @NonNull
  public final TextView pendingHeader;

  @NonNull
  public final RecyclerView pendingList;

  @NonNull
  public final TextView promisesCount;

  @NonNull
  public final TextView promisesEmpty;

  @NonNull
  public final RecyclerView promisesList;

  @NonNull
  public final TextView recentEmpty;

  @NonNull
  public final RecyclerView recentList;

  @NonNull
  public final TextView seeAll;

  @NonNull
  public final LinearLayout statusCard;

  @NonNull
  public final TextView statusSub;

  @NonNull
  public final TextView statusTitle;

  @NonNull
  public final MaterialCardView updateBanner;

  @NonNull
  public final MaterialButton updateBannerButton;

  @NonNull
  public final TextView updateBannerSub;

  @NonNull
  public final TextView updateBannerTitle;

  @NonNull
  public final TextView viewAllPromises;

  private FragmentHomeBinding(@NonNull NestedScrollView rootView, @NonNull View connDot,
      @NonNull LinearLayout connPill, @NonNull TextView connText, @NonNull TextView greetingText,
      @NonNull MaterialCardView insightCard, @NonNull TextView insightText,
      @NonNull MaterialSwitch masterSwitch, @NonNull TextView pendingHeader,
      @NonNull RecyclerView pendingList, @NonNull TextView promisesCount,
      @NonNull TextView promisesEmpty, @NonNull RecyclerView promisesList,
      @NonNull TextView recentEmpty, @NonNull RecyclerView recentList, @NonNull TextView seeAll,
      @NonNull LinearLayout statusCard, @NonNull TextView statusSub, @NonNull TextView statusTitle,
      @NonNull MaterialCardView updateBanner, @NonNull MaterialButton updateBannerButton,
      @NonNull TextView updateBannerSub, @NonNull TextView updateBannerTitle,
      @NonNull TextView viewAllPromises) {
    this.rootView = rootView;
    this.connDot = connDot;
    this.connPill = connPill;
    this.connText = connText;
    this.greetingText = greetingText;
    this.insightCard = insightCard;
    this.insightText = insightText;
    this.masterSwitch = masterSwitch;
    this.pendingHeader = pendingHeader;
    this.pendingList = pendingList;
    this.promisesCount = promisesCount;
    this.promisesEmpty = promisesEmpty;
    this.promisesList = promisesList;
    this.recentEmpty = recentEmpty;
    this.recentList = recentList;
    this.seeAll = seeAll;
    this.statusCard = statusCard;
    this.statusSub = statusSub;
    this.statusTitle = statusTitle;
    this.updateBanner = updateBanner;
    this.updateBannerButton = updateBannerButton;
    this.updateBannerSub = updateBannerSub;
    this.updateBannerTitle = updateBannerTitle;
    this.viewAllPromises = viewAllPromises;
  }

  /**
   * Returns the same view that inflate produced or that bind received.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate(inflater, null, false): the tree gets no parent and is returned
   * detached.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because addView is then called on it; with
   * a null parent and false the call still works, but the root's layout_* attributes get no parent
   * to produce layout params.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attaching is deferred, because LayoutInflater uses it to
    // build the root's layout params; passing false keeps the returned view the inflated root
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Attaching happens before bind, so if bind then throws for a missing view, the root is
    // already a child of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each required child in a fixed order and fails on the first one missing; it can be
   * called directly on a view inflated elsewhere from the same layout.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to the error below.
    int id;
    // The labeled block gives every failed lookup one shared exit; the block cannot end normally
    // because its last statement returns.
    missingId: {
      // id is assigned before each lookup so that after a break it still holds the id that failed;
      // if connDot and masterSwitch were both absent, only R.id.connDot would be reported.
      id = R.id.connDot;
      // findChildViewById searches beneath rootView, not rootView itself, and its generic result
      // is cast to the local's type, so a view of another class under this id throws
      // ClassCastException rather than returning null.
      View connDot = ViewBindings.findChildViewById(rootView, id);
      if (connDot == null) {
        break missingId;
      }

      id = R.id.connPill;
      LinearLayout connPill = ViewBindings.findChildViewById(rootView, id);
      if (connPill == null) {
        break missingId;
      }

      id = R.id.connText;
      TextView connText = ViewBindings.findChildViewById(rootView, id);
      if (connText == null) {
        break missingId;
      }

      id = R.id.greetingText;
      TextView greetingText = ViewBindings.findChildViewById(rootView, id);
      if (greetingText == null) {
        break missingId;
      }

      id = R.id.insightCard;
      MaterialCardView insightCard = ViewBindings.findChildViewById(rootView, id);
      if (insightCard == null) {
        break missingId;
      }

      id = R.id.insightText;
      TextView insightText = ViewBindings.findChildViewById(rootView, id);
      if (insightText == null) {
        break missingId;
      }

      id = R.id.masterSwitch;
      MaterialSwitch masterSwitch = ViewBindings.findChildViewById(rootView, id);
      if (masterSwitch == null) {
        break missingId;
      }

      id = R.id.pendingHeader;
      TextView pendingHeader = ViewBindings.findChildViewById(rootView, id);
      if (pendingHeader == null) {
        break missingId;
      }

      id = R.id.pendingList;
      RecyclerView pendingList = ViewBindings.findChildViewById(rootView, id);
      if (pendingList == null) {
        break missingId;
      }

      id = R.id.promisesCount;
      TextView promisesCount = ViewBindings.findChildViewById(rootView, id);
      if (promisesCount == null) {
        break missingId;
      }

      id = R.id.promisesEmpty;
      TextView promisesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (promisesEmpty == null) {
        break missingId;
      }

      id = R.id.promisesList;
      RecyclerView promisesList = ViewBindings.findChildViewById(rootView, id);
      if (promisesList == null) {
        break missingId;
      }

      id = R.id.recentEmpty;
      TextView recentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recentEmpty == null) {
        break missingId;
      }

      id = R.id.recentList;
      RecyclerView recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.seeAll;
      TextView seeAll = ViewBindings.findChildViewById(rootView, id);
      if (seeAll == null) {
        break missingId;
      }

      id = R.id.statusCard;
      LinearLayout statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = R.id.statusSub;
      TextView statusSub = ViewBindings.findChildViewById(rootView, id);
      if (statusSub == null) {
        break missingId;
      }

      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      id = R.id.updateBanner;
      MaterialCardView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      id = R.id.updateBannerButton;
      MaterialButton updateBannerButton = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerButton == null) {
        break missingId;
      }

      id = R.id.updateBannerSub;
      TextView updateBannerSub = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerSub == null) {
        break missingId;
      }

      id = R.id.updateBannerTitle;
      TextView updateBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerTitle == null) {
        break missingId;
      }

      id = R.id.viewAllPromises;
      TextView viewAllPromises = ViewBindings.findChildViewById(rootView, id);
      if (viewAllPromises == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups found a view; the cast requires the layout root
      // to be a NestedScrollView.
      return new FragmentHomeBinding((NestedScrollView) rootView, connDot, connPill, connText,
          greetingText, insightCard, insightText, masterSwitch, pendingHeader, pendingList,
          promisesCount, promisesEmpty, promisesList, recentEmpty, recentList, seeAll, statusCard,
          statusSub, statusTitle, updateBanner, updateBannerButton, updateBannerSub,
          updateBannerTitle, viewAllPromises);
    }
    // Turns the numeric id left by the break into its resource name, in the package:type/entry
    // form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // With insightText absent, for example, the message is "Missing required view with ID: "
    // followed by the resource name of R.id.insightText.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
