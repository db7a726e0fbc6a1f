/*
 * Holds typed references to the fifteen views of the fragment_book_info layout under its
 * ScrollView root. inflate builds the tree from that layout and passes its root to bind, which
 * resolves each id in turn and throws a NullPointerException naming the first view it cannot find.
 * No field here is @Nullable and bind checks each lookup, so a returned binding has every field
 * set; getRoot gives back the ScrollView the binding was built on.
 */
package com.lanbenix.bookscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanbenix.bookscan.R;

public final class FragmentBookInfoBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot with its type narrowed to ScrollView so callers need no
   * cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public field here, this is never null once a binding exists, since bind refuses to
   * build one when btn_bookshop or any other id is missing.
   */
  @NonNull
  public final MaterialButton btnBookshop;

  @NonNull
  public final MaterialButton btnGutenberg;

  @NonNull
  public final MaterialButton btnOpenMaps;

  @NonNull
  public final MaterialButton btnWaterstones;

  @NonNull
  public final MaterialButton btnWikipedia;

  @NonNull
  public final MaterialButton btnWorldofbooks;

  @NonNull
  public final LinearLayout groupLocation;

  @NonNull
  public final ImageView ivSourceIcon;

  @NonNull
  public final TextView labelYear;

  @NonNull
  public final TextView tvAddedAt;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvCoords;

  @NonNull
  public final TextView tvIsbn;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvYear;

  /**
   * Private, so instances come only from bind after all fifteen lookups have succeeded; the
   * constructor only stores the references.
   */
  private FragmentBookInfoBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBookshop, @NonNull MaterialButton btnGutenberg,
      @NonNull MaterialButton btnOpenMaps, @NonNull MaterialButton btnWaterstones,
      @NonNull MaterialButton btnWikipedia, @NonNull MaterialButton btnWorldofbooks,
      @NonNull LinearLayout groupLocation, @NonNull ImageView ivSourceIcon,
      @NonNull TextView labelYear, @NonNull TextView tvAddedAt, @NonNull TextView tvAuthor,
      @NonNull TextView tvCoords, @NonNull TextView tvIsbn, @NonNull TextView tvTitle,
      @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.btnBookshop = btnBookshop;
    this.btnGutenberg = btnGutenberg;
    this.btnOpenMaps = btnOpenMaps;
    this.btnWaterstones = btnWaterstones;
    this.btnWikipedia = btnWikipedia;
    this.btnWorldofbooks = btnWorldofbooks;
    this.groupLocation = groupLocation;
    this.ivSourceIcon = ivSourceIcon;
    this.labelYear = labelYear;
    this.tvAddedAt = tvAddedAt;
    this.tvAuthor = tvAuthor;
    this.tvCoords = tvCoords;
    this.tvIsbn = tvIsbn;
    this.tvTitle = tvTitle;
    this.tvYear = tvYear;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, layout_ attributes on the ScrollView root are not turned into layout
    // params; use the three-argument form to get them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so the inflater returns the root itself; attaching happens
    // below, so bind receives that root in both cases.
    View root = inflater.inflate(R.layout.fragment_book_info, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookInfoBinding bind(@NonNull View rootView) {
    // Breaking out of missingId reports the id of the missing required view.
    int id;
    missingId: {
      // Checks run in field order, so only the earliest absent view is named; if tv_author and
      // tv_isbn are both missing, id still holds R.id.tv_author at the break.
      id = R.id.btn_bookshop;
      MaterialButton btnBookshop = ViewBindings.findChildViewById(rootView, id);
      if (btnBookshop == null) {
        break missingId;
      }

      id = R.id.btn_gutenberg;
      MaterialButton btnGutenberg = ViewBindings.findChildViewById(rootView, id);
      if (btnGutenberg == null) {
        break missingId;
      }

      id = R.id.btn_open_maps;
      MaterialButton btnOpenMaps = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMaps == null) {
        break missingId;
      }

      id = R.id.btn_waterstones;
      MaterialButton btnWaterstones = ViewBindings.findChildViewById(rootView, id);
      if (btnWaterstones == null) {
        break missingId;
      }

      id = R.id.btn_wikipedia;
      MaterialButton btnWikipedia = ViewBindings.findChildViewById(rootView, id);
      if (btnWikipedia == null) {
        break missingId;
      }

      id = R.id.btn_worldofbooks;
      MaterialButton btnWorldofbooks = ViewBindings.findChildViewById(rootView, id);
      if (btnWorldofbooks == null) {
        break missingId;
      }

      id = R.id.group_location;
      LinearLayout groupLocation = ViewBindings.findChildViewById(rootView, id);
      if (groupLocation == null) {
        break missingId;
      }

      id = R.id.iv_source_icon;
      ImageView ivSourceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSourceIcon == null) {
        break missingId;
      }

      id = R.id.label_year;
      TextView labelYear = ViewBindings.findChildViewById(rootView, id);
      if (labelYear == null) {
        break missingId;
      }

      id = R.id.tv_added_at;
      TextView tvAddedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvAddedAt == null) {
        break missingId;
      }

      id = R.id.tv_author;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tv_coords;
      TextView tvCoords = ViewBindings.findChildViewById(rootView, id);
      if (tvCoords == null) {
        break missingId;
      }

      id = R.id.tv_isbn;
      TextView tvIsbn = ViewBindings.findChildViewById(rootView, id);
      if (tvIsbn == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_year;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // The cast needs the root to be a ScrollView; any other root type causes a
      // ClassCastException even with all children found.
      return new FragmentBookInfoBinding((ScrollView) rootView, btnBookshop, btnGutenberg,
          btnOpenMaps, btnWaterstones, btnWikipedia, btnWorldofbooks, groupLocation, ivSourceIcon,
          labelYear, tvAddedAt, tvAuthor, tvCoords, tvIsbn, tvTitle, tvYear);
    }
    // The message carries the full resource name, for example
    // "com.lanbenix.bookscan:id/tv_isbn".
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here, rather than returning null, keeps callers from ever seeing a binding with an
    // unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
