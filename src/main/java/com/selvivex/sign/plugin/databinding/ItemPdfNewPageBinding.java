/*
 * Holds the views of the page-adding item: its add-page and placeholder images plus the
 * ConstraintLayout root. inflate creates the tree from the layout and passes it to bind. bind may
 * also be called on an existing view, and both ImageViews must be present under it or bind throws.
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

import com.selvivex.sign.plugin.R;

public final class ItemPdfNewPageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivAddPage;

  @NonNull
  public final ImageView ivPlaceholder;

  private ItemPdfNewPageBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivAddPage,
      @NonNull ImageView ivPlaceholder) {
    this.rootView = rootView;
    this.ivAddPage = ivAddPage;
    this.ivPlaceholder = ivPlaceholder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPdfNewPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPdfNewPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView so that the value passed to bind is the item root itself;
    // passing the parent still lets its layout parameters apply.
    View root = inflater.inflate(R.layout.item_pdf_new_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPdfNewPageBinding bind(@NonNull View rootView) {
    String missingId;
    // missingId is set just before each lookup, so a break leaves the name of the first absent
    // view. For example, if ivAddPage is found but ivPlaceholder is not, the message ends in
    // ivPlaceholder.
    missingId: {
      missingId = "ivAddPage";
      ImageView ivAddPage = rootView.findViewById(R.id.ivAddPage);
      if (ivAddPage == null) {
        break missingId;
      }

      missingId = "ivPlaceholder";
      ImageView ivPlaceholder = rootView.findViewById(R.id.ivPlaceholder);
      if (ivPlaceholder == null) {
        break missingId;
      }

      return new ItemPdfNewPageBinding((ConstraintLayout) rootView, ivAddPage, ivPlaceholder);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
