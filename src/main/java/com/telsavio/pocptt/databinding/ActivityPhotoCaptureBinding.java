/*
 * Wraps the activity_photo_capture layout so a capture screen reaches its FrameLayout root and
 * nine child views through typed fields. inflate builds the tree from
 * R.layout.activity_photo_capture and hands it to bind. bind looks up the children in field order
 * and constructs the binding only when all nine exist. It can also be called directly on a tree
 * inflated elsewhere.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsavio.pocptt.R;

public final class ActivityPhotoCaptureBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnCapture;

  @NonNull
  public final Button btnFlip;

  @NonNull
  public final Button btnRetake;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final TextView hint;

  /**
   * Typed ImageView, so the element at R.id.preview must be an ImageView or subclass; a different
   * class fails with ClassCastException in bind rather than the missing-view exception.
   */
  @NonNull
  public final ImageView preview;

  /**
   * previewBar and reviewBar are both LinearLayouts, so swapping their IDs in the layout would
   * still bind without error; type checks only catch a wrong class, not a swap.
   */
  @NonNull
  public final LinearLayout previewBar;

  @NonNull
  public final LinearLayout reviewBar;

  private ActivityPhotoCaptureBinding(@NonNull FrameLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnCapture, @NonNull Button btnFlip, @NonNull Button btnRetake,
      @NonNull Button btnSend, @NonNull TextView hint, @NonNull ImageView preview,
      @NonNull LinearLayout previewBar, @NonNull LinearLayout reviewBar) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCapture = btnCapture;
    this.btnFlip = btnFlip;
    this.btnRetake = btnRetake;
    this.btnSend = btnSend;
    this.hint = hint;
    this.preview = preview;
    this.previewBar = previewBar;
    this.reviewBar = reviewBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the returned view is the layout root that bind casts, and
    // a parent, if given, only shapes layout params; attachToParent true therefore needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_photo_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoCaptureBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by resource name.
    int id;
    // Leaving the block by break skips construction, and id still names the lookup that failed;
    // for example, a missing btnSend leaves id at R.id.btnSend after four successful lookups.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCapture;
      Button btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnFlip;
      Button btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btnRetake;
      Button btnRetake = ViewBindings.findChildViewById(rootView, id);
      if (btnRetake == null) {
        break missingId;
      }

      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewBar;
      LinearLayout previewBar = ViewBindings.findChildViewById(rootView, id);
      if (previewBar == null) {
        break missingId;
      }

      id = R.id.reviewBar;
      LinearLayout reviewBar = ViewBindings.findChildViewById(rootView, id);
      if (reviewBar == null) {
        break missingId;
      }

      // The root cast requires the supplied view to be a FrameLayout; any other root class throws
      // ClassCastException after all child lookups have already succeeded.
      return new ActivityPhotoCaptureBinding((FrameLayout) rootView, btnCancel, btnCapture, btnFlip,
          btnRetake, btnSend, hint, preview, previewBar, reviewBar);
    }
    // The message carries the resource name in package:type/entry form, such as an entry ending in
    // :id/hint when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
