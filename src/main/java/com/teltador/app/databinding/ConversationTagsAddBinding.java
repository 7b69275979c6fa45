/*
 * Wraps the conversation_tags_add layout, which has no child views with ids. bind only checks the
 * root for null and casts it to CardView, so getRoot is the one handle a caller gets.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.teltador.app.R;

public final class ConversationTagsAddBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  private ConversationTagsAddBinding(@NonNull CardView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationTagsAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationTagsAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.conversation_tags_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationTagsAddBinding bind(@NonNull View rootView) {
    // This is the only failure path besides the cast: a null root gives a NullPointerException
    // with the message rootView instead of a failure later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a CardView fails here with a ClassCastException.
    return new ConversationTagsAddBinding((CardView) rootView);
  }
}
