/*
 * Binds the views of the item_search_result layout. inflate inflates it without attaching, adds it
 * to the parent if asked, and passes the root to bind. bind resolves the Add button, both text
 * views and the source bar by id, stopping at the first missing one with a NullPointerException
 * that names it. Otherwise it wraps them all with the root cast to LinearLayout.
 */
package com.lanbenix.bookscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanbenix.bookscan.R;

/**
 * References into item_search_result, one catalog match with its Add button.
 */
public final class ItemSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAdd;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvTitle;

  /**
   * Plain View type, so bind accepts any view that carries view_source_bar.
   */
  @NonNull
  public final View viewSourceBar;

  /**
   * Private, so bind is the only way a binding is created.
   */
  private ItemSearchResultBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAdd,
      @NonNull TextView tvAuthor, @NonNull TextView tvTitle, @NonNull View viewSourceBar) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.tvAuthor = tvAuthor;
    this.tvTitle = tvTitle;
    this.viewSourceBar = viewSourceBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent and no attach, so the root takes no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. When attachToParent is true it must be non-null, or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchResultBinding bind(@NonNull View rootView) {
    // Breaking out of missingId reports the id of the missing required view.
    int id;
    missingId: {
      // Lookups run in field order starting with btn_add, and the first that fails decides the
      // reported id.
      id = R.id.btn_add;
      MaterialButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.tv_author;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.view_source_bar;
      View viewSourceBar = ViewBindings.findChildViewById(rootView, id);
      if (viewSourceBar == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a LinearLayout.
      return new ItemSearchResultBinding((LinearLayout) rootView, btnAdd, tvAuthor, tvTitle,
          viewSourceBar);
    }
    // id holds the lookup that failed, so the message names that view, e.g. a name ending in
    // id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
