/*
 * Gives typed access to the seven child views of the activity_sim_info layout under a LinearLayout
 * root: five buttons (ask, askExpiry, manual, manualExpiry, pick) and two TextViews (info,
 * result). Inflation goes through bind, which can also wrap a tree inflated elsewhere. bind
 * resolves the ids in name order and throws on the first absent one, so a returned instance always
 * has all seven views.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsavio.pocptt.R;

public final class ActivitySimInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button ask;

  @NonNull
  public final Button askExpiry;

  @NonNull
  public final TextView info;

  @NonNull
  public final Button manual;

  @NonNull
  public final Button manualExpiry;

  @NonNull
  public final Button pick;

  @NonNull
  public final TextView result;

  private ActivitySimInfoBinding(@NonNull LinearLayout rootView, @NonNull Button ask,
      @NonNull Button askExpiry, @NonNull TextView info, @NonNull Button manual,
      @NonNull Button manualExpiry, @NonNull Button pick, @NonNull TextView result) {
    this.rootView = rootView;
    this.ask = ask;
    this.askExpiry = askExpiry;
    this.info = info;
    this.manual = manual;
    this.manualExpiry = manualExpiry;
    this.pick = pick;
    this.result = result;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root receives no layout params until something adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout's own root instead of parent; attaching is done below
    // only on request, and then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_sim_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimInfoBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block, and id then names the missing view: R.id.manual if
    // ask, askExpiry and info were found but manual was not.
    missingId: {
      id = R.id.ask;
      Button ask = ViewBindings.findChildViewById(rootView, id);
      if (ask == null) {
        break missingId;
      }

      id = R.id.askExpiry;
      Button askExpiry = ViewBindings.findChildViewById(rootView, id);
      if (askExpiry == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.manual;
      Button manual = ViewBindings.findChildViewById(rootView, id);
      if (manual == null) {
        break missingId;
      }

      id = R.id.manualExpiry;
      Button manualExpiry = ViewBindings.findChildViewById(rootView, id);
      if (manualExpiry == null) {
        break missingId;
      }

      id = R.id.pick;
      Button pick = ViewBindings.findChildViewById(rootView, id);
      if (pick == null) {
        break missingId;
      }

      id = R.id.result;
      TextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      return new ActivitySimInfoBinding((LinearLayout) rootView, ask, askExpiry, info, manual,
          manualExpiry, pick, result);
    }
    // getResourceName expands the int id to package:id/name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
