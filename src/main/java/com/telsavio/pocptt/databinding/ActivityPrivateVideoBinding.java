/*
 * Gives typed access to the seven child views of the activity_private_video layout, whose root is
 * a FrameLayout. Both inflate methods build the view tree and pass it to bind, which can also wrap
 * a tree inflated elsewhere. bind looks up each id in turn and throws on the first one that is
 * absent. The resulting object only holds references, and getRoot hands back the root for
 * setContentView or for adding to a container.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsavio.pocptt.R;

public final class ActivityPrivateVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button hangUp;

  @NonNull
  public final Button myCam;

  @NonNull
  public final ImageView peerView;

  @NonNull
  public final Button pip;

  @NonNull
  public final ImageView selfView;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView who;

  /**
   * Private, so bind is the only caller, and bind runs it only after all seven lookups have
   * returned views.
   */
  private ActivityPrivateVideoBinding(@NonNull FrameLayout rootView, @NonNull Button hangUp,
      @NonNull Button myCam, @NonNull ImageView peerView, @NonNull Button pip,
      @NonNull ImageView selfView, @NonNull TextView status, @NonNull TextView who) {
    this.rootView = rootView;
    this.hangUp = hangUp;
    this.myCam = myCam;
    this.peerView = peerView;
    this.pip = pip;
    this.selfView = selfView;
    this.status = status;
    this.who = who;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivateVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivateVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout's own root, sized by parent's
    // layout params, rather than parent itself; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_private_video, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivateVideoBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the id of the first view that was not
    // found.
    int id;
    missingId: {
      id = R.id.hangUp;
      Button hangUp = ViewBindings.findChildViewById(rootView, id);
      if (hangUp == null) {
        break missingId;
      }

      id = R.id.myCam;
      Button myCam = ViewBindings.findChildViewById(rootView, id);
      if (myCam == null) {
        break missingId;
      }

      id = R.id.peerView;
      ImageView peerView = ViewBindings.findChildViewById(rootView, id);
      if (peerView == null) {
        break missingId;
      }

      id = R.id.pip;
      Button pip = ViewBindings.findChildViewById(rootView, id);
      if (pip == null) {
        break missingId;
      }

      id = R.id.selfView;
      ImageView selfView = ViewBindings.findChildViewById(rootView, id);
      if (selfView == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a FrameLayout.
      return new ActivityPrivateVideoBinding((FrameLayout) rootView, hangUp, myCam, peerView, pip,
          selfView, status, who);
    }
    // Turns the int id into its full resource name, of the form package:id/who when the last
    // lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
