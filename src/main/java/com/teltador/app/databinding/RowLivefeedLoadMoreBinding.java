/*
 * Gives typed access to the three child views of the row_livefeed_load_more layout. Both inflate
 * overloads inflate the layout and hand its root to bind, which looks each child up by id and
 * builds the binding only when all three are found. So once a binding exists, every field holds a
 * view.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

/**
 * Live feed "load more" row: an image, a text and a progress bar, all required.
 */
public final class RowLivefeedLoadMoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageLoadMore;

  @NonNull
  public final ProgressBar progressLoadMore;

  @NonNull
  public final TextView textLoadMore;

  /**
   * Private, so instances come only from bind, which has already found each view.
   */
  private RowLivefeedLoadMoreBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageLoadMore, @NonNull ProgressBar progressLoadMore,
      @NonNull TextView textLoadMore) {
    this.rootView = rootView;
    this.imageLoadMore = imageLoadMore;
    this.progressLoadMore = progressLoadMore;
    this.textLoadMore = textLoadMore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLivefeedLoadMoreBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from one and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLivefeedLoadMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.row_livefeed_load_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLivefeedLoadMoreBinding bind(@NonNull View rootView) {
    int id;
    // The first failed lookup breaks out with its id, which the exception below names.
    missingId: {
      id = R.id.image_load_more;
      ImageView imageLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (imageLoadMore == null) {
        break missingId;
      }

      id = R.id.progress_load_more;
      ProgressBar progressLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMore == null) {
        break missingId;
      }

      id = R.id.text_load_more;
      TextView textLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (textLoadMore == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new RowLivefeedLoadMoreBinding((LinearLayout) rootView, imageLoadMore,
          progressLoadMore, textLoadMore);
    }
    // Reached only through a break, with id holding the first id that was not found;
    // getResourceName turns it into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
