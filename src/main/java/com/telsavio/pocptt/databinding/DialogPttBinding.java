/*
 * Gives typed access to the two EditText fields, dlgDown and dlgUp, under the layout's
 * LinearLayout root. inflate builds the tree and passes it to bind, which checks dlgDown before
 * dlgUp and throws NullPointerException naming the first missing one.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsavio.pocptt.R;

/**
 * View binding for {@code R.layout.dialog_ptt}.
 */
public final class DialogPttBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText dlgDown;

  @NonNull
  public final EditText dlgUp;

  private DialogPttBinding(@NonNull LinearLayout rootView, @NonNull EditText dlgDown,
      @NonNull EditText dlgUp) {
    this.rootView = rootView;
    this.dlgDown = dlgDown;
    this.dlgUp = dlgUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPttBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPttBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout's root; when attachToParent is true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.dialog_ptt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPttBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dlgDown;
      EditText dlgDown = ViewBindings.findChildViewById(rootView, id);
      if (dlgDown == null) {
        break missingId;
      }

      id = R.id.dlgUp;
      EditText dlgUp = ViewBindings.findChildViewById(rootView, id);
      if (dlgUp == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogPttBinding((LinearLayout) rootView, dlgDown, dlgUp);
    }
    // Reached only after a break, with id naming the missing field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
