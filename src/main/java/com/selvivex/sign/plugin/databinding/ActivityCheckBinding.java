/*
 * View binding for the activity_check layout: it inflates the layout or wraps an existing view,
 * then resolves its one required child. The root must be a CoordinatorLayout containing a view
 * with id appbarLayout. That child is bound in turn through ActivityMainAppbarBinding, so its
 * toolbar views are checked as well. All inflate paths end in bind, which either returns a
 * complete binding or throws.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.selvivex.sign.plugin.R;

public final class ActivityCheckBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ActivityMainAppbarBinding appbarLayout;

  private ActivityCheckBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ActivityMainAppbarBinding appbarLayout) {
    this.rootView = rootView;
    this.appbarLayout = appbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the view afterwards. When attachToParent is true, parent
    // must therefore be non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCheckBinding bind(@NonNull View rootView) {
    String missingId;
    // Labeled block: a failed lookup breaks to the single throw below, with missingId naming the
    // view that was not found.
    missingId: {
      missingId = "appbarLayout";
      View appbarLayout = rootView.findViewById(R.id.appbarLayout);
      if (appbarLayout == null) {
        break missingId;
      }
      // Throws its own NullPointerException if any of the app bar's five children is missing.
      ActivityMainAppbarBinding binding_appbarLayout = ActivityMainAppbarBinding.bind(appbarLayout);

      // The cast assumes the layout root is a CoordinatorLayout; any other root type raises
      // ClassCastException.
      return new ActivityCheckBinding((CoordinatorLayout) rootView, binding_appbarLayout);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
