/*
 * Gives typed access to the dialog_select_ticket_tag layout: a LinearLayout root with close and
 * done buttons, a search field, a close icon, a search toolbar row and a tag list. inflate builds
 * the tree and passes its root to bind. bind looks up all six children in a fixed order and throws
 * on the first absent one. Only after all six are found does it call the private constructor, so a
 * returned binding never holds a null field.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;
import com.teltador.app.ui.components.Button;
import com.teltador.app.ui.components.Icon;

public final class DialogSelectTicketTagBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final Button buttonDone;

  @NonNull
  public final EditText editSearch;

  @NonNull
  public final Icon iconClose;

  /**
   * This is a child LinearLayout found by id, separate from the root, which is also a
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout llSearchToolbar;

  @NonNull
  public final RecyclerView recyclerTags;

  private DialogSelectTicketTagBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonClose, @NonNull Button buttonDone, @NonNull EditText editSearch,
      @NonNull Icon iconClose, @NonNull LinearLayout llSearchToolbar,
      @NonNull RecyclerView recyclerTags) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.buttonDone = buttonDone;
    this.editSearch = editSearch;
    this.iconClose = iconClose;
    this.llSearchToolbar = llSearchToolbar;
    this.recyclerTags = recyclerTags;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectTicketTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectTicketTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept false so that the returned view is the dialog root. When a parent is
    // passed, it still supplies the layout params.
    View root = inflater.inflate(R.layout.dialog_select_ticket_tag, parent, false);
    if (attachToParent) {
      // A call with attachToParent true and a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectTicketTagBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run button_close, button_done, edit_search, icon_close, ll_search_toolbar,
    // recycler_tags. If both edit_search and recycler_tags are absent, id still holds edit_search
    // when control leaves the block, so that is the name reported.
    missingId: {
      id = R.id.button_close;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.button_done;
      Button buttonDone = ViewBindings.findChildViewById(rootView, id);
      if (buttonDone == null) {
        break missingId;
      }

      id = R.id.edit_search;
      EditText editSearch = ViewBindings.findChildViewById(rootView, id);
      if (editSearch == null) {
        break missingId;
      }

      id = R.id.icon_close;
      Icon iconClose = ViewBindings.findChildViewById(rootView, id);
      if (iconClose == null) {
        break missingId;
      }

      id = R.id.ll_search_toolbar;
      LinearLayout llSearchToolbar = ViewBindings.findChildViewById(rootView, id);
      if (llSearchToolbar == null) {
        break missingId;
      }

      id = R.id.recycler_tags;
      RecyclerView recyclerTags = ViewBindings.findChildViewById(rootView, id);
      if (recyclerTags == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws a ClassCastException.
      return new DialogSelectTicketTagBinding((LinearLayout) rootView, buttonClose, buttonDone,
          editSearch, iconClose, llSearchToolbar, recyclerTags);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
