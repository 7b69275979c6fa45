/*
 * Gives typed access to the row_conversation_presence layout: a LinearLayout root containing a
 * card, an inner LinearLayout and a text view. inflate creates the tree and passes it to bind.
 * bind finds the three children in a fixed order and returns the binding once all are present. If
 * any is absent, it throws a NullPointerException that names the first one not found.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

public final class RowConversationPresenceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardPresence;

  @NonNull
  public final LinearLayout layoutPresence;

  @NonNull
  public final TextView textPresence;

  private RowConversationPresenceBinding(@NonNull LinearLayout rootView,
      @NonNull CardView cardPresence, @NonNull LinearLayout layoutPresence,
      @NonNull TextView textPresence) {
    this.rootView = rootView;
    this.cardPresence = cardPresence;
    this.layoutPresence = layoutPresence;
    this.textPresence = textPresence;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowConversationPresenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowConversationPresenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only shapes the root's layout params here. Attachment is left to the
    // addView below, so the value handed to bind is always the row root.
    View root = inflater.inflate(R.layout.row_conversation_presence, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowConversationPresenceBinding bind(@NonNull View rootView) {
    int id;
    // The order is card_presence, layout_presence, text_presence. If the card and the text are
    // both absent, only card_presence is reported, since the first break ends the search.
    missingId: {
      id = R.id.card_presence;
      CardView cardPresence = ViewBindings.findChildViewById(rootView, id);
      if (cardPresence == null) {
        break missingId;
      }

      id = R.id.layout_presence;
      LinearLayout layoutPresence = ViewBindings.findChildViewById(rootView, id);
      if (layoutPresence == null) {
        break missingId;
      }

      id = R.id.text_presence;
      TextView textPresence = ViewBindings.findChildViewById(rootView, id);
      if (textPresence == null) {
        break missingId;
      }

      // Both the root and layoutPresence are LinearLayouts. The root comes from this cast, while
      // layoutPresence was found by id, so they are separate views.
      return new RowConversationPresenceBinding((LinearLayout) rootView, cardPresence,
          layoutPresence, textPresence);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
