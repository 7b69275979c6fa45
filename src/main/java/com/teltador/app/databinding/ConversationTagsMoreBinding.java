/*
 * Wraps the conversation_tags_more layout: a CardView root with a text view for the tag count.
 * inflate creates the tree from the layout resource and passes it to bind. bind either returns a
 * binding with both references or throws when text_tags_size cannot be found.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;

public final class ConversationTagsMoreBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView textTagsSize;

  private ConversationTagsMoreBinding(@NonNull CardView rootView,
      @NonNull TextView textTagsSize) {
    this.rootView = rootView;
    this.textTagsSize = textTagsSize;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationTagsMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationTagsMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params. Attachment happens by hand just after, so
    // the root, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.conversation_tags_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationTagsMoreBinding bind(@NonNull View rootView) {
    int id;
    // id is set before the search, so when the break fires, the code after the block can name
    // text_tags_size in the exception.
    missingId: {
      id = R.id.text_tags_size;
      TextView textTagsSize = ViewBindings.findChildViewById(rootView, id);
      if (textTagsSize == null) {
        break missingId;
      }

      return new ConversationTagsMoreBinding((CardView) rootView, textTagsSize);
    }
    // Turns the int id into its resource name, so the message reads as the view's name and not a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
