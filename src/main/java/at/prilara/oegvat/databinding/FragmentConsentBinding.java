/*
 * Gives typed, non-null access to the nine required child views of the fragment_consent layout,
 * which has a ConstraintLayout root. The inflate overloads create the view tree and pass its root
 * to bind, and bind can also be called directly on a tree inflated elsewhere. bind looks up the
 * children in a fixed order. It either builds the binding from all of them or throws a
 * NullPointerException naming the first one it could not find.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class FragmentConsentBinding implements ViewBinding {
  /**
   * Same object getRoot returns; bind obtains it by casting the view it was given.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btCancel;

  @NonNull
  public final MaterialButton btLogin;

  @NonNull
  public final MaterialButton btToggleDetailText;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final ConstraintLayout fillerLayout;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView hiddenUID;

  @NonNull
  public final TextView mainText;

  @NonNull
  public final MaterialCheckBox storeConsentCheckbox;

  public FragmentConsentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btCancel, @NonNull MaterialButton btLogin,
      @NonNull MaterialButton btToggleDetailText, @NonNull LinearLayout buttonContainer,
      @NonNull ConstraintLayout fillerLayout, @NonNull TextView headerText,
      @NonNull TextView hiddenUID, @NonNull TextView mainText,
      @NonNull MaterialCheckBox storeConsentCheckbox) {
    this.rootView = rootView;
    this.btCancel = btCancel;
    this.btLogin = btLogin;
    this.btToggleDetailText = btToggleDetailText;
    this.buttonContainer = buttonContainer;
    this.fillerLayout = fillerLayout;
    this.headerText = headerText;
    this.hiddenUID = hiddenUID;
    this.mainText = mainText;
    this.storeConsentCheckbox = storeConsentCheckbox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConsentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attaching off, so no container is asked to build layout
    // params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater: the parent only shapes the root's layout params,
    // and addView below attaches the root when asked. A true attachToParent with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.fragment_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConsentBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup jump to one shared error path; only a complete
    // set of found views reaches the return inside it.
    missingId: {
      id = R.id.bt_cancel;
      MaterialButton btCancel = ViewBindings.findChildViewById(rootView, id);
      if (btCancel == null) {
        break missingId;
      }

      id = R.id.bt_login;
      MaterialButton btLogin = ViewBindings.findChildViewById(rootView, id);
      if (btLogin == null) {
        break missingId;
      }

      id = R.id.bt_toggle_detail_text;
      MaterialButton btToggleDetailText = ViewBindings.findChildViewById(rootView, id);
      if (btToggleDetailText == null) {
        break missingId;
      }

      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.filler_layout;
      ConstraintLayout fillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (fillerLayout == null) {
        break missingId;
      }

      // Example: if header_text is absent, the five lookups above succeed, id now holds
      // R.id.header_text, and the break skips the rest. The message below reports header_text even
      // if later views are missing too.
      id = R.id.header_text;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.hidden_UID;
      TextView hiddenUID = ViewBindings.findChildViewById(rootView, id);
      if (hiddenUID == null) {
        break missingId;
      }

      id = R.id.main_text;
      TextView mainText = ViewBindings.findChildViewById(rootView, id);
      if (mainText == null) {
        break missingId;
      }

      id = R.id.store_consent_checkbox;
      MaterialCheckBox storeConsentCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (storeConsentCheckbox == null) {
        break missingId;
      }

      return new FragmentConsentBinding((ConstraintLayout) rootView, btCancel, btLogin,
          btToggleDetailText, buttonContainer, fillerLayout, headerText, hiddenUID, mainText,
          storeConsentCheckbox);
    }
    // Turns the remembered int id back into its resource name so the exception message identifies
    // the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
