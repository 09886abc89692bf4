/*
 * Keeps typed references to the views of the fragment_check_signature_result layout: eighteen
 * required children plus the ConstraintLayout root. Either inflate overload inflates that layout
 * and hands the root to bind, and other code may also pass bind a tree it inflated itself. bind
 * looks the children up one by one, abandons the attempt at the first that is absent and reports
 * it by resource name, so a returned binding never holds a null view. All fields are final, which
 * makes the binding a fixed snapshot of one tree.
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
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.selvivex.sign.plugin.R;

/**
 * Each public field shares its name with the R.id entry that bind finds it by, for example nSV and
 * R.id.nSV.
 */
public final class FragmentCheckSignatureResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the Lottie animation view, so callers can control its animation without casting.
   */
  @NonNull
  public final LottieAnimationView avResult;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnShowReport;

  /**
   * One of four ConstraintLayout Group fields. Setting a Group's visibility applies to each view
   * it references, so a caller can show or hide a whole area with one call.
   */
  @NonNull
  public final Group groupBtnArea;

  @NonNull
  public final ImageView iVScrollHint;

  @NonNull
  public final ImageView iVScrollHintBG;

  @NonNull
  public final Group loadingGroup;

  @NonNull
  public final NestedScrollView nSV;

  @NonNull
  public final Group resultGroup;

  @NonNull
  public final RecyclerView rvSigners;

  @NonNull
  public final View separator;

  @NonNull
  public final Group signaturesGroup;

  @NonNull
  public final TextView tvResultDescription;

  @NonNull
  public final TextView tvResultLoading;

  @NonNull
  public final TextView tvResultLoadingDots;

  @NonNull
  public final TextView tvResultTitle;

  @NonNull
  public final TextView tvSignaturesTitle;

  @NonNull
  public final View vButtonAreaBg;

  /**
   * Private, so bind is the only way to build an instance, and its null checks guard every
   * argument.
   */
  private FragmentCheckSignatureResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView avResult, @NonNull MaterialButton btnClose,
      @NonNull MaterialButton btnShowReport, @NonNull Group groupBtnArea,
      @NonNull ImageView iVScrollHint, @NonNull ImageView iVScrollHintBG,
      @NonNull Group loadingGroup, @NonNull NestedScrollView nSV, @NonNull Group resultGroup,
      @NonNull RecyclerView rvSigners, @NonNull View separator, @NonNull Group signaturesGroup,
      @NonNull TextView tvResultDescription, @NonNull TextView tvResultLoading,
      @NonNull TextView tvResultLoadingDots, @NonNull TextView tvResultTitle,
      @NonNull TextView tvSignaturesTitle, @NonNull View vButtonAreaBg) {
    this.rootView = rootView;
    this.avResult = avResult;
    this.btnClose = btnClose;
    this.btnShowReport = btnShowReport;
    this.groupBtnArea = groupBtnArea;
    this.iVScrollHint = iVScrollHint;
    this.iVScrollHintBG = iVScrollHintBG;
    this.loadingGroup = loadingGroup;
    this.nSV = nSV;
    this.resultGroup = resultGroup;
    this.rvSigners = rvSigners;
    this.separator = separator;
    this.signaturesGroup = signaturesGroup;
    this.tvResultDescription = tvResultDescription;
    this.tvResultLoading = tvResultLoading;
    this.tvResultLoadingDots = tvResultLoadingDots;
    this.tvResultTitle = tvResultTitle;
    this.tvSignaturesTitle = tvSignaturesTitle;
    this.vButtonAreaBg = vButtonAreaBg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCheckSignatureResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCheckSignatureResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false gives the root the parent's layout params
    // while still returning the root itself. Attaching happens in the next step.
    View root = inflater.inflate(R.layout.fragment_check_signature_result, parent, false);
    // A null parent with attachToParent true fails at addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCheckSignatureResultBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing.
    int id;
    // id is written before every lookup and left unchanged on break, so after the block it holds
    // the id of the first absent view. If only tvResultTitle were missing, fifteen lookups would
    // succeed, the sixteenth would break, and the last two views would never be searched.
    missingId: {
      id = R.id.avResult;
      LottieAnimationView avResult = rootView.findViewById(id);
      if (avResult == null) {
        break missingId;
      }

      id = R.id.btnClose;
      MaterialButton btnClose = rootView.findViewById(id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnShowReport;
      MaterialButton btnShowReport = rootView.findViewById(id);
      if (btnShowReport == null) {
        break missingId;
      }

      // Group lookups follow the same rule as ordinary views: the helper must sit in the tree
      // under rootView, or bind stops here.
      id = R.id.groupBtnArea;
      Group groupBtnArea = rootView.findViewById(id);
      if (groupBtnArea == null) {
        break missingId;
      }

      id = R.id.iVScrollHint;
      ImageView iVScrollHint = rootView.findViewById(id);
      if (iVScrollHint == null) {
        break missingId;
      }

      id = R.id.iVScrollHintBG;
      ImageView iVScrollHintBG = rootView.findViewById(id);
      if (iVScrollHintBG == null) {
        break missingId;
      }

      id = R.id.loadingGroup;
      Group loadingGroup = rootView.findViewById(id);
      if (loadingGroup == null) {
        break missingId;
      }

      id = R.id.nSV;
      NestedScrollView nSV = rootView.findViewById(id);
      if (nSV == null) {
        break missingId;
      }

      id = R.id.resultGroup;
      Group resultGroup = rootView.findViewById(id);
      if (resultGroup == null) {
        break missingId;
      }

      id = R.id.rvSigners;
      RecyclerView rvSigners = rootView.findViewById(id);
      if (rvSigners == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.signaturesGroup;
      Group signaturesGroup = rootView.findViewById(id);
      if (signaturesGroup == null) {
        break missingId;
      }

      id = R.id.tvResultDescription;
      TextView tvResultDescription = rootView.findViewById(id);
      if (tvResultDescription == null) {
        break missingId;
      }

      id = R.id.tvResultLoading;
      TextView tvResultLoading = rootView.findViewById(id);
      if (tvResultLoading == null) {
        break missingId;
      }

      id = R.id.tvResultLoadingDots;
      TextView tvResultLoadingDots = rootView.findViewById(id);
      if (tvResultLoadingDots == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = rootView.findViewById(id);
      if (tvResultTitle == null) {
        break missingId;
      }

      id = R.id.tvSignaturesTitle;
      TextView tvSignaturesTitle = rootView.findViewById(id);
      if (tvSignaturesTitle == null) {
        break missingId;
      }

      id = R.id.vButtonAreaBg;
      View vButtonAreaBg = rootView.findViewById(id);
      if (vButtonAreaBg == null) {
        break missingId;
      }

      // Arguments must follow the constructor's order. Five TextViews and four Groups share types,
      // so swapping two of them would compile and bind the wrong views. The root cast fails with
      // ClassCastException when the root is not a ConstraintLayout.
      return new FragmentCheckSignatureResultBinding((ConstraintLayout) rootView, avResult, btnClose,
          btnShowReport, groupBtnArea, iVScrollHint, iVScrollHintBG, loadingGroup, nSV, resultGroup,
          rvSigners, separator, signaturesGroup, tvResultDescription, tvResultLoading,
          tvResultLoadingDots, tvResultTitle, tvSignaturesTitle, vButtonAreaBg);
    }
    // Reached only by break. The message shows the resource entry name, such as tvResultTitle,
    // rather than the numeric id.
    String missingId = rootView.getResources().getResourceEntryName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
