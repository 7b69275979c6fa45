/*
 * Gives typed access to the nine views of the activity_livefeed layout: the LinearLayout root plus
 * the toolbar, back and filter icons, filter spinner, list, loader and empty-state views. Both
 * inflate overloads build the tree from R.layout.activity_livefeed and pass its root to bind. bind
 * resolves all eight child views and either returns a fully filled instance or throws. Since every
 * field is final and set only in the private constructor, a binding always refers to the one tree
 * it was built from.
 */
package com.teltador.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltador.app.R;
import com.teltador.app.ui.components.TeltadorSpinner;
import com.teltador.app.ui.components.Icon;

public final class ActivityLivefeedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout frameEmptyState;

  @NonNull
  public final Icon iconBack;

  @NonNull
  public final Icon iconFilter;

  @NonNull
  public final ProgressBar progressLoader;

  @NonNull
  public final RecyclerView recyclerLivefeed;

  @NonNull
  public final TeltadorSpinner spinnerFilter;

  @NonNull
  public final TextView textEmptyState;

  @NonNull
  public final Toolbar toolbarLivefeed;

  private ActivityLivefeedBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout frameEmptyState, @NonNull Icon iconBack, @NonNull Icon iconFilter,
      @NonNull ProgressBar progressLoader, @NonNull RecyclerView recyclerLivefeed,
      @NonNull TeltadorSpinner spinnerFilter, @NonNull TextView textEmptyState,
      @NonNull Toolbar toolbarLivefeed) {
    this.rootView = rootView;
    this.frameEmptyState = frameEmptyState;
    this.iconBack = iconBack;
    this.iconFilter = iconFilter;
    this.progressLoader = progressLoader;
    this.recyclerLivefeed = recyclerLivefeed;
    this.spinnerFilter = spinnerFilter;
    this.textEmptyState = textEmptyState;
    this.toolbarLivefeed = toolbarLivefeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLivefeedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, and the root is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLivefeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here, even when a parent is given. The parent still supplies
    // layout params, and attaching by hand below keeps the returned view the layout root rather
    // than the parent.
    View root = inflater.inflate(R.layout.activity_livefeed, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so a null parent in that case fails with a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLivefeedBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so a break leaves id holding the first view not
    // found. The order is fixed: if icon_back and toolbar_livefeed are both absent, icon_back is
    // the one reported.
    missingId: {
      id = R.id.frame_empty_state;
      FrameLayout frameEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (frameEmptyState == null) {
        break missingId;
      }

      id = R.id.icon_back;
      Icon iconBack = ViewBindings.findChildViewById(rootView, id);
      if (iconBack == null) {
        break missingId;
      }

      id = R.id.icon_filter;
      Icon iconFilter = ViewBindings.findChildViewById(rootView, id);
      if (iconFilter == null) {
        break missingId;
      }

      id = R.id.progress_loader;
      ProgressBar progressLoader = ViewBindings.findChildViewById(rootView, id);
      if (progressLoader == null) {
        break missingId;
      }

      id = R.id.recycler_livefeed;
      RecyclerView recyclerLivefeed = ViewBindings.findChildViewById(rootView, id);
      if (recyclerLivefeed == null) {
        break missingId;
      }

      id = R.id.spinner_filter;
      TeltadorSpinner spinnerFilter = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFilter == null) {
        break missingId;
      }

      id = R.id.text_empty_state;
      TextView textEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyState == null) {
        break missingId;
      }

      id = R.id.toolbar_livefeed;
      Toolbar toolbarLivefeed = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLivefeed == null) {
        break missingId;
      }

      return new ActivityLivefeedBinding((LinearLayout) rootView, frameEmptyState, iconBack,
          iconFilter, progressLoader, recyclerLivefeed, spinnerFilter, textEmptyState,
          toolbarLivefeed);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message ends in
    // something like id/icon_filter instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
