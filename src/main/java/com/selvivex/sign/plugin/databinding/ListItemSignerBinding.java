/*
 * Gives typed access to a signer row: a nested container, a status ImageView and a name TextView
 * inside a ConstraintLayout root. inflate creates the row from its layout, attaching it to a
 * parent only on request, then relies on bind to resolve each view by ID. bind throws as soon as
 * one of the three is absent, so a holder never carries a null field.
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
import androidx.viewbinding.ViewBinding;

import com.selvivex.sign.plugin.R;

public final class ListItemSignerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Kept apart from rootView: this is whatever view carries the container ID within the row, found
   * by the lookup in bind.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView ivStatus;

  @NonNull
  public final TextView tvSignerName;

  private ListItemSignerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ImageView ivStatus,
      @NonNull TextView tvSignerName) {
    this.rootView = rootView;
    this.container = container;
    this.ivStatus = ivStatus;
    this.tvSignerName = tvSignerName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSignerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSignerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_signer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSignerBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      // The views are checked in the order container, ivStatus, tvSignerName, and the message
      // names only the first one missing; for example, a row lacking both ivStatus and
      // tvSignerName reports ivStatus.
      missingId = "container";
      ConstraintLayout container = rootView.findViewById(R.id.container);
      if (container == null) {
        break missingId;
      }

      missingId = "ivStatus";
      ImageView ivStatus = rootView.findViewById(R.id.ivStatus);
      if (ivStatus == null) {
        break missingId;
      }

      missingId = "tvSignerName";
      TextView tvSignerName = rootView.findViewById(R.id.tvSignerName);
      if (tvSignerName == null) {
        break missingId;
      }

      return new ListItemSignerBinding((ConstraintLayout) rootView, container, ivStatus,
          tvSignerName);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
