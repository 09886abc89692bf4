/*
 * Gives typed access to the six required views of the fingerprint dialog layout: a button panel, a
 * cancel button, a container, an icon, a description and a status text. inflate creates the
 * layout, then bind looks each view up by id in a fixed order. It stops at the first view not
 * found and throws with that view's resource name. No view is optional, so any layout change that
 * drops or renames one of these ids makes every bind call fail.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class FingerprintDialogBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout buttonPanel;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ConstraintLayout fingerprintContainer;

  @NonNull
  public final TextView fingerprintDescription;

  @NonNull
  public final ImageView fingerprintIcon;

  @NonNull
  public final TextView fingerprintStatus;

  public FingerprintDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout buttonPanel, @NonNull Button cancelButton,
      @NonNull ConstraintLayout fingerprintContainer, @NonNull TextView fingerprintDescription,
      @NonNull ImageView fingerprintIcon, @NonNull TextView fingerprintStatus) {
    this.rootView = rootView;
    this.buttonPanel = buttonPanel;
    this.cancelButton = cancelButton;
    this.fingerprintContainer = fingerprintContainer;
    this.fingerprintDescription = fingerprintDescription;
    this.fingerprintIcon = fingerprintIcon;
    this.fingerprintStatus = fingerprintStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FingerprintDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FingerprintDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout parameters. The root joins parent through addView when
    // attachToParent is true, which then needs parent to be non-null.
    View root = inflater.inflate(R.layout.fingerprint_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FingerprintDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order, and id is set before each one. So if both cancel_button and
    // fingerprint_icon are absent, the error names cancel_button, the first one checked.
    missingId: {
      id = R.id.buttonPanel;
      // findChildViewById searches the descendants of rootView, so these views need not be its
      // direct children.
      ConstraintLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.fingerprint_container;
      ConstraintLayout fingerprintContainer = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintContainer == null) {
        break missingId;
      }

      id = R.id.fingerprint_description;
      TextView fingerprintDescription = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintDescription == null) {
        break missingId;
      }

      id = R.id.fingerprint_icon;
      ImageView fingerprintIcon = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintIcon == null) {
        break missingId;
      }

      id = R.id.fingerprint_status;
      TextView fingerprintStatus = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintStatus == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so a different root type throws ClassCastException.
      return new FingerprintDialogBinding((ConstraintLayout) rootView, buttonPanel, cancelButton,
          fingerprintContainer, fingerprintDescription, fingerprintIcon, fingerprintStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
