/*
 * Holds typed references to the views of the QR scanner activity layout: a coordinator root, the
 * included scanner content, a toolbar and its title. inflate builds the layout, then bind looks up
 * each required view by id. The included content is bound through ContentQrscannerBinding, and
 * bind fails at once if any view is absent.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityQrscannerBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  /**
   * Binding of the included layout, so its own views are reached through this field rather than
   * through this class.
   */
  @NonNull
  public final ContentQrscannerBinding contentQrscannerInclude;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  public ActivityQrscannerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ContentQrscannerBinding contentQrscannerInclude, @NonNull MaterialToolbar toolbar,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.contentQrscannerInclude = contentQrscannerInclude;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrscannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrscannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root from parent's layout
    // parameters without adding it. The root is added by addView only when asked, which then needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_qrscanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrscannerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets id before its check, so breaking out leaves id naming the first absent
    // view. For example, a layout without the toolbar fails with the resource name of
    // R.id.toolbar.
    missingId: {
      id = R.id.content_qrscanner_include;
      View contentQrscannerInclude = ViewBindings.findChildViewById(rootView, id);
      if (contentQrscannerInclude == null) {
        break missingId;
      }
      ContentQrscannerBinding binding_contentQrscannerInclude = ContentQrscannerBinding.bind(contentQrscannerInclude);

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CoordinatorLayout.
      return new ActivityQrscannerBinding((CoordinatorLayout) rootView,
          binding_contentQrscannerInclude, toolbar, toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
