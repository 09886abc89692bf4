/*
 * Wraps the item_check_detail_title layout, whose root is a TextView, and exposes that view both
 * as the root and as tvChecksTitle. inflate forwards the root to bind, which checks the single
 * required view and casts the root to TextView.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selvivex.sign.plugin.R;

public final class ItemCheckDetailTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvChecksTitle;

  private ItemCheckDetailTitleBinding(@NonNull TextView rootView, @NonNull TextView tvChecksTitle) {
    this.rootView = rootView;
    this.tvChecksTitle = tvChecksTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCheckDetailTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCheckDetailTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_check_detail_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCheckDetailTitleBinding bind(@NonNull View rootView) {
    // A TextView has no children, so this lookup can return only the root itself (when its id is
    // tvChecksTitle) or null. On success both fields refer to the same view.
    TextView tvChecksTitle = rootView.findViewById(R.id.tvChecksTitle);
    if (tvChecksTitle == null) {
      // With a single lookup, the name is written as a literal instead of being read from
      // resources.
      throw new NullPointerException("Missing required view with ID: ".concat("tvChecksTitle"));
    }

    // Throws ClassCastException when the root is not a TextView.
    return new ItemCheckDetailTitleBinding((TextView) rootView, tvChecksTitle);
  }
}
