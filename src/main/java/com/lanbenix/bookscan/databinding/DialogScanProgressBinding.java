/*
 * Binds the views of the dialog_scan_progress layout. inflate inflates it without attaching, adds
 * it to the parent if asked, and then hands the root to bind. bind looks up each required child by
 * id in a fixed order and stops at the first absent one, throwing with that id's resource name;
 * only when all six are found is the binding built around the root cast to LinearLayout. Every
 * field is final, so one binding always refers to the same inflated tree.
 */
package com.lanbenix.bookscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.lanbenix.bookscan.R;

/**
 * References into dialog_scan_progress, the photo scan bottom sheet. All six views are required.
 */
public final class DialogScanProgressBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final FrameLayout framePreview;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final LinearProgressIndicator progressScan;

  @NonNull
  public final TextView tvStatus;

  /**
   * Typed as plain View, so any view class with this id satisfies bind.
   */
  @NonNull
  public final View vScanLine;

  /**
   * Private, so instances come only from bind after every view has been found.
   */
  private DialogScanProgressBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull FrameLayout framePreview,
      @NonNull ImageView ivPreview, @NonNull LinearProgressIndicator progressScan,
      @NonNull TextView tvStatus, @NonNull View vScanLine) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.framePreview = framePreview;
    this.ivPreview = ivPreview;
    this.progressScan = progressScan;
    this.tvStatus = tvStatus;
    this.vScanLine = vScanLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScanProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScanProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. When attachToParent is true it must be non-null, or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_scan_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScanProgressBinding bind(@NonNull View rootView) {
    // Breaking out of missingId reports the id of the missing required view.
    int id;
    missingId: {
      // The lookup order decides which id is reported when several views are absent: btn_cancel is
      // checked first and v_scan_line last.
      id = R.id.btn_cancel;
      // findChildViewById searches the root's descendants, and its generic result is typed by the
      // variable it is assigned to.
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.frame_preview;
      FrameLayout framePreview = ViewBindings.findChildViewById(rootView, id);
      if (framePreview == null) {
        break missingId;
      }

      id = R.id.iv_preview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.progress_scan;
      LinearProgressIndicator progressScan = ViewBindings.findChildViewById(rootView, id);
      if (progressScan == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.v_scan_line;
      View vScanLine = ViewBindings.findChildViewById(rootView, id);
      if (vScanLine == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a LinearLayout.
      return new DialogScanProgressBinding((LinearLayout) rootView, btnCancel, framePreview,
          ivPreview, progressScan, tvStatus, vScanLine);
    }
    // id still holds the lookup that failed, so the message names that view, e.g. a name ending in
    // id/tv_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
