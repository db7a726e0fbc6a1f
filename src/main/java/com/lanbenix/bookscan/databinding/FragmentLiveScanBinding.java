/*
 * Binds the fragment_live_scan layout to typed fields under a ConstraintLayout root: a capture
 * button, a ScanOverlayView, a CameraX PreviewView, and a MaterialCardView with an ImageView.
 * inflate inflates the layout and passes the root to bind, which requires all five views and
 * throws a NullPointerException naming the first one it cannot find. A binding that is returned
 * therefore has every field non-null.
 */
package com.lanbenix.bookscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanbenix.bookscan.R;
import com.lanbenix.bookscan.ui.livescan.ScanOverlayView;

public final class FragmentLiveScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton btnCapture;

  /**
   * Typed as ScanOverlayView from the ui.livescan package, so the view with id overlay_view must
   * be that class or a subclass; otherwise the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final ScanOverlayView overlayView;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final MaterialCardView thumbnailCard;

  @NonNull
  public final ImageView thumbnailImage;

  /**
   * Private, so instances come only from bind after all five lookups succeed.
   */
  private FragmentLiveScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton btnCapture, @NonNull ScanOverlayView overlayView,
      @NonNull PreviewView previewView, @NonNull MaterialCardView thumbnailCard,
      @NonNull ImageView thumbnailImage) {
    this.rootView = rootView;
    this.btnCapture = btnCapture;
    this.overlayView = overlayView;
    this.previewView = previewView;
    this.thumbnailCard = thumbnailCard;
    this.thumbnailImage = thumbnailImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLiveScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLiveScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params to the root; parent must be non-null when
    // attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_live_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLiveScanBinding bind(@NonNull View rootView) {
    // Breaking out of missingId reports the id of the missing required view.
    int id;
    missingId: {
      // Checks run in field order, so with overlay_view and preview_view both missing, id holds
      // R.id.overlay_view at the break and that name is reported.
      id = R.id.btn_capture;
      FloatingActionButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.overlay_view;
      ScanOverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.thumbnail_card;
      MaterialCardView thumbnailCard = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailCard == null) {
        break missingId;
      }

      id = R.id.thumbnail_image;
      ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout.
      return new FragmentLiveScanBinding((ConstraintLayout) rootView, btnCapture, overlayView,
          previewView, thumbnailCard, thumbnailImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
