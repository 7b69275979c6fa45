/*
 * Wraps the row_conversation_status layout: a LinearLayout root with a status card, an arrow image
 * and two text views, one for activity and one for status. inflate builds the tree and hands its
 * root to bind. bind checks all four children in order and throws on the first absent one. Fields
 * are final and set only after every lookup succeeds.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

public final class RowConversationStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardStatus;

  @NonNull
  public final ImageView imageArrow;

  @NonNull
  public final TextView textActivity;

  @NonNull
  public final TextView textStatus;

  private RowConversationStatusBinding(@NonNull LinearLayout rootView,
      @NonNull CardView cardStatus, @NonNull ImageView imageArrow,
      @NonNull TextView textActivity, @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.cardStatus = cardStatus;
    this.imageArrow = imageArrow;
    this.textActivity = textActivity;
    this.textStatus = textStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowConversationStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowConversationStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is deliberately false so that bind gets the row root. The optional parent still
    // supplies layout params, and the addView below attaches the row when asked.
    View root = inflater.inflate(R.layout.row_conversation_status, parent, false);
    if (attachToParent) {
      // Fails with a NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowConversationStatusBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run card_status, image_arrow, text_activity, text_status. If text_activity and
    // text_status are both absent, id holds text_activity at the break, so that is the name
    // reported.
    missingId: {
      id = R.id.card_status;
      CardView cardStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }

      id = R.id.image_arrow;
      ImageView imageArrow = ViewBindings.findChildViewById(rootView, id);
      if (imageArrow == null) {
        break missingId;
      }

      id = R.id.text_activity;
      TextView textActivity = ViewBindings.findChildViewById(rootView, id);
      if (textActivity == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      return new RowConversationStatusBinding((LinearLayout) rootView, cardStatus, imageArrow,
          textActivity, textStatus);
    }
    // getResourceName maps the int id to its package:type/entry form, so the exception names the
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
