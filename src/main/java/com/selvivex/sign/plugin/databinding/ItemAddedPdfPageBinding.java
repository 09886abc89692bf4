/*
 * Keeps typed references to the item_added_pdf_page layout: its ConstraintLayout root, two
 * ImageViews and a MaterialCardView. inflate builds the tree, optionally adds it to parent, and
 * hands the root to bind. bind requires every child and throws naming the first absent one, rather
 * than returning a binding with gaps.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.selvivex.sign.plugin.R;

public final class ItemAddedPdfPageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivPdf;

  @NonNull
  public final ImageView ivRemovePage;

  @NonNull
  public final MaterialCardView mcvPage;

  private ItemAddedPdfPageBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivPdf,
      @NonNull ImageView ivRemovePage, @NonNull MaterialCardView mcvPage) {
    this.rootView = rootView;
    this.ivPdf = ivPdf;
    this.ivRemovePage = ivRemovePage;
    this.mcvPage = mcvPage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAddedPdfPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAddedPdfPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate from attaching, so root is the item itself, while parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.item_added_pdf_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAddedPdfPageBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // Breaking out leaves id on the missing view, for example R.id.ivRemovePage when only ivPdf
    // was found.
    missingId: {
      id = R.id.ivPdf;
      ImageView ivPdf = rootView.findViewById(id);
      if (ivPdf == null) {
        break missingId;
      }

      id = R.id.ivRemovePage;
      ImageView ivRemovePage = rootView.findViewById(id);
      if (ivRemovePage == null) {
        break missingId;
      }

      id = R.id.mcvPage;
      MaterialCardView mcvPage = rootView.findViewById(id);
      if (mcvPage == null) {
        break missingId;
      }

      // ivPdf and ivRemovePage share a type, so their order here must match the constructor's. The
      // cast needs a ConstraintLayout root.
      return new ItemAddedPdfPageBinding((ConstraintLayout) rootView, ivPdf, ivRemovePage, mcvPage);
    }
    String missingId = rootView.getResources().getResourceEntryName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
