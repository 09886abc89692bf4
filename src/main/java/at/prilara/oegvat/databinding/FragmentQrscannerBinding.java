/*
 * Binds the fragment_qrscanner layout, a ConstraintLayout root holding four corner ImageViews, a
 * hint TextView and a DecoratedBarcodeView, each exposed as a final non-null field. inflate builds
 * the tree and forwards it to bind, and bind also accepts an existing root. A binding is only
 * created when all six children are found under that root; otherwise bind throws and no instance
 * is made.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class FragmentQrscannerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView cornerLeftBottom;

  @NonNull
  public final ImageView cornerLeftTop;

  @NonNull
  public final ImageView cornerRightBottom;

  @NonNull
  public final ImageView cornerRightTop;

  @NonNull
  public final TextView tvQrHintText;

  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  /**
   * Stores the views it is given without checking them, so bind is the path that makes sure none
   * is null.
   */
  public FragmentQrscannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView cornerLeftBottom, @NonNull ImageView cornerLeftTop,
      @NonNull ImageView cornerRightBottom, @NonNull ImageView cornerRightTop,
      @NonNull TextView tvQrHintText, @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.cornerLeftBottom = cornerLeftBottom;
    this.cornerLeftTop = cornerLeftTop;
    this.cornerRightBottom = cornerRightBottom;
    this.cornerRightTop = cornerRightTop;
    this.tvQrHintText = tvQrHintText;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrscannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQrscannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the same bind call serves both cases; a given parent still
    // supplies the root's layout params.
    View root = inflater.inflate(R.layout.fragment_qrscanner, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrscannerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order: the corners, then the hint text, then the scanner view. That
    // order decides which id the error reports when several are missing.
    missingId: {
      id = R.id.corner_left_bottom;
      ImageView cornerLeftBottom = ViewBindings.findChildViewById(rootView, id);
      if (cornerLeftBottom == null) {
        break missingId;
      }

      id = R.id.corner_left_top;
      ImageView cornerLeftTop = ViewBindings.findChildViewById(rootView, id);
      if (cornerLeftTop == null) {
        break missingId;
      }

      id = R.id.corner_right_bottom;
      ImageView cornerRightBottom = ViewBindings.findChildViewById(rootView, id);
      if (cornerRightBottom == null) {
        break missingId;
      }

      id = R.id.corner_right_top;
      ImageView cornerRightTop = ViewBindings.findChildViewById(rootView, id);
      if (cornerRightTop == null) {
        break missingId;
      }

      id = R.id.tv_qr_hint_text;
      TextView tvQrHintText = ViewBindings.findChildViewById(rootView, id);
      if (tvQrHintText == null) {
        break missingId;
      }

      id = R.id.zxing_barcode_scanner;
      DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (zxingBarcodeScanner == null) {
        break missingId;
      }

      // The cast assumes the root passed in is a ConstraintLayout; any other root type throws
      // ClassCastException here, after all children were found.
      return new FragmentQrscannerBinding((ConstraintLayout) rootView, cornerLeftBottom,
          cornerLeftTop, cornerRightBottom, cornerRightTop, tvQrHintText, zxingBarcodeScanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
