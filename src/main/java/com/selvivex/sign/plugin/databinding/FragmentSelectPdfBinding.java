/*
 * Keeps typed references to the six required children of the fragment_select_pdf layout and to its
 * ConstraintLayout root. The inflate overloads inflate the layout and forward the root to bind.
 * bind finds each child by id, stops at the first that is absent and throws naming it, so only a
 * complete set reaches the private constructor.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.selvivex.sign.plugin.R;

public final class FragmentSelectPdfBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton efabChoosePdf;

  /**
   * A Guideline is a ConstraintLayout helper that other views can be constrained to. bind still
   * requires it, so a layout without it makes bind throw.
   */
  @NonNull
  public final Guideline guide;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvLoginHint;

  @NonNull
  public final TextView tvTitle;

  private FragmentSelectPdfBinding(@NonNull ConstraintLayout rootView,
      @NonNull ExtendedFloatingActionButton efabChoosePdf, @NonNull Guideline guide,
      @NonNull ProgressBar pbLoading, @NonNull TextView tvDescription,
      @NonNull TextView tvLoginHint, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.efabChoosePdf = efabChoosePdf;
    this.guide = guide;
    this.pbLoading = pbLoading;
    this.tvDescription = tvDescription;
    this.tvLoginHint = tvLoginHint;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectPdfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectPdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params, while false keeps the return value as the inflated root.
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_select_pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectPdfBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // Because id is set before each search, a break leaves it on the missing view. A layout
    // without pbLoading produces a message ending in pbLoading after two successful lookups.
    missingId: {
      id = R.id.efabChoosePdf;
      ExtendedFloatingActionButton efabChoosePdf = rootView.findViewById(id);
      if (efabChoosePdf == null) {
        break missingId;
      }

      id = R.id.guide;
      Guideline guide = rootView.findViewById(id);
      if (guide == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = rootView.findViewById(id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = rootView.findViewById(id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvLoginHint;
      TextView tvLoginHint = rootView.findViewById(id);
      if (tvLoginHint == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless the layout's root is a ConstraintLayout.
      // The three TextViews must keep the constructor's order, since swapping them would still
      // compile.
      return new FragmentSelectPdfBinding((ConstraintLayout) rootView, efabChoosePdf, guide,
          pbLoading, tvDescription, tvLoginHint, tvTitle);
    }
    // Converts the id back to its entry name for the message.
    String missingId = rootView.getResources().getResourceEntryName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
