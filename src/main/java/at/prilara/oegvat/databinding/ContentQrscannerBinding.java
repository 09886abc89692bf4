/*
 * Wraps the scanner content layout, whose only required child is the container that hosts the
 * scanner fragment. inflate builds the layout, and bind checks that the container exists before
 * returning the binding. ActivityQrscannerBinding calls bind on its included view.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class ContentQrscannerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView qrScannerFragmentContainer;

  public ContentQrscannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView qrScannerFragmentContainer) {
    this.rootView = rootView;
    this.qrScannerFragmentContainer = qrScannerFragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentQrscannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentQrscannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. The root is added to it separately when
    // attachToParent is true, so that case needs a non-null parent.
    View root = inflater.inflate(R.layout.content_qrscanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentQrscannerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.qr_scanner_fragment_container;
      // findChildViewById searches below rootView. A null result skips to the throw below, with id
      // still set to this container.
      FragmentContainerView qrScannerFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerFragmentContainer == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout makes this cast throw.
      return new ContentQrscannerBinding((ConstraintLayout) rootView, qrScannerFragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
