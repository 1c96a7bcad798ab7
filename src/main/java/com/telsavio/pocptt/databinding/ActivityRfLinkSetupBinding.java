/*
 * Gives typed access to the 26 child views of the activity_rf_link_setup layout, whose root is a
 * ScrollView: eight buttons, three check boxes, four EditText inputs, seven TextViews, two seek
 * bars, a progress bar and one LinearLayout. Both inflate methods create the tree and pass it to
 * bind, which can also wrap a tree inflated elsewhere. bind resolves every id in a fixed order and
 * throws NullPointerException naming the first absent view, so an instance exists only when the
 * whole layout matched. After that the object only holds the references, and getRoot returns the
 * ScrollView.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsavio.pocptt.R;

public final class ActivityRfLinkSetupBinding implements ViewBinding {
  /**
   * Reachable only through getRoot, which narrows the ViewBinding return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button chApply;

  /**
   * chCtcss, chRx, chSq and chTx are the layout's four EditText inputs; this class reads none of
   * them and does no parsing, so their text is whatever the user typed.
   */
  @NonNull
  public final EditText chCtcss;

  @NonNull
  public final TextView chMsg;

  @NonNull
  public final CheckBox chNarrow;

  @NonNull
  public final CheckBox chPower;

  @NonNull
  public final EditText chRx;

  @NonNull
  public final EditText chSq;

  @NonNull
  public final Button chTest;

  @NonNull
  public final EditText chTx;

  @NonNull
  public final TextView chanAlt;

  /**
   * A LinearLayout, the only ViewGroup among the bound views apart from the root.
   */
  @NonNull
  public final LinearLayout knobBlock;

  @NonNull
  public final Button knobNext;

  @NonNull
  public final Button knobPrev;

  @NonNull
  public final ProgressBar meter;

  @NonNull
  public final TextView meterText;

  @NonNull
  public final Button reset;

  @NonNull
  public final CheckBox rfLink;

  @NonNull
  public final Button rfProbe;

  /**
   * One of two SeekBars, the other being txGain; this class sets no listener or range on either.
   */
  @NonNull
  public final SeekBar rxGain;

  @NonNull
  public final TextView rxGainText;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView state;

  @NonNull
  public final SeekBar txGain;

  @NonNull
  public final TextView txGainText;

  @NonNull
  public final TextView vendorMsg;

  private ActivityRfLinkSetupBinding(@NonNull ScrollView rootView, @NonNull Button cancel,
      @NonNull Button chApply, @NonNull EditText chCtcss, @NonNull TextView chMsg,
      @NonNull CheckBox chNarrow, @NonNull CheckBox chPower, @NonNull EditText chRx,
      @NonNull EditText chSq, @NonNull Button chTest, @NonNull EditText chTx,
      @NonNull TextView chanAlt, @NonNull LinearLayout knobBlock, @NonNull Button knobNext,
      @NonNull Button knobPrev, @NonNull ProgressBar meter, @NonNull TextView meterText,
      @NonNull Button reset, @NonNull CheckBox rfLink, @NonNull Button rfProbe,
      @NonNull SeekBar rxGain, @NonNull TextView rxGainText, @NonNull Button save,
      @NonNull TextView state, @NonNull SeekBar txGain, @NonNull TextView txGainText,
      @NonNull TextView vendorMsg) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.chApply = chApply;
    this.chCtcss = chCtcss;
    this.chMsg = chMsg;
    this.chNarrow = chNarrow;
    this.chPower = chPower;
    this.chRx = chRx;
    this.chSq = chSq;
    this.chTest = chTest;
    this.chTx = chTx;
    this.chanAlt = chanAlt;
    this.knobBlock = knobBlock;
    this.knobNext = knobNext;
    this.knobPrev = knobPrev;
    this.meter = meter;
    this.meterText = meterText;
    this.reset = reset;
    this.rfLink = rfLink;
    this.rfProbe = rfProbe;
    this.rxGain = rxGain;
    this.rxGainText = rxGainText;
    this.save = save;
    this.state = state;
    this.txGain = txGain;
    this.txGainText = txGainText;
    this.vendorMsg = vendorMsg;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRfLinkSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater creates no layout params for the root, so its layout_
    // attributes have no effect until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRfLinkSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the layout's root rather than parent, while
    // still using parent to build its layout params; attaching, when asked for, is done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_rf_link_setup, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since this call dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRfLinkSetupBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup, so after a break it still holds the id that failed and the
    // exception can name it.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the constructor and reaching
    // the throw below.
    missingId: {
      // Lookups run in ASCII order of the id names, so chTx comes before chanAlt because uppercase
      // letters sort before lowercase. If several views are absent, only the first in this order
      // is reported: with both chRx and save missing, the message names chRx.
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.chApply;
      Button chApply = ViewBindings.findChildViewById(rootView, id);
      if (chApply == null) {
        break missingId;
      }

      id = R.id.chCtcss;
      EditText chCtcss = ViewBindings.findChildViewById(rootView, id);
      if (chCtcss == null) {
        break missingId;
      }

      id = R.id.chMsg;
      TextView chMsg = ViewBindings.findChildViewById(rootView, id);
      if (chMsg == null) {
        break missingId;
      }

      id = R.id.chNarrow;
      CheckBox chNarrow = ViewBindings.findChildViewById(rootView, id);
      if (chNarrow == null) {
        break missingId;
      }

      id = R.id.chPower;
      CheckBox chPower = ViewBindings.findChildViewById(rootView, id);
      if (chPower == null) {
        break missingId;
      }

      id = R.id.chRx;
      EditText chRx = ViewBindings.findChildViewById(rootView, id);
      if (chRx == null) {
        break missingId;
      }

      id = R.id.chSq;
      EditText chSq = ViewBindings.findChildViewById(rootView, id);
      if (chSq == null) {
        break missingId;
      }

      id = R.id.chTest;
      Button chTest = ViewBindings.findChildViewById(rootView, id);
      if (chTest == null) {
        break missingId;
      }

      id = R.id.chTx;
      EditText chTx = ViewBindings.findChildViewById(rootView, id);
      if (chTx == null) {
        break missingId;
      }

      id = R.id.chanAlt;
      TextView chanAlt = ViewBindings.findChildViewById(rootView, id);
      if (chanAlt == null) {
        break missingId;
      }

      id = R.id.knobBlock;
      LinearLayout knobBlock = ViewBindings.findChildViewById(rootView, id);
      if (knobBlock == null) {
        break missingId;
      }

      id = R.id.knobNext;
      Button knobNext = ViewBindings.findChildViewById(rootView, id);
      if (knobNext == null) {
        break missingId;
      }

      id = R.id.knobPrev;
      Button knobPrev = ViewBindings.findChildViewById(rootView, id);
      if (knobPrev == null) {
        break missingId;
      }

      id = R.id.meter;
      ProgressBar meter = ViewBindings.findChildViewById(rootView, id);
      if (meter == null) {
        break missingId;
      }

      id = R.id.meterText;
      TextView meterText = ViewBindings.findChildViewById(rootView, id);
      if (meterText == null) {
        break missingId;
      }

      id = R.id.reset;
      Button reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.rfLink;
      CheckBox rfLink = ViewBindings.findChildViewById(rootView, id);
      if (rfLink == null) {
        break missingId;
      }

      id = R.id.rfProbe;
      Button rfProbe = ViewBindings.findChildViewById(rootView, id);
      if (rfProbe == null) {
        break missingId;
      }

      id = R.id.rxGain;
      SeekBar rxGain = ViewBindings.findChildViewById(rootView, id);
      if (rxGain == null) {
        break missingId;
      }

      id = R.id.rxGainText;
      TextView rxGainText = ViewBindings.findChildViewById(rootView, id);
      if (rxGainText == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.txGain;
      SeekBar txGain = ViewBindings.findChildViewById(rootView, id);
      if (txGain == null) {
        break missingId;
      }

      id = R.id.txGainText;
      TextView txGainText = ViewBindings.findChildViewById(rootView, id);
      if (txGainText == null) {
        break missingId;
      }

      id = R.id.vendorMsg;
      TextView vendorMsg = ViewBindings.findChildViewById(rootView, id);
      if (vendorMsg == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a ScrollView.
      return new ActivityRfLinkSetupBinding((ScrollView) rootView, cancel, chApply, chCtcss, chMsg,
          chNarrow, chPower, chRx, chSq, chTest, chTx, chanAlt, knobBlock, knobNext, knobPrev,
          meter, meterText, reset, rfLink, rfProbe, rxGain, rxGainText, save, state, txGain,
          txGainText, vendorMsg);
    }
    // getResourceName turns the int id into a full name of the form package:id/name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
