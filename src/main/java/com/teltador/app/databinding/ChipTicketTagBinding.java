/*
 * Gives typed access to a tag chip whose root is a CardView holding a close image and a tag-name
 * text. inflate creates the tree from R.layout.chip_ticket_tag, and bind checks both children
 * before building the immutable binding.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

public final class ChipTicketTagBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imageClose;

  @NonNull
  public final TextView textTagName;

  private ChipTicketTagBinding(@NonNull CardView rootView, @NonNull ImageView imageClose,
      @NonNull TextView textTagName) {
    this.rootView = rootView;
    this.imageClose = imageClose;
    this.textTagName = textTagName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChipTicketTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChipTicketTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the code below, so the parent only supplies layout params and the
    // result is always the chip's own root.
    View root = inflater.inflate(R.layout.chip_ticket_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChipTicketTagBinding bind(@NonNull View rootView) {
    int id;
    // The close image is checked before the name text. If both are absent, id still holds
    // image_close when the block is left, and that name goes into the exception.
    missingId: {
      id = R.id.image_close;
      ImageView imageClose = ViewBindings.findChildViewById(rootView, id);
      if (imageClose == null) {
        break missingId;
      }

      id = R.id.text_tag_name;
      TextView textTagName = ViewBindings.findChildViewById(rootView, id);
      if (textTagName == null) {
        break missingId;
      }

      // The root must be a CardView, or this cast throws a ClassCastException.
      return new ChipTicketTagBinding((CardView) rootView, imageClose, textTagName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
