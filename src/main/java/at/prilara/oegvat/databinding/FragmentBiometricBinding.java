/*
 * Wraps the fragment_biometric layout so callers get its four required child views as typed,
 * non-null fields instead of looking them up by id. Callers either inflate the layout through an
 * inflate method or pass an already inflated root to bind. Both paths end in bind, which resolves
 * every child and either builds the binding or throws, so no partial binding is returned.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class FragmentBiometricBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView aServiceOfText;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final ImageView idAustriaLogo;

  public FragmentBiometricBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView aServiceOfText, @NonNull ConstraintLayout constraintLayout,
      @NonNull TextView headerText, @NonNull ImageView idAustriaLogo) {
    this.rootView = rootView;
    this.aServiceOfText = aServiceOfText;
    this.constraintLayout = constraintLayout;
    this.headerText = headerText;
    this.idAustriaLogo = idAustriaLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBiometricBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching, so no container builds layout params for
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBiometricBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed to the inflater, so a given parent only supplies the root's layout
    // params and attaching happens separately below; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_biometric, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBiometricBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup stores its id before searching, so a break leaves id holding the first view
      // that was not found.
      id = R.id.a_service_of_text;
      TextView aServiceOfText = ViewBindings.findChildViewById(rootView, id);
      if (aServiceOfText == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.header_text;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.id_austria_logo;
      ImageView idAustriaLogo = ViewBindings.findChildViewById(rootView, id);
      if (idAustriaLogo == null) {
        break missingId;
      }

      return new FragmentBiometricBinding((ConstraintLayout) rootView, aServiceOfText,
          constraintLayout, headerText, idAustriaLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
