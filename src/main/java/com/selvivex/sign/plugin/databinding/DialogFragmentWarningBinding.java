/*
 * View binding for the dialog_fragment_warning layout: a ConstraintLayout root with two required
 * text views, tvMessage and tvTitle. inflate builds the view and passes it to bind. bind resolves
 * tvMessage first, then tvTitle, and throws a NullPointerException naming the first missing one.
 * Otherwise it returns a binding whose fields are all non-null.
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

public final class DialogFragmentWarningBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogFragmentWarningBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentWarningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentWarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; when attachToParent is true the view is added afterwards, so
    // parent must not be null then.
    View root = inflater.inflate(R.layout.dialog_fragment_warning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentWarningBinding bind(@NonNull View rootView) {
    String missingId;
    // The labeled block gives both lookups one shared failure path, with missingId holding the id
    // being searched.
    missingId: {
      missingId = "tvMessage";
      TextView tvMessage = rootView.findViewById(R.id.tvMessage);
      if (tvMessage == null) {
        break missingId;
      }

      missingId = "tvTitle";
      TextView tvTitle = rootView.findViewById(R.id.tvTitle);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when both views exist; the cast throws ClassCastException unless the root is
      // a ConstraintLayout.
      return new DialogFragmentWarningBinding((ConstraintLayout) rootView, tvMessage, tvTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
