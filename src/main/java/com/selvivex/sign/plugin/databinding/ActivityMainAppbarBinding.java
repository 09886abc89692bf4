/*
 * View binding for the activity_main_appbar layout, shared by the check and sign screens through
 * their appbarLayout child. inflate builds the view and passes it to bind. bind looks up five
 * children by id and returns them as final fields once all are found. The root must be an
 * AppBarLayout. The lookups run in a fixed order, so the error message names the first missing id
 * only.
 */
package com.selvivex.sign.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.selvivex.sign.plugin.R;

public final class ActivityMainAppbarBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final ImageView btnEnd;

  @NonNull
  public final ImageView btnStart;

  @NonNull
  public final LinearLayout llCustomIcons;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvTitle;

  private ActivityMainAppbarBinding(@NonNull AppBarLayout rootView, @NonNull ImageView btnEnd,
      @NonNull ImageView btnStart, @NonNull LinearLayout llCustomIcons, @NonNull Toolbar toolbar,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnEnd = btnEnd;
    this.btnStart = btnStart;
    this.llCustomIcons = llCustomIcons;
    this.toolbar = toolbar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainAppbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainAppbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; a true attachToParent adds it by hand afterwards, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_main_appbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainAppbarBinding bind(@NonNull View rootView) {
    String missingId;
    // Each step sets missingId before its lookup. If btnEnd and toolbar are both absent, the break
    // after btnEnd throws "Missing required view with ID: btnEnd" and toolbar is never checked.
    missingId: {
      missingId = "btnEnd";
      ImageView btnEnd = rootView.findViewById(R.id.btnEnd);
      if (btnEnd == null) {
        break missingId;
      }

      missingId = "btnStart";
      ImageView btnStart = rootView.findViewById(R.id.btnStart);
      if (btnStart == null) {
        break missingId;
      }

      missingId = "llCustomIcons";
      // findViewById searches the whole subtree under rootView, so these children need not be
      // direct children of the app bar.
      LinearLayout llCustomIcons = rootView.findViewById(R.id.llCustomIcons);
      if (llCustomIcons == null) {
        break missingId;
      }

      missingId = "toolbar";
      Toolbar toolbar = rootView.findViewById(R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      missingId = "tvTitle";
      TextView tvTitle = rootView.findViewById(R.id.tvTitle);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the cast throws ClassCastException if the
      // root is not an AppBarLayout.
      return new ActivityMainAppbarBinding((AppBarLayout) rootView, btnEnd, btnStart, llCustomIcons,
          toolbar, tvTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
