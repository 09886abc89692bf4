/*
 * Wraps the layout holding the already-signed hint text: inflate builds the view tree and hands it
 * to bind, which looks up the one required TextView and returns a holder exposing it alongside the
 * root. Callers that already have an inflated view can call bind directly. The root must be a
 * ConstraintLayout, because bind casts it.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.selvivex.sign.plugin.R;

public final class ItemNoAdditionalPagePossibleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvPdfAlreadySignedHint;

  private ItemNoAdditionalPagePossibleBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvPdfAlreadySignedHint) {
    this.rootView = rootView;
    this.tvPdfAlreadySignedHint = tvPdfAlreadySignedHint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNoAdditionalPagePossibleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoAdditionalPagePossibleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so its layout parameters apply, but attaching is left false here and
    // done by addView below, so the returned root is the same view whether or not it gets
    // attached.
    View root = inflater.inflate(R.layout.item_no_additional_page_possible, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoAdditionalPagePossibleBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      missingId = "tvPdfAlreadySignedHint";
      TextView tvPdfAlreadySignedHint = rootView.findViewById(R.id.tvPdfAlreadySignedHint);
      if (tvPdfAlreadySignedHint == null) {
        break missingId;
      }

      return new ItemNoAdditionalPagePossibleBinding((ConstraintLayout) rootView, tvPdfAlreadySignedHint);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
