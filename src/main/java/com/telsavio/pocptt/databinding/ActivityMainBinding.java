/*
 * Gives the main screen typed, non-null references to the 49 child views listed below, under a
 * FrameLayout root. The inflate overloads build the tree from R.layout.activity_main and hand it
 * to bind. bind resolves the children in field order and passes them to the private constructor.
 * If an ID is absent, bind stops at that lookup and throws an exception naming it. A host either
 * calls inflate and then shows getRoot(), or calls bind on a tree it already inflated; each call
 * yields a new binding over that tree.
 */
package com.telsavio.pocptt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsavio.pocptt.R;
import com.telsavio.pocptt.RxMeterView;

import org.osmdroid.views.MapView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, whose narrower FrameLayout return type holds
   * because bind casts the supplied root to FrameLayout before construction.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The a11y, dup and pwr groups each pair a LinearLayout field with at least one Button. The
   * binding only holds these references and sets no visibility, text or listeners on them, so all
   * such behaviour lives in the code that holds the binding.
   */
  @NonNull
  public final LinearLayout a11yBanner;

  @NonNull
  public final Button a11yFix;

  @NonNull
  public final Button a11yHide;

  @NonNull
  public final LinearLayout actionRow;

  @NonNull
  public final LinearLayout bottomNav;

  /**
   * Typed as plain View, so the lookup accepts any view class at this ID. For the other fields, a
   * view of the wrong class fails with ClassCastException inside bind.
   */
  @NonNull
  public final View bottomNavDivider;

  @NonNull
  public final Button btnActionCam;

  @NonNull
  public final Button btnPhoto;

  @NonNull
  public final Button btnReplayRow;

  @NonNull
  public final Button btnVideo;

  @NonNull
  public final TextView camBadge;

  @NonNull
  public final LinearLayout channelBar;

  @NonNull
  public final Button channelBtn;

  @NonNull
  public final LinearLayout dupBanner;

  @NonNull
  public final Button dupRetry;

  @NonNull
  public final TextView dupText;

  @NonNull
  public final Button exit;

  @NonNull
  public final ImageView gpsBadge;

  @NonNull
  public final LinearLayout lastHeardList;

  @NonNull
  public final LinearLayout lastHeardPanel;

  @NonNull
  public final ScrollView lastHeardScroll;

  @NonNull
  public final TextView lastHeardTitle;

  @NonNull
  public final TextView linkBadge;

  @NonNull
  public final FrameLayout mapArea;

  @NonNull
  public final Button mapRecenter;

  /**
   * Typed as osmdroid's MapView, so the layout element must be that class or a subclass. No map
   * lifecycle calls such as onResume or onPause are made here.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView muteBadge;

  @NonNull
  public final TextView navCamera;

  @NonNull
  public final TextView navReplay;

  @NonNull
  public final TextView navRoom;

  @NonNull
  public final TextView navSettings;

  @NonNull
  public final ImageView photoPreview;

  @NonNull
  public final FrameLayout photoPreviewWrap;

  @NonNull
  public final ImageView pipImage;

  @NonNull
  public final Button pipStop;

  @NonNull
  public final LinearLayout pipWrap;

  @NonNull
  public final FrameLayout pttArea;

  /**
   * Declared as AppCompatButton rather than Button, so holders can use AppCompat-specific methods
   * without a cast, and the layout element must be that class or a subclass.
   */
  @NonNull
  public final AppCompatButton pttButton;

  @NonNull
  public final LinearLayout pwrBanner;

  @NonNull
  public final Button pwrFix;

  @NonNull
  public final Button pwrHide;

  @NonNull
  public final TextView pwrText;

  @NonNull
  public final TextView recBadge;

  @NonNull
  public final Button replayBtn;

  @NonNull
  public final Button roomUsersBtn;

  /**
   * RxMeterView is the app's own view class; the lookup in bind requires the element at
   * R.id.rxMeter to be that class or a subclass.
   */
  @NonNull
  public final RxMeterView rxMeter;

  @NonNull
  public final Button settings;

  @NonNull
  public final TextView sosBanner;

  @NonNull
  public final TextView status;

  /**
   * Private, so instances only come from bind after every lookup has succeeded. Arguments are
   * matched by position, and many share a type (for example, 18 Buttons), so swapping two of them
   * in the call would still compile but wire the wrong views to fields.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout a11yBanner,
      @NonNull Button a11yFix, @NonNull Button a11yHide, @NonNull LinearLayout actionRow,
      @NonNull LinearLayout bottomNav, @NonNull View bottomNavDivider, @NonNull Button btnActionCam,
      @NonNull Button btnPhoto, @NonNull Button btnReplayRow, @NonNull Button btnVideo,
      @NonNull TextView camBadge, @NonNull LinearLayout channelBar, @NonNull Button channelBtn,
      @NonNull LinearLayout dupBanner, @NonNull Button dupRetry, @NonNull TextView dupText,
      @NonNull Button exit, @NonNull ImageView gpsBadge, @NonNull LinearLayout lastHeardList,
      @NonNull LinearLayout lastHeardPanel, @NonNull ScrollView lastHeardScroll,
      @NonNull TextView lastHeardTitle, @NonNull TextView linkBadge, @NonNull FrameLayout mapArea,
      @NonNull Button mapRecenter, @NonNull MapView mapView, @NonNull TextView muteBadge,
      @NonNull TextView navCamera, @NonNull TextView navReplay, @NonNull TextView navRoom,
      @NonNull TextView navSettings, @NonNull ImageView photoPreview,
      @NonNull FrameLayout photoPreviewWrap, @NonNull ImageView pipImage, @NonNull Button pipStop,
      @NonNull LinearLayout pipWrap, @NonNull FrameLayout pttArea,
      @NonNull AppCompatButton pttButton, @NonNull LinearLayout pwrBanner, @NonNull Button pwrFix,
      @NonNull Button pwrHide, @NonNull TextView pwrText, @NonNull TextView recBadge,
      @NonNull Button replayBtn, @NonNull Button roomUsersBtn, @NonNull RxMeterView rxMeter,
      @NonNull Button settings, @NonNull TextView sosBanner, @NonNull TextView status) {
    this.rootView = rootView;
    this.a11yBanner = a11yBanner;
    this.a11yFix = a11yFix;
    this.a11yHide = a11yHide;
    this.actionRow = actionRow;
    this.bottomNav = bottomNav;
    this.bottomNavDivider = bottomNavDivider;
    this.btnActionCam = btnActionCam;
    this.btnPhoto = btnPhoto;
    this.btnReplayRow = btnReplayRow;
    this.btnVideo = btnVideo;
    this.camBadge = camBadge;
    this.channelBar = channelBar;
    this.channelBtn = channelBtn;
    this.dupBanner = dupBanner;
    this.dupRetry = dupRetry;
    this.dupText = dupText;
    this.exit = exit;
    this.gpsBadge = gpsBadge;
    this.lastHeardList = lastHeardList;
    this.lastHeardPanel = lastHeardPanel;
    this.lastHeardScroll = lastHeardScroll;
    this.lastHeardTitle = lastHeardTitle;
    this.linkBadge = linkBadge;
    this.mapArea = mapArea;
    this.mapRecenter = mapRecenter;
    this.mapView = mapView;
    this.muteBadge = muteBadge;
    this.navCamera = navCamera;
    this.navReplay = navReplay;
    this.navRoom = navRoom;
    this.navSettings = navSettings;
    this.photoPreview = photoPreview;
    this.photoPreviewWrap = photoPreviewWrap;
    this.pipImage = pipImage;
    this.pipStop = pipStop;
    this.pipWrap = pipWrap;
    this.pttArea = pttArea;
    this.pttButton = pttButton;
    this.pwrBanner = pwrBanner;
    this.pwrFix = pwrFix;
    this.pwrHide = pwrHide;
    this.pwrText = pwrText;
    this.recBadge = recBadge;
    this.replayBtn = replayBtn;
    this.roomUsersBtn = roomUsersBtn;
    this.rxMeter = rxMeter;
    this.settings = settings;
    this.sosBanner = sosBanner;
    this.status = status;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the exact root passed to bind, not a wrapper, which is the view a host must add to
    // its window or container.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so the root element's
    // layout_ attributes are not applied, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // the parent, which bind needs for its cast; a non-null parent still lets the inflater
    // generate matching layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by resource name.
    int id;
    // A break jumps past the constructor call to the throw, with id still holding the resource ID
    // of the lookup that failed. For example, if pttButton is absent, id equals R.id.pttButton,
    // and the 37 views already found are discarded.
    missingId: {
      id = R.id.a11yBanner;
      // findChildViewById returns null when no view under rootView carries the ID. Its generic
      // result is cast to the declared local type, so a view of the wrong class throws
      // ClassCastException here before reaching the null check.
      LinearLayout a11yBanner = ViewBindings.findChildViewById(rootView, id);
      if (a11yBanner == null) {
        break missingId;
      }

      id = R.id.a11yFix;
      Button a11yFix = ViewBindings.findChildViewById(rootView, id);
      if (a11yFix == null) {
        break missingId;
      }

      id = R.id.a11yHide;
      Button a11yHide = ViewBindings.findChildViewById(rootView, id);
      if (a11yHide == null) {
        break missingId;
      }

      id = R.id.actionRow;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.bottomNavDivider;
      View bottomNavDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavDivider == null) {
        break missingId;
      }

      id = R.id.btnActionCam;
      Button btnActionCam = ViewBindings.findChildViewById(rootView, id);
      if (btnActionCam == null) {
        break missingId;
      }

      id = R.id.btnPhoto;
      Button btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.btnReplayRow;
      Button btnReplayRow = ViewBindings.findChildViewById(rootView, id);
      if (btnReplayRow == null) {
        break missingId;
      }

      id = R.id.btnVideo;
      Button btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.camBadge;
      TextView camBadge = ViewBindings.findChildViewById(rootView, id);
      if (camBadge == null) {
        break missingId;
      }

      id = R.id.channelBar;
      LinearLayout channelBar = ViewBindings.findChildViewById(rootView, id);
      if (channelBar == null) {
        break missingId;
      }

      id = R.id.channelBtn;
      Button channelBtn = ViewBindings.findChildViewById(rootView, id);
      if (channelBtn == null) {
        break missingId;
      }

      id = R.id.dupBanner;
      LinearLayout dupBanner = ViewBindings.findChildViewById(rootView, id);
      if (dupBanner == null) {
        break missingId;
      }

      id = R.id.dupRetry;
      Button dupRetry = ViewBindings.findChildViewById(rootView, id);
      if (dupRetry == null) {
        break missingId;
      }

      id = R.id.dupText;
      TextView dupText = ViewBindings.findChildViewById(rootView, id);
      if (dupText == null) {
        break missingId;
      }

      id = R.id.exit;
      Button exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
        break missingId;
      }

      id = R.id.gpsBadge;
      ImageView gpsBadge = ViewBindings.findChildViewById(rootView, id);
      if (gpsBadge == null) {
        break missingId;
      }

      id = R.id.lastHeardList;
      LinearLayout lastHeardList = ViewBindings.findChildViewById(rootView, id);
      if (lastHeardList == null) {
        break missingId;
      }

      id = R.id.lastHeardPanel;
      LinearLayout lastHeardPanel = ViewBindings.findChildViewById(rootView, id);
      if (lastHeardPanel == null) {
        break missingId;
      }

      id = R.id.lastHeardScroll;
      ScrollView lastHeardScroll = ViewBindings.findChildViewById(rootView, id);
      if (lastHeardScroll == null) {
        break missingId;
      }

      id = R.id.lastHeardTitle;
      TextView lastHeardTitle = ViewBindings.findChildViewById(rootView, id);
      if (lastHeardTitle == null) {
        break missingId;
      }

      id = R.id.linkBadge;
      TextView linkBadge = ViewBindings.findChildViewById(rootView, id);
      if (linkBadge == null) {
        break missingId;
      }

      id = R.id.mapArea;
      FrameLayout mapArea = ViewBindings.findChildViewById(rootView, id);
      if (mapArea == null) {
        break missingId;
      }

      id = R.id.mapRecenter;
      Button mapRecenter = ViewBindings.findChildViewById(rootView, id);
      if (mapRecenter == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.muteBadge;
      TextView muteBadge = ViewBindings.findChildViewById(rootView, id);
      if (muteBadge == null) {
        break missingId;
      }

      id = R.id.navCamera;
      TextView navCamera = ViewBindings.findChildViewById(rootView, id);
      if (navCamera == null) {
        break missingId;
      }

      id = R.id.navReplay;
      TextView navReplay = ViewBindings.findChildViewById(rootView, id);
      if (navReplay == null) {
        break missingId;
      }

      id = R.id.navRoom;
      TextView navRoom = ViewBindings.findChildViewById(rootView, id);
      if (navRoom == null) {
        break missingId;
      }

      id = R.id.navSettings;
      TextView navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.photoPreview;
      ImageView photoPreview = ViewBindings.findChildViewById(rootView, id);
      if (photoPreview == null) {
        break missingId;
      }

      id = R.id.photoPreviewWrap;
      FrameLayout photoPreviewWrap = ViewBindings.findChildViewById(rootView, id);
      if (photoPreviewWrap == null) {
        break missingId;
      }

      id = R.id.pipImage;
      ImageView pipImage = ViewBindings.findChildViewById(rootView, id);
      if (pipImage == null) {
        break missingId;
      }

      id = R.id.pipStop;
      Button pipStop = ViewBindings.findChildViewById(rootView, id);
      if (pipStop == null) {
        break missingId;
      }

      id = R.id.pipWrap;
      LinearLayout pipWrap = ViewBindings.findChildViewById(rootView, id);
      if (pipWrap == null) {
        break missingId;
      }

      id = R.id.pttArea;
      FrameLayout pttArea = ViewBindings.findChildViewById(rootView, id);
      if (pttArea == null) {
        break missingId;
      }

      id = R.id.pttButton;
      AppCompatButton pttButton = ViewBindings.findChildViewById(rootView, id);
      if (pttButton == null) {
        break missingId;
      }

      id = R.id.pwrBanner;
      LinearLayout pwrBanner = ViewBindings.findChildViewById(rootView, id);
      if (pwrBanner == null) {
        break missingId;
      }

      id = R.id.pwrFix;
      Button pwrFix = ViewBindings.findChildViewById(rootView, id);
      if (pwrFix == null) {
        break missingId;
      }

      id = R.id.pwrHide;
      Button pwrHide = ViewBindings.findChildViewById(rootView, id);
      if (pwrHide == null) {
        break missingId;
      }

      id = R.id.pwrText;
      TextView pwrText = ViewBindings.findChildViewById(rootView, id);
      if (pwrText == null) {
        break missingId;
      }

      id = R.id.recBadge;
      TextView recBadge = ViewBindings.findChildViewById(rootView, id);
      if (recBadge == null) {
        break missingId;
      }

      id = R.id.replayBtn;
      Button replayBtn = ViewBindings.findChildViewById(rootView, id);
      if (replayBtn == null) {
        break missingId;
      }

      id = R.id.roomUsersBtn;
      Button roomUsersBtn = ViewBindings.findChildViewById(rootView, id);
      if (roomUsersBtn == null) {
        break missingId;
      }

      id = R.id.rxMeter;
      RxMeterView rxMeter = ViewBindings.findChildViewById(rootView, id);
      if (rxMeter == null) {
        break missingId;
      }

      id = R.id.settings;
      Button settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.sosBanner;
      TextView sosBanner = ViewBindings.findChildViewById(rootView, id);
      if (sosBanner == null) {
        break missingId;
      }

      // Last of the lookups. Removing any of these IDs from the layout makes every bind fail,
      // while an extra ID in the layout with no field here is simply not bound.
      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Reached only when all 49 lookups found a view. The root cast throws ClassCastException if
      // bind is given a different root type, for example a tree inflated from activity_advanced,
      // whose root is a LinearLayout.
      return new ActivityMainBinding((FrameLayout) rootView, a11yBanner, a11yFix, a11yHide,
          actionRow, bottomNav, bottomNavDivider, btnActionCam, btnPhoto, btnReplayRow, btnVideo,
          camBadge, channelBar, channelBtn, dupBanner, dupRetry, dupText, exit, gpsBadge,
          lastHeardList, lastHeardPanel, lastHeardScroll, lastHeardTitle, linkBadge, mapArea,
          mapRecenter, mapView, muteBadge, navCamera, navReplay, navRoom, navSettings, photoPreview,
          photoPreviewWrap, pipImage, pipStop, pipWrap, pttArea, pttButton, pwrBanner, pwrFix,
          pwrHide, pwrText, recBadge, replayBtn, roomUsersBtn, rxMeter, settings, sosBanner, status);
    }
    // getResourceName yields the package:type/entry form, so a missing status view produces a
    // message ending in :id/status. The exception type is NullPointerException even though the
    // cause is a layout mismatch, so callers that catch must expect that type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
