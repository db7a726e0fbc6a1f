/*
 * Holds typed references to the views of the fragment_add_books layout, so callers need no lookups
 * of their own. inflate builds the view tree from that layout, optionally attaches it, and hands
 * its root to bind; bind can also be called directly on a tree inflated elsewhere. bind looks each
 * id up under the root and throws a NullPointerException naming the first required view it cannot
 * find, while the seven @Nullable views may come back as null. All fields are final and set once
 * by the private constructor, and getRoot returns the same CoordinatorLayout that bind was given.
 */
package com.lanbenix.bookscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.lanbenix.bookscan.R;

public final class FragmentAddBooksBinding implements ViewBinding {
  /**
   * Root of the tree that bind searched; it is private and read through getRoot, whose return type
   * is narrowed from View to CoordinatorLayout so callers need no cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * May be null, because bind passes the btn_cancel lookup through without a check; code using
   * this field, or framePreview, ivPreview, progressScan, scanPanel, tvStatus or vScanLine, must
   * test for null first.
   */
  @Nullable
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnDownloadPack;

  @NonNull
  public final MaterialButton btnLiveScan;

  @NonNull
  public final MaterialButton btnScanPhotos;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final TextInputEditText etSearch;

  @Nullable
  public final FrameLayout framePreview;

  @Nullable
  public final ImageView ivPreview;

  @NonNull
  public final LinearLayout layoutDownloadProgress;

  @NonNull
  public final LinearLayout layoutFeatures;

  @NonNull
  public final LinearProgressIndicator progressDownload;

  @Nullable
  public final LinearProgressIndicator progressScan;

  @NonNull
  public final LinearProgressIndicator progressSearch;

  @NonNull
  public final RecyclerView recyclerResults;

  @Nullable
  public final LinearLayout scanPanel;

  @NonNull
  public final Spinner spinnerLanguage;

  @NonNull
  public final TextView tvDownloadLabel;

  @NonNull
  public final TextView tvDownloadPercent;

  @NonNull
  public final TextView tvNoResults;

  @NonNull
  public final TextView tvPackStatus;

  @Nullable
  public final TextView tvStatus;

  @Nullable
  public final View vScanLine;

  private FragmentAddBooksBinding(@NonNull CoordinatorLayout rootView,
      @Nullable MaterialButton btnCancel, @NonNull MaterialButton btnDownloadPack,
      @NonNull MaterialButton btnLiveScan, @NonNull MaterialButton btnScanPhotos,
      @NonNull MaterialButton btnSearch, @NonNull TextInputEditText etSearch,
      @Nullable FrameLayout framePreview, @Nullable ImageView ivPreview,
      @NonNull LinearLayout layoutDownloadProgress, @NonNull LinearLayout layoutFeatures,
      @NonNull LinearProgressIndicator progressDownload,
      @Nullable LinearProgressIndicator progressScan,
      @NonNull LinearProgressIndicator progressSearch, @NonNull RecyclerView recyclerResults,
      @Nullable LinearLayout scanPanel, @NonNull Spinner spinnerLanguage,
      @NonNull TextView tvDownloadLabel, @NonNull TextView tvDownloadPercent,
      @NonNull TextView tvNoResults, @NonNull TextView tvPackStatus, @Nullable TextView tvStatus,
      @Nullable View vScanLine) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDownloadPack = btnDownloadPack;
    this.btnLiveScan = btnLiveScan;
    this.btnScanPhotos = btnScanPhotos;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.framePreview = framePreview;
    this.ivPreview = ivPreview;
    this.layoutDownloadProgress = layoutDownloadProgress;
    this.layoutFeatures = layoutFeatures;
    this.progressDownload = progressDownload;
    this.progressScan = progressScan;
    this.progressSearch = progressSearch;
    this.recyclerResults = recyclerResults;
    this.scanPanel = scanPanel;
    this.spinnerLanguage = spinnerLanguage;
    this.tvDownloadLabel = tvDownloadLabel;
    this.tvDownloadPercent = tvDownloadPercent;
    this.tvNoResults = tvNoResults;
    this.tvPackStatus = tvPackStatus;
    this.tvStatus = tvStatus;
    this.vScanLine = vScanLine;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddBooksBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so layout_
    // attributes on the root are not applied; pass the real parent to the three-argument form when
    // that matters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddBooksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given for layout params, but attachToParent is forced to false here, so the
    // inflater returns the layout root itself rather than the parent, and attaching is left to the
    // step below.
    View root = inflater.inflate(R.layout.fragment_add_books, parent, false);
    // When attachToParent is true, parent must be non-null, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing required view throws with the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentAddBooksBinding bind(@NonNull View rootView) {
    // Breaking out of missingId reports the id of the missing required view;
    // optional views are looked up without a null check.
    int id;
    missingId: {
      // Optional lookup: a null result here goes straight into the constructor.
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);

      // Required checks run in field order, so only the first absent view is reported; with both
      // btn_live_scan and et_search missing, id still holds R.id.btn_live_scan at the break and
      // the message names that one.
      id = R.id.btn_download_pack;
      MaterialButton btnDownloadPack = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadPack == null) {
        break missingId;
      }

      id = R.id.btn_live_scan;
      MaterialButton btnLiveScan = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveScan == null) {
        break missingId;
      }

      id = R.id.btn_scan_photos;
      MaterialButton btnScanPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPhotos == null) {
        break missingId;
      }

      id = R.id.btn_search;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.et_search;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      // frame_preview, iv_preview and the later optional ids never break out, so where they sit
      // among the required checks does not change which id is reported.
      id = R.id.frame_preview;
      FrameLayout framePreview = ViewBindings.findChildViewById(rootView, id);

      id = R.id.iv_preview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);

      id = R.id.layout_download_progress;
      LinearLayout layoutDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutDownloadProgress == null) {
        break missingId;
      }

      id = R.id.layout_features;
      LinearLayout layoutFeatures = ViewBindings.findChildViewById(rootView, id);
      if (layoutFeatures == null) {
        break missingId;
      }

      id = R.id.progress_download;
      LinearProgressIndicator progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.progress_scan;
      LinearProgressIndicator progressScan = ViewBindings.findChildViewById(rootView, id);

      id = R.id.progress_search;
      LinearProgressIndicator progressSearch = ViewBindings.findChildViewById(rootView, id);
      if (progressSearch == null) {
        break missingId;
      }

      id = R.id.recycler_results;
      RecyclerView recyclerResults = ViewBindings.findChildViewById(rootView, id);
      if (recyclerResults == null) {
        break missingId;
      }

      id = R.id.scan_panel;
      LinearLayout scanPanel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.spinner_language;
      Spinner spinnerLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLanguage == null) {
        break missingId;
      }

      id = R.id.tv_download_label;
      TextView tvDownloadLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadLabel == null) {
        break missingId;
      }

      id = R.id.tv_download_percent;
      TextView tvDownloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadPercent == null) {
        break missingId;
      }

      id = R.id.tv_no_results;
      TextView tvNoResults = ViewBindings.findChildViewById(rootView, id);
      if (tvNoResults == null) {
        break missingId;
      }

      id = R.id.tv_pack_status;
      TextView tvPackStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPackStatus == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);

      id = R.id.v_scan_line;
      View vScanLine = ViewBindings.findChildViewById(rootView, id);

      // The cast requires the layout root to be a CoordinatorLayout; any other root type ends in
      // ClassCastException even when all required children were found.
      return new FragmentAddBooksBinding((CoordinatorLayout) rootView, btnCancel, btnDownloadPack,
          btnLiveScan, btnScanPhotos, btnSearch, etSearch, framePreview, ivPreview,
          layoutDownloadProgress, layoutFeatures, progressDownload, progressScan, progressSearch,
          recyclerResults, scanPanel, spinnerLanguage, tvDownloadLabel, tvDownloadPercent,
          tvNoResults, tvPackStatus, tvStatus, vScanLine);
    }
    // getResourceName returns the full name, for example
    // "com.lanbenix.bookscan:id/btn_search", so the message points at the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null or a partial binding, is what lets callers use the
    // @NonNull fields without checks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
