/*
 * Gives typed access to the call screen's views so callers can reach them without looking each one
 * up by ID. `inflate` builds the view tree from `R.layout.activity_call`, adds it to a parent only
 * when asked, and passes it to `bind`. `bind` resolves each required ID under that root and hands
 * all the results to the private constructor. The fields fall into an audio-call group (names
 * ending in Audio, plus the avatar, waveform and quality views) and a video-call group (names
 * ending in Video, the camera buttons, the local card and the two renderers), all under one
 * `ConstraintLayout` root. An instance comes only from `inflate` or `bind`, and its references
 * never change after construction.
 */
package com.ralvinor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvinor.app.R;

import livekit.org.webrtc.SurfaceViewRenderer;

/**
 * Every field is final and non-null, so a constructed binding always has all 35 public views plus
 * the root resolved; there is no partially bound state.
 */
public final class ActivityCallBinding implements ViewBinding {
  /**
   * The inflated top view that `bind` casts to `ConstraintLayout`; it is private and reached only
   * through `getRoot`.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as a plain `View`, so the layout may give this ID any view class without breaking the
   * lookup in `bind`.
   */
  @NonNull
  public final View audioAvatarRing;

  @NonNull
  public final ConstraintLayout audioCallLayout;

  @NonNull
  public final LinearLayout audioControlsGrid;

  @NonNull
  public final ConstraintLayout audioQualityCard;

  @NonNull
  public final ConstraintLayout avatarContainer;

  @NonNull
  public final LinearLayout bottomBarVideo;

  @NonNull
  public final ImageButton btnBackVideo;

  @NonNull
  public final ImageButton btnCameraVideo;

  @NonNull
  public final ImageButton btnEndCallAudio;

  @NonNull
  public final ImageButton btnEndCallVideo;

  @NonNull
  public final ImageButton btnKeypadAudio;

  @NonNull
  public final ImageButton btnMicAudio;

  @NonNull
  public final ImageButton btnMicVideo;

  @NonNull
  public final ImageButton btnMinimizeAudio;

  @NonNull
  public final ImageButton btnMoreAudio;

  @NonNull
  public final ImageButton btnMoreVideo;

  @NonNull
  public final ImageButton btnSpeakerAudio;

  @NonNull
  public final ImageButton btnSpeakerVideo;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final ImageView imgAvatarAudio;

  @NonNull
  public final ImageView imgSignalAudio;

  @NonNull
  public final ImageView imgSignalVideo;

  @NonNull
  public final ImageView imgWaveform;

  @NonNull
  public final ImageView localMuteOverlay;

  @NonNull
  public final CardView localVideoCard;

  /**
   * `localVideoView` and `remoteVideoView` are typed as `SurfaceViewRenderer`. The layout must
   * declare that class for these IDs, or `bind` fails with a `ClassCastException` at the typed
   * assignment instead of the missing-view error.
   */
  @NonNull
  public final SurfaceViewRenderer localVideoView;

  @NonNull
  public final SurfaceViewRenderer remoteVideoView;

  @NonNull
  public final ConstraintLayout topBarAudio;

  @NonNull
  public final ConstraintLayout topBarVideo;

  @NonNull
  public final TextView txtCallTypeAudio;

  @NonNull
  public final TextView txtNameAudio;

  @NonNull
  public final TextView txtStatusVideo;

  @NonNull
  public final TextView txtTimerAudio;

  @NonNull
  public final TextView txtTimerVideo;

  @NonNull
  public final ConstraintLayout videoCallLayout;

  /**
   * Only `bind` calls this, passing arguments in field order. Adding a view means adding a field,
   * a parameter, an assignment here and a lookup in `bind` together, or the argument list no
   * longer lines up.
   */
  private ActivityCallBinding(@NonNull ConstraintLayout rootView, @NonNull View audioAvatarRing,
      @NonNull ConstraintLayout audioCallLayout, @NonNull LinearLayout audioControlsGrid,
      @NonNull ConstraintLayout audioQualityCard, @NonNull ConstraintLayout avatarContainer,
      @NonNull LinearLayout bottomBarVideo, @NonNull ImageButton btnBackVideo,
      @NonNull ImageButton btnCameraVideo, @NonNull ImageButton btnEndCallAudio,
      @NonNull ImageButton btnEndCallVideo, @NonNull ImageButton btnKeypadAudio,
      @NonNull ImageButton btnMicAudio, @NonNull ImageButton btnMicVideo,
      @NonNull ImageButton btnMinimizeAudio, @NonNull ImageButton btnMoreAudio,
      @NonNull ImageButton btnMoreVideo, @NonNull ImageButton btnSpeakerAudio,
      @NonNull ImageButton btnSpeakerVideo, @NonNull ImageButton btnSwitchCamera,
      @NonNull ImageView imgAvatarAudio, @NonNull ImageView imgSignalAudio,
      @NonNull ImageView imgSignalVideo, @NonNull ImageView imgWaveform,
      @NonNull ImageView localMuteOverlay, @NonNull CardView localVideoCard,
      @NonNull SurfaceViewRenderer localVideoView, @NonNull SurfaceViewRenderer remoteVideoView,
      @NonNull ConstraintLayout topBarAudio, @NonNull ConstraintLayout topBarVideo,
      @NonNull TextView txtCallTypeAudio, @NonNull TextView txtNameAudio,
      @NonNull TextView txtStatusVideo, @NonNull TextView txtTimerAudio,
      @NonNull TextView txtTimerVideo, @NonNull ConstraintLayout videoCallLayout) {
    this.rootView = rootView;
    this.audioAvatarRing = audioAvatarRing;
    this.audioCallLayout = audioCallLayout;
    this.audioControlsGrid = audioControlsGrid;
    this.audioQualityCard = audioQualityCard;
    this.avatarContainer = avatarContainer;
    this.bottomBarVideo = bottomBarVideo;
    this.btnBackVideo = btnBackVideo;
    this.btnCameraVideo = btnCameraVideo;
    this.btnEndCallAudio = btnEndCallAudio;
    this.btnEndCallVideo = btnEndCallVideo;
    this.btnKeypadAudio = btnKeypadAudio;
    this.btnMicAudio = btnMicAudio;
    this.btnMicVideo = btnMicVideo;
    this.btnMinimizeAudio = btnMinimizeAudio;
    this.btnMoreAudio = btnMoreAudio;
    this.btnMoreVideo = btnMoreVideo;
    this.btnSpeakerAudio = btnSpeakerAudio;
    this.btnSpeakerVideo = btnSpeakerVideo;
    this.btnSwitchCamera = btnSwitchCamera;
    this.imgAvatarAudio = imgAvatarAudio;
    this.imgSignalAudio = imgSignalAudio;
    this.imgSignalVideo = imgSignalVideo;
    this.imgWaveform = imgWaveform;
    this.localMuteOverlay = localMuteOverlay;
    this.localVideoCard = localVideoCard;
    this.localVideoView = localVideoView;
    this.remoteVideoView = remoteVideoView;
    this.topBarAudio = topBarAudio;
    this.topBarVideo = topBarVideo;
    this.txtCallTypeAudio = txtCallTypeAudio;
    this.txtNameAudio = txtNameAudio;
    this.txtStatusVideo = txtStatusVideo;
    this.txtTimerAudio = txtTimerAudio;
    this.txtTimerVideo = txtTimerVideo;
    this.videoCallLayout = videoCallLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment. With a null parent, `LayoutInflater` has nothing
    // to build layout params from, so the root's layout attributes from the XML are not applied
    // until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent but with attachToRoot false. The parent then only supplies layout params,
    // and `inflate` returns the layout's own root rather than the parent. `bind` needs that root;
    // with attachment done here it would receive the parent instead.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    // Attachment happens after inflation, so the added view already carries the parent-derived
    // layout params.
    if (attachToParent) {
      // When `attachToParent` is true, `parent` must be non-null; a null `parent` makes this call
      // throw `NullPointerException` before any binding is built.
      parent.addView(root);
    }
    // Binding happens whether or not the root was attached, so both `inflate` overloads fail the
    // same way `bind` does when a view is missing.
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its resource name.
    int id;
    // A labeled block replaces per-view error handling. Each failed lookup breaks to the code
    // after the block with `id` still holding the ID that failed. Success returns from inside the
    // block, so the lines after it run only on failure.
    missingId: {
      // Lookups run in a fixed order and stop at the first null. When several views are missing,
      // only the earliest in this sequence is reported.
      id = R.id.audioAvatarRing;
      // `findChildViewById` searches the views under `rootView`, so the root's own ID never
      // satisfies a lookup.
      View audioAvatarRing = ViewBindings.findChildViewById(rootView, id);
      if (audioAvatarRing == null) {
        break missingId;
      }

      id = R.id.audioCallLayout;
      ConstraintLayout audioCallLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioCallLayout == null) {
        break missingId;
      }

      id = R.id.audioControlsGrid;
      LinearLayout audioControlsGrid = ViewBindings.findChildViewById(rootView, id);
      if (audioControlsGrid == null) {
        break missingId;
      }

      id = R.id.audioQualityCard;
      ConstraintLayout audioQualityCard = ViewBindings.findChildViewById(rootView, id);
      if (audioQualityCard == null) {
        break missingId;
      }

      id = R.id.avatarContainer;
      ConstraintLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.bottomBarVideo;
      LinearLayout bottomBarVideo = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarVideo == null) {
        break missingId;
      }

      id = R.id.btnBackVideo;
      ImageButton btnBackVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnBackVideo == null) {
        break missingId;
      }

      id = R.id.btnCameraVideo;
      ImageButton btnCameraVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraVideo == null) {
        break missingId;
      }

      id = R.id.btnEndCallAudio;
      ImageButton btnEndCallAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCallAudio == null) {
        break missingId;
      }

      id = R.id.btnEndCallVideo;
      ImageButton btnEndCallVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCallVideo == null) {
        break missingId;
      }

      id = R.id.btnKeypadAudio;
      ImageButton btnKeypadAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnKeypadAudio == null) {
        break missingId;
      }

      id = R.id.btnMicAudio;
      ImageButton btnMicAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnMicAudio == null) {
        break missingId;
      }

      id = R.id.btnMicVideo;
      ImageButton btnMicVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnMicVideo == null) {
        break missingId;
      }

      id = R.id.btnMinimizeAudio;
      ImageButton btnMinimizeAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnMinimizeAudio == null) {
        break missingId;
      }

      id = R.id.btnMoreAudio;
      ImageButton btnMoreAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreAudio == null) {
        break missingId;
      }

      id = R.id.btnMoreVideo;
      ImageButton btnMoreVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreVideo == null) {
        break missingId;
      }

      id = R.id.btnSpeakerAudio;
      ImageButton btnSpeakerAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeakerAudio == null) {
        break missingId;
      }

      id = R.id.btnSpeakerVideo;
      ImageButton btnSpeakerVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeakerVideo == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.imgAvatarAudio;
      ImageView imgAvatarAudio = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatarAudio == null) {
        break missingId;
      }

      id = R.id.imgSignalAudio;
      ImageView imgSignalAudio = ViewBindings.findChildViewById(rootView, id);
      if (imgSignalAudio == null) {
        break missingId;
      }

      id = R.id.imgSignalVideo;
      ImageView imgSignalVideo = ViewBindings.findChildViewById(rootView, id);
      if (imgSignalVideo == null) {
        break missingId;
      }

      id = R.id.imgWaveform;
      ImageView imgWaveform = ViewBindings.findChildViewById(rootView, id);
      if (imgWaveform == null) {
        break missingId;
      }

      id = R.id.localMuteOverlay;
      ImageView localMuteOverlay = ViewBindings.findChildViewById(rootView, id);
      if (localMuteOverlay == null) {
        break missingId;
      }

      id = R.id.localVideoCard;
      CardView localVideoCard = ViewBindings.findChildViewById(rootView, id);
      if (localVideoCard == null) {
        break missingId;
      }

      id = R.id.localVideoView;
      // The generic lookup result is cast to the declared local type at this assignment. A view of
      // the wrong class throws here rather than reaching the null check.
      SurfaceViewRenderer localVideoView = ViewBindings.findChildViewById(rootView, id);
      if (localVideoView == null) {
        break missingId;
      }

      id = R.id.remoteVideoView;
      SurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      id = R.id.topBarAudio;
      ConstraintLayout topBarAudio = ViewBindings.findChildViewById(rootView, id);
      if (topBarAudio == null) {
        break missingId;
      }

      id = R.id.topBarVideo;
      ConstraintLayout topBarVideo = ViewBindings.findChildViewById(rootView, id);
      if (topBarVideo == null) {
        break missingId;
      }

      id = R.id.txtCallTypeAudio;
      TextView txtCallTypeAudio = ViewBindings.findChildViewById(rootView, id);
      if (txtCallTypeAudio == null) {
        break missingId;
      }

      id = R.id.txtNameAudio;
      TextView txtNameAudio = ViewBindings.findChildViewById(rootView, id);
      if (txtNameAudio == null) {
        break missingId;
      }

      id = R.id.txtStatusVideo;
      TextView txtStatusVideo = ViewBindings.findChildViewById(rootView, id);
      if (txtStatusVideo == null) {
        break missingId;
      }

      id = R.id.txtTimerAudio;
      TextView txtTimerAudio = ViewBindings.findChildViewById(rootView, id);
      if (txtTimerAudio == null) {
        break missingId;
      }

      id = R.id.txtTimerVideo;
      TextView txtTimerVideo = ViewBindings.findChildViewById(rootView, id);
      if (txtTimerVideo == null) {
        break missingId;
      }

      id = R.id.videoCallLayout;
      ConstraintLayout videoCallLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoCallLayout == null) {
        break missingId;
      }

      // Casts the root to `ConstraintLayout`. A layout whose top element is another class throws
      // `ClassCastException` here, after every child lookup has already succeeded.
      return new ActivityCallBinding((ConstraintLayout) rootView, audioAvatarRing, audioCallLayout,
          audioControlsGrid, audioQualityCard, avatarContainer, bottomBarVideo, btnBackVideo,
          btnCameraVideo, btnEndCallAudio, btnEndCallVideo, btnKeypadAudio, btnMicAudio,
          btnMicVideo, btnMinimizeAudio, btnMoreAudio, btnMoreVideo, btnSpeakerAudio,
          btnSpeakerVideo, btnSwitchCamera, imgAvatarAudio, imgSignalAudio, imgSignalVideo,
          imgWaveform, localMuteOverlay, localVideoCard, localVideoView, remoteVideoView,
          topBarAudio, topBarVideo, txtCallTypeAudio, txtNameAudio, txtStatusVideo,
          txtTimerAudio, txtTimerVideo, videoCallLayout);
    }
    // Turns the failing ID into a readable name. For example, if only `btnMicVideo` is absent, the
    // twelve lookups before it succeed, `id` holds `R.id.btnMicVideo`, and the name comes back as
    // "com.ralvinor.app:id/btnMicVideo".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller ever gets a binding with unresolved fields;
    // the message carries the resource name found above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
