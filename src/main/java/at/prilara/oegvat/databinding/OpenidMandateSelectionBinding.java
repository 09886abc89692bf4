/*
 * Binds the openid_mandate_selection layout, whose root is a LinearLayout, to six required child
 * views: two buttons, a button panel, an error text, a radio button and a radio group. Both
 * inflate overloads funnel into bind. bind finds each child by id under the root and builds the
 * binding only once all are present. Otherwise it throws a NullPointerException carrying the
 * missing view's resource name.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class OpenidMandateSelectionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button btCancel;

  @NonNull
  public final Button btLogin;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final RadioButton rbEid;

  @NonNull
  public final RadioGroup rbGroup;

  public OpenidMandateSelectionBinding(@NonNull LinearLayout rootView, @NonNull Button btCancel,
      @NonNull Button btLogin, @NonNull LinearLayout buttonPanel, @NonNull TextView errorTextView,
      @NonNull RadioButton rbEid, @NonNull RadioGroup rbGroup) {
    this.rootView = rootView;
    this.btCancel = btCancel;
    this.btLogin = btLogin;
    this.buttonPanel = buttonPanel;
    this.errorTextView = errorTextView;
    this.rbEid = rbEid;
    this.rbGroup = rbGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OpenidMandateSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OpenidMandateSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here whatever the flag says; attaching, if requested, happens through
    // addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.openid_mandate_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpenidMandateSelectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is reassigned before every lookup so that, after a break, it still holds the id that
      // failed.
      id = R.id.bt_cancel;
      Button btCancel = ViewBindings.findChildViewById(rootView, id);
      if (btCancel == null) {
        break missingId;
      }

      id = R.id.bt_login;
      Button btLogin = ViewBindings.findChildViewById(rootView, id);
      if (btLogin == null) {
        break missingId;
      }

      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.rbEid;
      RadioButton rbEid = ViewBindings.findChildViewById(rootView, id);
      if (rbEid == null) {
        break missingId;
      }

      id = R.id.rbGroup;
      RadioGroup rbGroup = ViewBindings.findChildViewById(rootView, id);
      if (rbGroup == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; the cast requires the top view passed to
      // bind to be a LinearLayout.
      return new OpenidMandateSelectionBinding((LinearLayout) rootView, btCancel, btLogin,
          buttonPanel, errorTextView, rbEid, rbGroup);
    }
    // Example: with errorTextView missing, bt_cancel, bt_login and buttonPanel are found, id is
    // R.id.errorTextView at the break, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
