/*
 * Gives typed access to the row_livefeed_activity layout: a LinearLayout root with a card, two
 * images and two text views. Both inflate overloads build the tree and route it through bind. bind
 * resolves all five children in a fixed order before constructing the binding. If any child is
 * absent, bind throws and no binding is returned, so every public field of a returned binding is
 * non-null.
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

public final class RowLivefeedActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardUnRead;

  @NonNull
  public final ImageView imagePictureUrl;

  @NonNull
  public final ImageView imageType;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textDescription;

  private RowLivefeedActivityBinding(@NonNull LinearLayout rootView,
      @NonNull CardView cardUnRead, @NonNull ImageView imagePictureUrl,
      @NonNull ImageView imageType, @NonNull TextView textDate, @NonNull TextView textDescription) {
    this.rootView = rootView;
    this.cardUnRead = cardUnRead;
    this.imagePictureUrl = imagePictureUrl;
    this.imageType = imageType;
    this.textDate = textDate;
    this.textDescription = textDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLivefeedActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLivefeedActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachment off, a given parent still sets the row's layout params. The view passed to
    // bind is always the row root, even when it is attached just after.
    View root = inflater.inflate(R.layout.row_livefeed_activity, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true; a null parent then fails with a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLivefeedActivityBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run card_un_read, image_picture_url, image_type, text_date, text_description.
    // Each stores its id first, so if image_type and text_date are both absent, the break leaves
    // id at image_type and that name is reported.
    missingId: {
      id = R.id.card_un_read;
      CardView cardUnRead = ViewBindings.findChildViewById(rootView, id);
      if (cardUnRead == null) {
        break missingId;
      }

      id = R.id.image_picture_url;
      ImageView imagePictureUrl = ViewBindings.findChildViewById(rootView, id);
      if (imagePictureUrl == null) {
        break missingId;
      }

      id = R.id.image_type;
      ImageView imageType = ViewBindings.findChildViewById(rootView, id);
      if (imageType == null) {
        break missingId;
      }

      id = R.id.text_date;
      TextView textDate = ViewBindings.findChildViewById(rootView, id);
      if (textDate == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDescription == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, and a different root type throws a
      // ClassCastException here.
      return new RowLivefeedActivityBinding((LinearLayout) rootView, cardUnRead, imagePictureUrl,
          imageType, textDate, textDescription);
    }
    // The int id is converted to its resource name, so the exception message names the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
