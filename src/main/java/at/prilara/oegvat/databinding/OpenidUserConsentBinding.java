/*
 * Binds the openid_user_consent layout to thirteen required child views under a LinearLayout root.
 * These are two buttons, a button panel, two check boxes, two further LinearLayouts, a scroll
 * view, a spacer and four text views. Callers either inflate through the inflate overloads or pass
 * an existing root to bind. Either way the binding is built in bind, which searches the children
 * one id at a time in a fixed order. A single missing child makes it throw instead of returning,
 * so every field of a binding from bind refers to a view that was found.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class OpenidUserConsentBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button btCancel;

  @NonNull
  public final Button btReleaseAttributes;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final CheckBox cbUseMandate;

  @NonNull
  public final CheckBox cbUserConsentStoreConsent;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout llUserConsentAttributes;

  @NonNull
  public final ScrollView scrollview;

  @NonNull
  public final Space spacer;

  @NonNull
  public final TextView tvUserConsentAttributesHeader;

  @NonNull
  public final TextView tvUserConsentBasicInfoFriendlyName;

  @NonNull
  public final TextView tvUserConsentBasicInfoHeader;

  @NonNull
  public final TextView tvUserConsentBasicInfoUniqueId;

  /**
   * Public but unchecked: it stores whatever views it is given, so building a binding by hand
   * bypasses the presence checks in bind.
   */
  public OpenidUserConsentBinding(@NonNull LinearLayout rootView, @NonNull Button btCancel,
      @NonNull Button btReleaseAttributes, @NonNull LinearLayout buttonPanel,
      @NonNull CheckBox cbUseMandate, @NonNull CheckBox cbUserConsentStoreConsent,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout llUserConsentAttributes,
      @NonNull ScrollView scrollview, @NonNull Space spacer,
      @NonNull TextView tvUserConsentAttributesHeader,
      @NonNull TextView tvUserConsentBasicInfoFriendlyName,
      @NonNull TextView tvUserConsentBasicInfoHeader,
      @NonNull TextView tvUserConsentBasicInfoUniqueId) {
    this.rootView = rootView;
    this.btCancel = btCancel;
    this.btReleaseAttributes = btReleaseAttributes;
    this.buttonPanel = buttonPanel;
    this.cbUseMandate = cbUseMandate;
    this.cbUserConsentStoreConsent = cbUserConsentStoreConsent;
    this.linearLayout = linearLayout;
    this.llUserConsentAttributes = llUserConsentAttributes;
    this.scrollview = scrollview;
    this.spacer = spacer;
    this.tvUserConsentAttributesHeader = tvUserConsentAttributesHeader;
    this.tvUserConsentBasicInfoFriendlyName = tvUserConsentBasicInfoFriendlyName;
    this.tvUserConsentBasicInfoHeader = tvUserConsentBasicInfoHeader;
    this.tvUserConsentBasicInfoUniqueId = tvUserConsentBasicInfoUniqueId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OpenidUserConsentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the result is detached and its root gets no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OpenidUserConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards, so bind sees the same root view whether or not it
    // was added to parent.
    View root = inflater.inflate(R.layout.openid_user_consent, parent, false);
    if (attachToParent) {
      // Needs a non-null parent; with attachToParent true and no parent this call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpenidUserConsentBinding bind(@NonNull View rootView) {
    int id;
    // A break anywhere in this block skips the constructor and falls through to the error path
    // after it, with id still holding the id that was not found.
    missingId: {
      // The thirteen lookups run in the order of the fields, so if several views are missing the
      // first one in that order is reported.
      id = R.id.bt_cancel;
      Button btCancel = ViewBindings.findChildViewById(rootView, id);
      if (btCancel == null) {
        break missingId;
      }

      id = R.id.btReleaseAttributes;
      Button btReleaseAttributes = ViewBindings.findChildViewById(rootView, id);
      if (btReleaseAttributes == null) {
        break missingId;
      }

      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.cbUseMandate;
      CheckBox cbUseMandate = ViewBindings.findChildViewById(rootView, id);
      if (cbUseMandate == null) {
        break missingId;
      }

      id = R.id.cbUserConsentStoreConsent;
      CheckBox cbUserConsentStoreConsent = ViewBindings.findChildViewById(rootView, id);
      if (cbUserConsentStoreConsent == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.llUserConsentAttributes;
      LinearLayout llUserConsentAttributes = ViewBindings.findChildViewById(rootView, id);
      if (llUserConsentAttributes == null) {
        break missingId;
      }

      id = R.id.scrollview;
      ScrollView scrollview = ViewBindings.findChildViewById(rootView, id);
      if (scrollview == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.tvUserConsentAttributesHeader;
      TextView tvUserConsentAttributesHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentAttributesHeader == null) {
        break missingId;
      }

      id = R.id.tvUserConsentBasicInfoFriendlyName;
      TextView tvUserConsentBasicInfoFriendlyName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentBasicInfoFriendlyName == null) {
        break missingId;
      }

      id = R.id.tvUserConsentBasicInfoHeader;
      TextView tvUserConsentBasicInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentBasicInfoHeader == null) {
        break missingId;
      }

      // Example: if only tvUserConsentBasicInfoUniqueId is absent, twelve lookups succeed, this
      // last one breaks out, and the exception names tvUserConsentBasicInfoUniqueId.
      id = R.id.tvUserConsentBasicInfoUniqueId;
      TextView tvUserConsentBasicInfoUniqueId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentBasicInfoUniqueId == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed; the cast requires the root passed to bind
      // to be a LinearLayout.
      return new OpenidUserConsentBinding((LinearLayout) rootView, btCancel, btReleaseAttributes,
          buttonPanel, cbUseMandate, cbUserConsentStoreConsent, linearLayout, llUserConsentAttributes,
          scrollview, spacer, tvUserConsentAttributesHeader, tvUserConsentBasicInfoFriendlyName,
          tvUserConsentBasicInfoHeader, tvUserConsentBasicInfoUniqueId);
    }
    // Converts the failing int id into its readable resource name so the NullPointerException
    // message identifies the layout entry that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
