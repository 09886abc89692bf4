/*
 * Binds the consent dialog layout: a coordinator root holding one included consent fragment
 * layout. inflate creates the views, and bind finds the include by id. It passes the include to
 * FragmentConsentBinding.bind and keeps both bindings together.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class DialogConsentBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  /**
   * Binding of the included layout; its views are reached through this field.
   */
  @NonNull
  public final FragmentConsentBinding fragmentConsentInclude;

  public DialogConsentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentConsentBinding fragmentConsentInclude) {
    this.rootView = rootView;
    this.fragmentConsentInclude = fragmentConsentInclude;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root matching layout parameters.
    // addView runs only if attachToParent is set, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConsentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // A missing include breaks out with id still set to this value, so the exception names this
      // resource.
      id = R.id.fragment_consent_include;
      View fragmentConsentInclude = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConsentInclude == null) {
        break missingId;
      }
      FragmentConsentBinding binding_fragmentConsentInclude = FragmentConsentBinding.bind(fragmentConsentInclude);

      // The root must be a CoordinatorLayout, or the cast throws.
      return new DialogConsentBinding((CoordinatorLayout) rootView,
          binding_fragmentConsentInclude);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
