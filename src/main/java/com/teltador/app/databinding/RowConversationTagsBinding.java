/*
 * Wraps the row_conversation_tags layout, which has no child views with ids. The binding holds
 * only the LinearLayout root, and bind performs just a null check and a cast.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.teltador.app.R;

public final class RowConversationTagsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private RowConversationTagsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowConversationTagsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowConversationTagsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is handled by hand after inflation, so the returned root is this row and not the
    // parent.
    View root = inflater.inflate(R.layout.row_conversation_tags, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowConversationTagsBinding bind(@NonNull View rootView) {
    // This explicit check is the only null guard. It gives a NullPointerException with the message
    // rootView before the cast is reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a LinearLayout throws a ClassCastException here.
    return new RowConversationTagsBinding((LinearLayout) rootView);
  }
}
