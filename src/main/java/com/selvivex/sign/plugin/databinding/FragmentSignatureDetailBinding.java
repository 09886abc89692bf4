/*
 * Keeps typed references to the fragment_signature_detail layout's ConstraintLayout root and its
 * three required children. inflate builds the tree and calls bind, which finds btnShowPdf,
 * rvCheckDetail and separator in that order. The binding is constructed only once all three are
 * present; otherwise bind throws naming the first absent one.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.selvivex.sign.plugin.R;

public final class FragmentSignatureDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnShowPdf;

  @NonNull
  public final RecyclerView rvCheckDetail;

  @NonNull
  public final View separator;

  /**
   * Private, with bind as the single caller, and bind passes only non-null views.
   */
  private FragmentSignatureDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnShowPdf, @NonNull RecyclerView rvCheckDetail,
      @NonNull View separator) {
    this.rootView = rootView;
    this.btnShowPdf = btnShowPdf;
    this.rvCheckDetail = rvCheckDetail;
    this.separator = separator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignatureDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignatureDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for its layout params but never attaches inside inflate, so the
    // result is always the layout root. Attaching, when requested, follows.
    View root = inflater.inflate(R.layout.fragment_signature_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignatureDetailBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // If rvCheckDetail is missing, the break leaves id at R.id.rvCheckDetail and separator is
    // never looked up.
    missingId: {
      id = R.id.btnShowPdf;
      MaterialButton btnShowPdf = rootView.findViewById(id);
      if (btnShowPdf == null) {
        break missingId;
      }

      id = R.id.rvCheckDetail;
      RecyclerView rvCheckDetail = rootView.findViewById(id);
      if (rvCheckDetail == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      // Fails with ClassCastException when the root is not a ConstraintLayout.
      return new FragmentSignatureDetailBinding((ConstraintLayout) rootView, btnShowPdf,
          rvCheckDetail, separator);
    }
    String missingId = rootView.getResources().getResourceEntryName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
