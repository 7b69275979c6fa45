/*
 * Wraps the row_collapsed_messages layout: a FrameLayout root holding one counter text view.
 * inflate builds the tree and hands it to bind. bind returns a binding with both views, or throws
 * a NullPointerException naming text_counter when that view is absent.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

public final class RowCollapsedMessagesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textCounter;

  private RowCollapsedMessagesBinding(@NonNull FrameLayout rootView,
      @NonNull TextView textCounter) {
    this.rootView = rootView;
    this.textCounter = textCounter;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCollapsedMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCollapsedMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attachment lets a given parent set the layout params, while the returned
    // view stays the row root.
    View root = inflater.inflate(R.layout.row_collapsed_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCollapsedMessagesBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block by break skips the return, so control falls through to the throw with id
    // still holding text_counter.
    missingId: {
      id = R.id.text_counter;
      TextView textCounter = ViewBindings.findChildViewById(rootView, id);
      if (textCounter == null) {
        break missingId;
      }

      // Casting requires the inflated root to be a FrameLayout, unlike the card or linear roots of
      // the other bindings here.
      return new RowCollapsedMessagesBinding((FrameLayout) rootView, textCounter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
