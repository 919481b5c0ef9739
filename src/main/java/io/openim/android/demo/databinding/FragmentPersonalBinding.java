/*
 * Collects the views of the fragment_personal layout, whose root is a ScrollView, into one object
 * of final fields. Callers get this object from the inflate overloads, which inflate the layout
 * and then call bind, or from bind directly on an existing tree. FragmentPersonalPageBinding uses
 * the direct route to bind this layout as nested content. bind checks the required views in the
 * order its code lists them and throws a NullPointerException naming the first absent one, so a
 * successful result has every field set.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.AvatarImage;

public final class FragmentPersonalBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. Its type is ScrollView because bind casts the
   * received view to that class, which fails with ClassCastException for any other root.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout aboutLy;

  @NonNull
  public final LinearLayout accountSecurity;

  @NonNull
  public final LinearLayout accountSetting;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final LinearLayout callHistoryLy;

  /**
   * Typed as plain View, so bind accepts a view of any class at this id, and callers can use only
   * View methods on it without a cast.
   */
  @NonNull
  public final View customerServiceDivider;

  @NonNull
  public final LinearLayout customerServiceTools;

  @NonNull
  public final LinearLayout deviceManagement;

  @NonNull
  public final LinearLayout displaySetting;

  @NonNull
  public final LinearLayout favoritesLy;

  @NonNull
  public final LinearLayout feedbackLy;

  @NonNull
  public final LinearLayout languageSetting;

  @NonNull
  public final TextView languageValue;

  @NonNull
  public final LinearLayout messageNotification;

  @NonNull
  public final LinearLayout myReportsLy;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView profileBadge;

  @NonNull
  public final LinearLayout profileCard;

  @NonNull
  public final ImageView qrAction;

  @NonNull
  public final ImageView scanAction;

  /**
   * Declared as AppCompatTextView rather than TextView. The view at this id must therefore be that
   * class or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatTextView userIdLy;

  /**
   * Private, so bind is the only caller, and it passes only lookups it has confirmed are non-null.
   */
  private FragmentPersonalBinding(@NonNull ScrollView rootView, @NonNull LinearLayout aboutLy,
      @NonNull LinearLayout accountSecurity, @NonNull LinearLayout accountSetting,
      @NonNull AvatarImage avatar, @NonNull LinearLayout callHistoryLy,
      @NonNull View customerServiceDivider, @NonNull LinearLayout customerServiceTools,
      @NonNull LinearLayout deviceManagement, @NonNull LinearLayout displaySetting,
      @NonNull LinearLayout favoritesLy, @NonNull LinearLayout feedbackLy,
      @NonNull LinearLayout languageSetting, @NonNull TextView languageValue,
      @NonNull LinearLayout messageNotification, @NonNull LinearLayout myReportsLy,
      @NonNull TextView name, @NonNull TextView profileBadge, @NonNull LinearLayout profileCard,
      @NonNull ImageView qrAction, @NonNull ImageView scanAction,
      @NonNull AppCompatTextView userIdLy) {
    this.rootView = rootView;
    this.aboutLy = aboutLy;
    this.accountSecurity = accountSecurity;
    this.accountSetting = accountSetting;
    this.avatar = avatar;
    this.callHistoryLy = callHistoryLy;
    this.customerServiceDivider = customerServiceDivider;
    this.customerServiceTools = customerServiceTools;
    this.deviceManagement = deviceManagement;
    this.displaySetting = displaySetting;
    this.favoritesLy = favoritesLy;
    this.feedbackLy = feedbackLy;
    this.languageSetting = languageSetting;
    this.languageValue = languageValue;
    this.messageNotification = messageNotification;
    this.myReportsLy = myReportsLy;
    this.name = name;
    this.profileBadge = profileBadge;
    this.profileCard = profileCard;
    this.qrAction = qrAction;
    this.scanAction = scanAction;
    this.userIdLy = userIdLy;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so layout_ attributes on the root ScrollView
   * are not resolved into layout parameters.
   */
  @NonNull
  public static FragmentPersonalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent; with a null parent, the addView call below
   * throws NullPointerException.
   */
  @NonNull
  public static FragmentPersonalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument makes inflate return the ScrollView itself. With true it would return the
    // parent, and bind would then search the wrong tree and cast the parent.
    View root = inflater.inflate(R.layout.fragment_personal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree that matches the layout, whether inflated here or nested inside a
   * larger layout. ViewBindings.findChildViewById searches beneath rootView, not rootView itself.
   */
  @NonNull
  public static FragmentPersonalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The block ends in a return, so the code after it runs only after a break.
    missingId: {
      id = R.id.aboutLy;
      LinearLayout aboutLy = ViewBindings.findChildViewById(rootView, id);
      if (aboutLy == null) {
        break missingId;
      }

      id = R.id.accountSecurity;
      LinearLayout accountSecurity = ViewBindings.findChildViewById(rootView, id);
      if (accountSecurity == null) {
        break missingId;
      }

      id = R.id.accountSetting;
      LinearLayout accountSetting = ViewBindings.findChildViewById(rootView, id);
      if (accountSetting == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.callHistoryLy;
      LinearLayout callHistoryLy = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryLy == null) {
        break missingId;
      }

      // Checks run in declaration order. If both customerServiceDivider and name are missing, the
      // exception names customerServiceDivider because it is looked up first.
      id = R.id.customerServiceDivider;
      View customerServiceDivider = ViewBindings.findChildViewById(rootView, id);
      if (customerServiceDivider == null) {
        break missingId;
      }

      id = R.id.customerServiceTools;
      LinearLayout customerServiceTools = ViewBindings.findChildViewById(rootView, id);
      if (customerServiceTools == null) {
        break missingId;
      }

      id = R.id.deviceManagement;
      LinearLayout deviceManagement = ViewBindings.findChildViewById(rootView, id);
      if (deviceManagement == null) {
        break missingId;
      }

      id = R.id.displaySetting;
      LinearLayout displaySetting = ViewBindings.findChildViewById(rootView, id);
      if (displaySetting == null) {
        break missingId;
      }

      id = R.id.favoritesLy;
      LinearLayout favoritesLy = ViewBindings.findChildViewById(rootView, id);
      if (favoritesLy == null) {
        break missingId;
      }

      id = R.id.feedbackLy;
      LinearLayout feedbackLy = ViewBindings.findChildViewById(rootView, id);
      if (feedbackLy == null) {
        break missingId;
      }

      id = R.id.languageSetting;
      LinearLayout languageSetting = ViewBindings.findChildViewById(rootView, id);
      if (languageSetting == null) {
        break missingId;
      }

      id = R.id.languageValue;
      TextView languageValue = ViewBindings.findChildViewById(rootView, id);
      if (languageValue == null) {
        break missingId;
      }

      id = R.id.messageNotification;
      LinearLayout messageNotification = ViewBindings.findChildViewById(rootView, id);
      if (messageNotification == null) {
        break missingId;
      }

      id = R.id.myReportsLy;
      LinearLayout myReportsLy = ViewBindings.findChildViewById(rootView, id);
      if (myReportsLy == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.profileBadge;
      TextView profileBadge = ViewBindings.findChildViewById(rootView, id);
      if (profileBadge == null) {
        break missingId;
      }

      id = R.id.profileCard;
      LinearLayout profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.qrAction;
      ImageView qrAction = ViewBindings.findChildViewById(rootView, id);
      if (qrAction == null) {
        break missingId;
      }

      id = R.id.scanAction;
      ImageView scanAction = ViewBindings.findChildViewById(rootView, id);
      if (scanAction == null) {
        break missingId;
      }

      // Last of the twenty-one lookups; once it passes, every required view has been found.
      id = R.id.userIdLy;
      AppCompatTextView userIdLy = ViewBindings.findChildViewById(rootView, id);
      if (userIdLy == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after all lookups. A root of the wrong class
      // therefore surfaces as ClassCastException only when every child view was present.
      return new FragmentPersonalBinding((ScrollView) rootView, aboutLy, accountSecurity,
          accountSetting, avatar, callHistoryLy, customerServiceDivider, customerServiceTools,
          deviceManagement, displaySetting, favoritesLy, feedbackLy, languageSetting, languageValue,
          messageNotification, myReportsLy, name, profileBadge, profileCard, qrAction, scanAction,
          userIdLy);
    }
    // Converts the id saved before the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so the missing id shows up in the exception message and
    // stack trace.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
