/*
 * Binds a page item whose ImageView and MaterialCardView sit under a ConstraintLayout root. The
 * one-argument inflate delegates to the three-argument one with no parent. That one inflates the
 * layout, attaches it only on request, and hands the root to bind, which checks each required ID
 * in turn before building the holder.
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

public final class ItemPdfPageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivPdf;

  @NonNull
  public final MaterialCardView mcvPage;

  private ItemPdfPageBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivPdf,
      @NonNull MaterialCardView mcvPage) {
    this.rootView = rootView;
    this.ivPdf = ivPdf;
    this.mcvPage = mcvPage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPdfPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPdfPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_pdf_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPdfPageBinding bind(@NonNull View rootView) {
    String missingId;
    // Lookups run in the order ivPdf, then mcvPage, and stop at the first null, breaking out with
    // that name to the exception below; the constructor runs only when both are found.
    missingId: {
      missingId = "ivPdf";
      ImageView ivPdf = rootView.findViewById(R.id.ivPdf);
      if (ivPdf == null) {
        break missingId;
      }

      missingId = "mcvPage";
      MaterialCardView mcvPage = rootView.findViewById(R.id.mcvPage);
      if (mcvPage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout.
      return new ItemPdfPageBinding((ConstraintLayout) rootView, ivPdf, mcvPage);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
