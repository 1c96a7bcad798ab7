/*
 * Wraps the item_compact_choice layout, whose only bound view is its root, so bind performs no id
 * lookups and only checks and casts the root.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telsavio.pocptt.R;

/**
 * View binding for {@code R.layout.item_compact_choice}, whose root is a single
 * CheckedTextView.
 */
public final class ItemCompactChoiceBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  private ItemCompactChoiceBinding(@NonNull CheckedTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCompactChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's layout_ attributes yield no layout params here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCompactChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the root itself rather than parent; a true
    // attachToParent then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_compact_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCompactChoiceBinding bind(@NonNull View rootView) {
    // Casting null would not throw, so this explicit check keeps a null root out of the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout's root is not a CheckedTextView.
    return new ItemCompactChoiceBinding((CheckedTextView) rootView);
  }
}
