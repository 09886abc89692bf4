/*
 * Keeps typed references to the views of the fragment_base_pdf_view layout so callers reach them
 * without repeated lookups. Both inflate overloads build the view tree and pass its root to bind,
 * which resolves eleven required child views by id in a fixed order and hands them, with the root,
 * to the private constructor. bind also accepts a tree inflated elsewhere. Every field is final
 * and set once, so a binding always matches the tree it came from. A missing child, or a root that
 * is not a ConstraintLayout, makes bind throw rather than return a partial binding.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.selvivex.sign.plugin.R;

public final class FragmentBasePdfViewBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it typed as ConstraintLayout rather than as
   * the plain View the ViewBinding interface declares.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBottom;

  @NonNull
  public final ConstraintLayout clPositioningHint;

  @NonNull
  public final MaterialCardView cvSignatureBlock;

  @NonNull
  public final MaterialCardView cvSignatureOptions;

  @NonNull
  public final ImageView ivLanguage;

  @NonNull
  public final ImageView ivSignature;

  @NonNull
  public final ImageView ivVisibility;

  @NonNull
  public final RecyclerView rvPdfPages;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvPositioningHint;

  @NonNull
  public final View vOptionsSeparator;

  private FragmentBasePdfViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBottom, @NonNull ConstraintLayout clPositioningHint,
      @NonNull MaterialCardView cvSignatureBlock, @NonNull MaterialCardView cvSignatureOptions,
      @NonNull ImageView ivLanguage, @NonNull ImageView ivSignature, @NonNull ImageView ivVisibility,
      @NonNull RecyclerView rvPdfPages, @NonNull View separator,
      @NonNull TextView tvPositioningHint, @NonNull View vOptionsSeparator) {
    this.rootView = rootView;
    this.btnBottom = btnBottom;
    this.clPositioningHint = clPositioningHint;
    this.cvSignatureBlock = cvSignatureBlock;
    this.cvSignatureOptions = cvSignatureOptions;
    this.ivLanguage = ivLanguage;
    this.ivSignature = ivSignature;
    this.ivVisibility = ivVisibility;
    this.rvPdfPages = rvPdfPages;
    this.separator = separator;
    this.tvPositioningHint = tvPositioningHint;
    this.vOptionsSeparator = vOptionsSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBasePdfViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes produce no layout params, and the view is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBasePdfViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets its layout params apply to the root. Passing false keeps inflate
    // returning the inflated root instead of the parent, and any attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.fragment_base_pdf_view, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBasePdfViewBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // Each step sets id before the lookup, so a break leaves id naming the absent view. If
    // btnBottom and clPositioningHint are found but cvSignatureBlock is not, the exception names
    // cvSignatureBlock and the eight later views are never searched.
    missingId: {
      id = R.id.btnBottom;
      MaterialButton btnBottom = rootView.findViewById(id);
      if (btnBottom == null) {
        break missingId;
      }

      id = R.id.clPositioningHint;
      ConstraintLayout clPositioningHint = rootView.findViewById(id);
      if (clPositioningHint == null) {
        break missingId;
      }

      id = R.id.cvSignatureBlock;
      MaterialCardView cvSignatureBlock = rootView.findViewById(id);
      if (cvSignatureBlock == null) {
        break missingId;
      }

      id = R.id.cvSignatureOptions;
      MaterialCardView cvSignatureOptions = rootView.findViewById(id);
      if (cvSignatureOptions == null) {
        break missingId;
      }

      id = R.id.ivLanguage;
      ImageView ivLanguage = rootView.findViewById(id);
      if (ivLanguage == null) {
        break missingId;
      }

      id = R.id.ivSignature;
      ImageView ivSignature = rootView.findViewById(id);
      if (ivSignature == null) {
        break missingId;
      }

      id = R.id.ivVisibility;
      ImageView ivVisibility = rootView.findViewById(id);
      if (ivVisibility == null) {
        break missingId;
      }

      id = R.id.rvPdfPages;
      RecyclerView rvPdfPages = rootView.findViewById(id);
      if (rvPdfPages == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.tvPositioningHint;
      TextView tvPositioningHint = rootView.findViewById(id);
      if (tvPositioningHint == null) {
        break missingId;
      }

      id = R.id.vOptionsSeparator;
      View vOptionsSeparator = rootView.findViewById(id);
      if (vOptionsSeparator == null) {
        break missingId;
      }

      // Argument order must match the constructor. Several arguments share a type (three
      // ImageViews, two MaterialCardViews, two Views), so a swap would still compile. The cast
      // throws ClassCastException when the root is not a ConstraintLayout, even when every child
      // is present.
      return new FragmentBasePdfViewBinding((ConstraintLayout) rootView, btnBottom,
          clPositioningHint, cvSignatureBlock, cvSignatureOptions, ivLanguage, ivSignature,
          ivVisibility, rvPdfPages, separator, tvPositioningHint, vOptionsSeparator);
    }
    // Reached only through a break. The entry name turns the numeric id back into the resource
    // name shown in the message.
    String missingId = rootView.getResources().getResourceEntryName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
