/*
 * Binds the item_book layout, a MaterialCardView root holding an ImageView and two TextViews,
 * exposed as public final fields. inflate creates the root view and hands it to bind. bind
 * resolves the three children by id in a fixed order, and the first one not found stops the search
 * and is named in the thrown exception. A finished binding therefore never holds a null view.
 */
package com.lanbenix.bookscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.lanbenix.bookscan.R;

/**
 * References into item_book, one book of a list. The root card is checkable.
 */
public final class ItemBookBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivBookIcon;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvTitle;

  private ItemBookBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivBookIcon,
      @NonNull TextView tvAuthor, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivBookIcon = ivBookIcon;
    this.tvAuthor = tvAuthor;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is sized against parent but is added to it only if attachToParent is true, through
    // addView. With true, parent must not be null.
    View root = inflater.inflate(R.layout.item_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookBinding bind(@NonNull View rootView) {
    // Breaking out of missingId reports the id of the missing required view.
    int id;
    missingId: {
      id = R.id.iv_book_icon;
      // Lookup order is icon, then author, then title. If, for example, both the icon and the
      // title are missing, only the icon's resource name appears in the exception message.
      ImageView ivBookIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivBookIcon == null) {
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

      // Throws ClassCastException unless the root is a MaterialCardView.
      return new ItemBookBinding((MaterialCardView) rootView, ivBookIcon, tvAuthor, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
