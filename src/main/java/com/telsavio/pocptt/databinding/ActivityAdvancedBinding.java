/*
 * Wraps the activity_advanced layout so callers reach its root LinearLayout and two child views
 * through typed fields instead of repeated ID lookups. Either inflate overload builds the view
 * tree and passes it to bind. bind finds each child once and fails on the first absent ID, and it
 * can also be called on a tree inflated elsewhere.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsavio.pocptt.R;

public final class ActivityAdvancedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final TextView title;

  private ActivityAdvancedBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rows,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.rows = rows;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here, and attaching is done separately, so the
    // layout's own root is what bind receives; parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_advanced, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdvancedBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = R.id.rows;
      LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the supplied root itself to be a LinearLayout; any other root class
      // throws ClassCastException here.
      return new ActivityAdvancedBinding((LinearLayout) rootView, rows, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
