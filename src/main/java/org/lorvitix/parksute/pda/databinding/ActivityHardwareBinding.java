/*
 * Gathers the views of the activity_hardware layout into final typed fields for a screen with
 * scan, camera, NFC and print test results. inflate always inflates detached, attaches the root
 * itself if asked, and passes the tree to bind. bind resolves twelve children by id in order and
 * returns a binding only when all are present; otherwise it throws with the name of the first
 * missing id. The layout root must be a ScrollView because bind casts it.
 */
package org.lorvitix.parksute.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.lorvitix.parksute.pda.R;

/**
 * View binding for the {@code activity_hardware} layout.
 */
public final class ActivityHardwareBinding implements ViewBinding {
  /**
   * Private and returned unchanged by getRoot; it is the object bind received, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Public fields are never null, because bind throws before constructing if any lookup fails.
   */
  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnCameraScan;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnPrintTest;

  @NonNull
  public final TextView txtCameraResult;

  @NonNull
  public final TextView txtDevice;

  @NonNull
  public final TextView txtNfcResult;

  @NonNull
  public final TextView txtNfcState;

  @NonNull
  public final TextView txtPrintResult;

  @NonNull
  public final TextView txtScanRaw;

  @NonNull
  public final TextView txtScanTiming;

  @NonNull
  public final TextView txtScanVerdict;

  /**
   * Only bind calls this. Adjacent parameters of the same type must stay in the same order as the
   * call in bind, or views get silently swapped.
   */
  private ActivityHardwareBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull Button btnCameraScan, @NonNull Button btnClear, @NonNull Button btnPrintTest,
      @NonNull TextView txtCameraResult, @NonNull TextView txtDevice,
      @NonNull TextView txtNfcResult, @NonNull TextView txtNfcState,
      @NonNull TextView txtPrintResult, @NonNull TextView txtScanRaw,
      @NonNull TextView txtScanTiming, @NonNull TextView txtScanVerdict) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCameraScan = btnCameraScan;
    this.btnClear = btnClear;
    this.btnPrintTest = btnPrintTest;
    this.txtCameraResult = txtCameraResult;
    this.txtDevice = txtDevice;
    this.txtNfcResult = txtNfcResult;
    this.txtNfcState = txtNfcState;
    this.txtPrintResult = txtPrintResult;
    this.txtScanRaw = txtScanRaw;
    this.txtScanTiming = txtScanTiming;
    this.txtScanVerdict = txtScanVerdict;
  }

  /**
   * Returns the top of the inflated tree, the object to attach or display.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and no attaching, so the returned tree is detached.
   */
  @NonNull
  public static ActivityHardwareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHardwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater, because with attach set it would return the
    // parent instead of the layout root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_hardware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Validation happens in bind, so a binding built by inflating has every view present.
    return bind(root);
  }

  /**
   * Looks up each child once in a fixed order; the first miss stops the lookups and skips
   * construction.
   */
  @NonNull
  public static ActivityHardwareBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named after the block.
    int id;
    // Breaking out of this block leaves id set to the view that was not found, and the code after
    // the block reports it.
    missingId: {
      // The order here decides which id is reported when several views are absent: only the first
      // miss in this sequence is named.
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCameraScan;
      Button btnCameraScan = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraScan == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnPrintTest;
      Button btnPrintTest = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintTest == null) {
        break missingId;
      }

      id = R.id.txtCameraResult;
      TextView txtCameraResult = ViewBindings.findChildViewById(rootView, id);
      if (txtCameraResult == null) {
        break missingId;
      }

      id = R.id.txtDevice;
      TextView txtDevice = ViewBindings.findChildViewById(rootView, id);
      if (txtDevice == null) {
        break missingId;
      }

      id = R.id.txtNfcResult;
      TextView txtNfcResult = ViewBindings.findChildViewById(rootView, id);
      if (txtNfcResult == null) {
        break missingId;
      }

      id = R.id.txtNfcState;
      TextView txtNfcState = ViewBindings.findChildViewById(rootView, id);
      if (txtNfcState == null) {
        break missingId;
      }

      id = R.id.txtPrintResult;
      TextView txtPrintResult = ViewBindings.findChildViewById(rootView, id);
      if (txtPrintResult == null) {
        break missingId;
      }

      id = R.id.txtScanRaw;
      TextView txtScanRaw = ViewBindings.findChildViewById(rootView, id);
      if (txtScanRaw == null) {
        break missingId;
      }

      id = R.id.txtScanTiming;
      TextView txtScanTiming = ViewBindings.findChildViewById(rootView, id);
      if (txtScanTiming == null) {
        break missingId;
      }

      id = R.id.txtScanVerdict;
      TextView txtScanVerdict = ViewBindings.findChildViewById(rootView, id);
      if (txtScanVerdict == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded. A root that is not a ScrollView throws
      // ClassCastException at this cast.
      return new ActivityHardwareBinding((ScrollView) rootView, btnBack, btnCameraScan, btnClear,
          btnPrintTest, txtCameraResult, txtDevice, txtNfcResult, txtNfcState, txtPrintResult,
          txtScanRaw, txtScanTiming, txtScanVerdict);
    }
    // Reached only through a break, so getResourceName turns the failing id into a readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the missing view as a NullPointerException naming the resource, not the bare integer
    // id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
