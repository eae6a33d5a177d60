/*
 * Gathers the views of the activity_cloud layout into final typed fields, so an activity can reach
 * each button, input, pane and text view without its own lookups. Every path goes through inflate,
 * which hands the inflated tree to bind. bind looks up all 28 children by id in a fixed order and
 * builds the object only when every one is found; otherwise it throws, naming the first missing
 * id. The layout root must be a ScrollView because bind casts it. An instance holds only these
 * references, and they never change after construction.
 */
package org.lorvitix.parksute.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.lorvitix.parksute.pda.R;

/**
 * View binding for the {@code activity_cloud} layout.
 */
public final class ActivityCloudBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object bind received, cast to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is non-null by construction, because bind throws before reaching the
   * constructor if any lookup fails.
   */
  @NonNull
  public final Button btnBackToLan;

  @NonNull
  public final Button btnChangeSite;

  @NonNull
  public final Button btnLookup;

  @NonNull
  public final Button btnRemoveValidation;

  @NonNull
  public final Button btnScanCamera;

  @NonNull
  public final Button btnSignIn;

  @NonNull
  public final Button btnSignOut;

  @NonNull
  public final Button btnValidate;

  /**
   * Only a reference to the progress indicator; showing or hiding it is left to the code that owns
   * this binding.
   */
  @NonNull
  public final ProgressBar busy;

  @NonNull
  public final EditText edCloudUrl;

  @NonNull
  public final EditText edCode;

  @NonNull
  public final EditText edEmail;

  @NonNull
  public final EditText edPassword;

  @NonNull
  public final EditText edReason;

  @NonNull
  public final EditText edScan;

  @NonNull
  public final LinearLayout listGates;

  @NonNull
  public final LinearLayout listSites;

  /**
   * The three panes are plain LinearLayout references; which one is visible at a time is decided
   * by callers, not here.
   */
  @NonNull
  public final LinearLayout paneSignIn;

  @NonNull
  public final LinearLayout paneSites;

  @NonNull
  public final LinearLayout paneWork;

  @NonNull
  public final TextView txtGateBlock;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final TextView txtRecords;

  @NonNull
  public final TextView txtRequest;

  @NonNull
  public final TextView txtSiteState;

  @NonNull
  public final TextView txtSubHeader;

  @NonNull
  public final TextView txtValidationBlock;

  /**
   * Private, so bind is the only way to get an instance. Many parameters share a type and sit next
   * to each other, so swapping two Buttons or two TextViews at the call in bind would still
   * compile but wire the wrong views.
   */
  private ActivityCloudBinding(@NonNull ScrollView rootView, @NonNull Button btnBackToLan,
      @NonNull Button btnChangeSite, @NonNull Button btnLookup,
      @NonNull Button btnRemoveValidation, @NonNull Button btnScanCamera, @NonNull Button btnSignIn,
      @NonNull Button btnSignOut, @NonNull Button btnValidate, @NonNull ProgressBar busy,
      @NonNull EditText edCloudUrl, @NonNull EditText edCode, @NonNull EditText edEmail,
      @NonNull EditText edPassword, @NonNull EditText edReason, @NonNull EditText edScan,
      @NonNull LinearLayout listGates, @NonNull LinearLayout listSites,
      @NonNull LinearLayout paneSignIn, @NonNull LinearLayout paneSites,
      @NonNull LinearLayout paneWork, @NonNull TextView txtGateBlock, @NonNull TextView txtHeader,
      @NonNull TextView txtMessage, @NonNull TextView txtRecords, @NonNull TextView txtRequest,
      @NonNull TextView txtSiteState, @NonNull TextView txtSubHeader,
      @NonNull TextView txtValidationBlock) {
    this.rootView = rootView;
    this.btnBackToLan = btnBackToLan;
    this.btnChangeSite = btnChangeSite;
    this.btnLookup = btnLookup;
    this.btnRemoveValidation = btnRemoveValidation;
    this.btnScanCamera = btnScanCamera;
    this.btnSignIn = btnSignIn;
    this.btnSignOut = btnSignOut;
    this.btnValidate = btnValidate;
    this.busy = busy;
    this.edCloudUrl = edCloudUrl;
    this.edCode = edCode;
    this.edEmail = edEmail;
    this.edPassword = edPassword;
    this.edReason = edReason;
    this.edScan = edScan;
    this.listGates = listGates;
    this.listSites = listSites;
    this.paneSignIn = paneSignIn;
    this.paneSites = paneSites;
    this.paneWork = paneWork;
    this.txtGateBlock = txtGateBlock;
    this.txtHeader = txtHeader;
    this.txtMessage = txtMessage;
    this.txtRecords = txtRecords;
    this.txtRequest = txtRequest;
    this.txtSiteState = txtSiteState;
    this.txtSubHeader = txtSubHeader;
    this.txtValidationBlock = txtValidationBlock;
  }

  /**
   * Returns the top of the inflated tree, which is the object callers attach or display.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the caller gets a detached tree.
   */
  @NonNull
  public static ActivityCloudBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCloudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here because LayoutInflater returns the parent instead of the layout
    // root when asked to attach. Attaching afterwards with addView keeps root pointing at the
    // ScrollView that bind needs.
    View root = inflater.inflate(R.layout.activity_cloud, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind checks that every required child exists before any binding is handed back.
    return bind(root);
  }

  /**
   * Fails fast: the first id that is not found aborts the whole binding, and later views are never
   * looked up.
   */
  @NonNull
  public static ActivityCloudBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named after the block.
    int id;
    // A break jumps past the return to the code after the block, where id still holds the id of
    // the view that was just not found.
    missingId: {
      // Lookups follow the field order, so on a layout missing several views only the first of
      // them in this sequence is reported.
      id = R.id.btnBackToLan;
      Button btnBackToLan = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToLan == null) {
        break missingId;
      }

      id = R.id.btnChangeSite;
      Button btnChangeSite = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeSite == null) {
        break missingId;
      }

      id = R.id.btnLookup;
      Button btnLookup = ViewBindings.findChildViewById(rootView, id);
      if (btnLookup == null) {
        break missingId;
      }

      id = R.id.btnRemoveValidation;
      Button btnRemoveValidation = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveValidation == null) {
        break missingId;
      }

      id = R.id.btnScanCamera;
      Button btnScanCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnScanCamera == null) {
        break missingId;
      }

      id = R.id.btnSignIn;
      Button btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.btnSignOut;
      Button btnSignOut = ViewBindings.findChildViewById(rootView, id);
      if (btnSignOut == null) {
        break missingId;
      }

      id = R.id.btnValidate;
      Button btnValidate = ViewBindings.findChildViewById(rootView, id);
      if (btnValidate == null) {
        break missingId;
      }

      id = R.id.busy;
      // findChildViewById is generic, so the assignment casts the result to ProgressBar. A view
      // with this id but a different class fails with ClassCastException instead of the
      // missing-view exception below.
      ProgressBar busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      id = R.id.edCloudUrl;
      EditText edCloudUrl = ViewBindings.findChildViewById(rootView, id);
      if (edCloudUrl == null) {
        break missingId;
      }

      id = R.id.edCode;
      EditText edCode = ViewBindings.findChildViewById(rootView, id);
      if (edCode == null) {
        break missingId;
      }

      id = R.id.edEmail;
      EditText edEmail = ViewBindings.findChildViewById(rootView, id);
      if (edEmail == null) {
        break missingId;
      }

      id = R.id.edPassword;
      EditText edPassword = ViewBindings.findChildViewById(rootView, id);
      if (edPassword == null) {
        break missingId;
      }

      id = R.id.edReason;
      EditText edReason = ViewBindings.findChildViewById(rootView, id);
      if (edReason == null) {
        break missingId;
      }

      id = R.id.edScan;
      EditText edScan = ViewBindings.findChildViewById(rootView, id);
      if (edScan == null) {
        break missingId;
      }

      id = R.id.listGates;
      LinearLayout listGates = ViewBindings.findChildViewById(rootView, id);
      if (listGates == null) {
        break missingId;
      }

      id = R.id.listSites;
      LinearLayout listSites = ViewBindings.findChildViewById(rootView, id);
      if (listSites == null) {
        break missingId;
      }

      id = R.id.paneSignIn;
      LinearLayout paneSignIn = ViewBindings.findChildViewById(rootView, id);
      if (paneSignIn == null) {
        break missingId;
      }

      id = R.id.paneSites;
      LinearLayout paneSites = ViewBindings.findChildViewById(rootView, id);
      if (paneSites == null) {
        break missingId;
      }

      id = R.id.paneWork;
      LinearLayout paneWork = ViewBindings.findChildViewById(rootView, id);
      if (paneWork == null) {
        break missingId;
      }

      id = R.id.txtGateBlock;
      TextView txtGateBlock = ViewBindings.findChildViewById(rootView, id);
      if (txtGateBlock == null) {
        break missingId;
      }

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.txtRecords;
      TextView txtRecords = ViewBindings.findChildViewById(rootView, id);
      if (txtRecords == null) {
        break missingId;
      }

      id = R.id.txtRequest;
      TextView txtRequest = ViewBindings.findChildViewById(rootView, id);
      if (txtRequest == null) {
        break missingId;
      }

      id = R.id.txtSiteState;
      TextView txtSiteState = ViewBindings.findChildViewById(rootView, id);
      if (txtSiteState == null) {
        break missingId;
      }

      id = R.id.txtSubHeader;
      TextView txtSubHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtSubHeader == null) {
        break missingId;
      }

      id = R.id.txtValidationBlock;
      TextView txtValidationBlock = ViewBindings.findChildViewById(rootView, id);
      if (txtValidationBlock == null) {
        break missingId;
      }

      // Reached only when all 28 lookups succeeded. The cast assumes the layout root is a
      // ScrollView; any other root type throws ClassCastException here.
      return new ActivityCloudBinding((ScrollView) rootView, btnBackToLan, btnChangeSite, btnLookup,
          btnRemoveValidation, btnScanCamera, btnSignIn, btnSignOut, btnValidate, busy, edCloudUrl,
          edCode, edEmail, edPassword, edReason, edScan, listGates, listSites, paneSignIn,
          paneSites, paneWork, txtGateBlock, txtHeader, txtMessage, txtRecords, txtRequest,
          txtSiteState, txtSubHeader, txtValidationBlock);
    }
    // Runs only after a break, so id is the missing view's id. getResourceName turns it into a
    // readable "package:type/entry" form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing-view failure surfaces as a NullPointerException whose message carries the
    // resource name, not the raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
