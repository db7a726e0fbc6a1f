/*
 * Binds item_book_list, a MaterialCardView root with a book-count TextView and a list-name
 * TextView. inflate produces the root, and bind resolves both children by id. If one is absent,
 * bind throws NullPointerException naming the first absent one, so callers get either a complete
 * binding or an exception.
 */
package com.lanbenix.bookscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.lanbenix.bookscan.R;

/**
 * References into item_book_list, one row of the main screen. The root card is checkable.
 */
public final class ItemBookListBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvBookCount;

  @NonNull
  public final TextView tvListName;

  private ItemBookListBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvBookCount,
      @NonNull TextView tvListName) {
    this.rootView = rootView;
    this.tvBookCount = tvBookCount;
    this.tvListName = tvListName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookListBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching, so the root has no
    // layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_book_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookListBinding bind(@NonNull View rootView) {
    // Breaking out of missingId reports the id of the missing required view.
    int id;
    missingId: {
      id = R.id.tv_book_count;
      // The count is looked up before the name. id keeps the last id tried, which is exactly the
      // one reported when a lookup returns null.
      TextView tvBookCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBookCount == null) {
        break missingId;
      }

      id = R.id.tv_list_name;
      TextView tvListName = ViewBindings.findChildViewById(rootView, id);
      if (tvListName == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a MaterialCardView.
      return new ItemBookListBinding((MaterialCardView) rootView, tvBookCount, tvListName);
    }
    // getResourceName turns the int id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
