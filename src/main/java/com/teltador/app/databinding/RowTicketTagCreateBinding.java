/*
 * Binds the create-tag row layout. inflate builds the layout without attaching it, adds it to
 * parent itself when asked, and then passes it to bind. bind looks up the one required TextView
 * and wraps it together with the root. If that view is missing, bind throws a NullPointerException
 * naming its resource. A root of any other type fails the LinearLayout cast.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

/**
 * "Create tag" row: a LinearLayout root with one required text.
 */
public final class RowTicketTagCreateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textCreateTag;

  private RowTicketTagCreateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textCreateTag) {
    this.rootView = rootView;
    this.textCreateTag = textCreateTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTicketTagCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTicketTagCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_ticket_tag_create, parent, false);
    if (attachToParent) {
      // parent is dereferenced here, so passing attachToParent as true with a null parent throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTicketTagCreateBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a failed lookup jump past the return with id still set. The single
    // throw below then serves every required view.
    missingId: {
      id = R.id.text_create_tag;
      TextView textCreateTag = ViewBindings.findChildViewById(rootView, id);
      if (textCreateTag == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws.
      return new RowTicketTagCreateBinding((LinearLayout) rootView, textCreateTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
