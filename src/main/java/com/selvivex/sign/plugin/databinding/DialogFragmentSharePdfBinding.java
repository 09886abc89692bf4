/*
 * View binding for the dialog_fragment_share_pdf layout: a LinearLayout root holding three
 * required text views, tvExtern, tvSaveToDevice and tvTitle. inflate creates the view and hands it
 * to bind. bind checks the ids in that order and fails fast with a NullPointerException naming the
 * first absent one. A returned binding always holds non-null references to all three views.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selvivex.sign.plugin.R;

public final class DialogFragmentSharePdfBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvExtern;

  @NonNull
  public final TextView tvSaveToDevice;

  @NonNull
  public final TextView tvTitle;

  private DialogFragmentSharePdfBinding(@NonNull LinearLayout rootView, @NonNull TextView tvExtern,
      @NonNull TextView tvSaveToDevice, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvExtern = tvExtern;
    this.tvSaveToDevice = tvSaveToDevice;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentSharePdfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentSharePdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true, then added by hand. Passing true with a
    // null parent makes addView throw.
    View root = inflater.inflate(R.layout.dialog_fragment_share_pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentSharePdfBinding bind(@NonNull View rootView) {
    String missingId;
    // missingId is updated before each lookup, so the throw below reports the id whose lookup just
    // failed.
    missingId: {
      missingId = "tvExtern";
      TextView tvExtern = rootView.findViewById(R.id.tvExtern);
      if (tvExtern == null) {
        break missingId;
      }

      missingId = "tvSaveToDevice";
      TextView tvSaveToDevice = rootView.findViewById(R.id.tvSaveToDevice);
      if (tvSaveToDevice == null) {
        break missingId;
      }

      missingId = "tvTitle";
      // tvTitle is looked up within this dialog's subtree only, so the same id in the app bar
      // layout does not conflict.
      TextView tvTitle = rootView.findViewById(R.id.tvTitle);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other type throws ClassCastException.
      return new DialogFragmentSharePdfBinding((LinearLayout) rootView, tvExtern, tvSaveToDevice,
          tvTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
