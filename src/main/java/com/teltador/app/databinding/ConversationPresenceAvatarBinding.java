/*
 * Wraps the conversation_presence_avatar layout: a CardView root with one presence image. inflate
 * builds the tree and hands it to bind. bind fails with a NullPointerException naming
 * image_presence when that view is absent; otherwise it returns a binding holding both views.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

public final class ConversationPresenceAvatarBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imagePresence;

  private ConversationPresenceAvatarBinding(@NonNull CardView rootView,
      @NonNull ImageView imagePresence) {
    this.rootView = rootView;
    this.imagePresence = imagePresence;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationPresenceAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationPresenceAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachment off still lets a non-null parent shape the root's layout params.
    // The optional addView that follows keeps the return value the card itself.
    View root = inflater.inflate(R.layout.conversation_presence_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationPresenceAvatarBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, the only id this block can leave behind for the error message is
    // image_presence.
    missingId: {
      id = R.id.image_presence;
      ImageView imagePresence = ViewBindings.findChildViewById(rootView, id);
      if (imagePresence == null) {
        break missingId;
      }

      // Throws ClassCastException unless the inflated root is a CardView.
      return new ConversationPresenceAvatarBinding((CardView) rootView, imagePresence);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
