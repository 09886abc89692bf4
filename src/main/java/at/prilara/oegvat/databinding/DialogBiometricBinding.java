/*
 * Binds the biometric dialog layout: a coordinator root wrapping one included biometric fragment
 * layout. inflate builds the layout, and bind resolves the include by id. The included view is
 * handed to FragmentBiometricBinding.bind, and the result is stored beside the root.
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

public final class DialogBiometricBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final FragmentBiometricBinding fragmentBiometricInclude;

  public DialogBiometricBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentBiometricBinding fragmentBiometricInclude) {
    this.rootView = rootView;
    this.fragmentBiometricInclude = fragmentBiometricInclude;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBiometricBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBiometricBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout parameters only. The root is added by addView when attachToParent
    // is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_biometric, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBiometricBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // If the include is absent, id still holds R.id.fragment_biometric_include, and that resource
    // name goes into the NullPointerException.
    missingId: {
      id = R.id.fragment_biometric_include;
      View fragmentBiometricInclude = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBiometricInclude == null) {
        break missingId;
      }
      FragmentBiometricBinding binding_fragmentBiometricInclude = FragmentBiometricBinding.bind(fragmentBiometricInclude);

      // Throws ClassCastException when the root view is not a CoordinatorLayout.
      return new DialogBiometricBinding((CoordinatorLayout) rootView,
          binding_fragmentBiometricInclude);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
