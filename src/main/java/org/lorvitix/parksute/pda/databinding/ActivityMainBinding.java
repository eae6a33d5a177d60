/*
 * Finds every view the activity_main layout must contain by its id under a ScrollView root, and
 * keeps them in final public fields so callers never do their own lookups. Control enters through
 * inflate, which builds the view tree from R.layout.activity_main and hands it to bind, or through
 * bind directly with a tree that is already inflated. bind checks the sixty ids in a fixed order
 * and builds the object only when all of them are found. The first id that is missing ends the
 * search with an exception naming that id. An instance never changes after construction and refers
 * to the same view objects that hang under getRoot.
 */
package org.lorvitix.parksute.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.lorvitix.parksute.pda.R;

/**
 * Instances come only from bind, because the constructor is private; every public field is
 * therefore a view that was actually found under the root passed to bind.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Only getRoot exposes this field. bind casts the view it was given to ScrollView when it
   * constructs, so any other root type fails there with ClassCastException, after all child
   * lookups have succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every field below, this is never null: bind returns nothing unless findChildViewById
   * produced a view for the matching id.
   */
  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnCloudFromLogin;

  @NonNull
  public final Button btnCloudFromSetup;

  @NonNull
  public final Button btnGateClose;

  @NonNull
  public final Button btnGateOpen;

  @NonNull
  public final Button btnGateStop;

  @NonNull
  public final Button btnGateSwitch;

  @NonNull
  public final Button btnHardware;

  @NonNull
  public final Button btnLive;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnLookup;

  @NonNull
  public final Button btnLost;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnParked;

  @NonNull
  public final Button btnPayCard;

  @NonNull
  public final Button btnPayCash;

  @NonNull
  public final Button btnPrintAgain;

  @NonNull
  public final Button btnRelease;

  @NonNull
  public final Button btnRenew;

  @NonNull
  public final Button btnReprintTicket;

  /**
   * This is the only btn field typed ImageButton rather than Button. bind looks it up as
   * ImageButton, so a plain Button with this id would fail with ClassCastException rather than
   * being treated as missing.
   */
  @NonNull
  public final ImageButton btnScanCamera;

  @NonNull
  public final Button btnScanPairing;

  @NonNull
  public final Button btnSetupFromLogin;

  @NonNull
  public final Button btnSetupSave;

  @NonNull
  public final Button btnShift;

  @NonNull
  public final Button btnSignOut;

  @NonNull
  public final Button btnValidate;

  /**
   * A ProgressBar bound by id like the others; the binding never changes its visibility or
   * progress.
   */
  @NonNull
  public final ProgressBar busy;

  /**
   * The four card fields are plain LinearLayout containers. Their children are reached through
   * their own fields, such as txtTotal, not through these references.
   */
  @NonNull
  public final LinearLayout cardGates;

  @NonNull
  public final LinearLayout cardReceipt;

  @NonNull
  public final LinearLayout cardShift;

  @NonNull
  public final LinearLayout cardVehicle;

  @NonNull
  public final EditText edPass;

  @NonNull
  public final EditText edScan;

  @NonNull
  public final EditText edServer;

  @NonNull
  public final EditText edToken;

  @NonNull
  public final EditText edUser;

  /**
   * Both groups are bound independently of the radio buttons further down. bind never checks that
   * rb58 and rb80, or the three rbPrint buttons, actually sit inside grpPaper or grpPrintTo.
   */
  @NonNull
  public final RadioGroup grpPaper;

  @NonNull
  public final RadioGroup grpPrintTo;

  /**
   * The binding sets no visibility on paneLogin, paneSetup or paneWork; all three are found and
   * held whatever state the layout leaves them in.
   */
  @NonNull
  public final LinearLayout paneLogin;

  @NonNull
  public final LinearLayout paneSetup;

  @NonNull
  public final LinearLayout paneWork;

  /**
   * Held separately from grpPaper, so code can read or set this button directly without going
   * through the group's checked id.
   */
  @NonNull
  public final RadioButton rb58;

  @NonNull
  public final RadioButton rb80;

  @NonNull
  public final RadioButton rbPrintAuto;

  @NonNull
  public final RadioButton rbPrintBooth;

  @NonNull
  public final RadioButton rbPrintHandheld;

  @NonNull
  public final TextView txtDevices;

  @NonNull
  public final TextView txtGateLane;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final TextView txtPaidHeadline;

  @NonNull
  public final TextView txtPlate;

  @NonNull
  public final TextView txtReceipt;

  @NonNull
  public final TextView txtShift;

  @NonNull
  public final TextView txtStay;

  @NonNull
  public final TextView txtSubHeader;

  @NonNull
  public final TextView txtTotal;

  @NonNull
  public final TextView txtVat;

  @NonNull
  public final TextView txtVehicleNote;

  /**
   * Arguments are matched by position only. Most of them share the type Button or TextView, so a
   * swapped pair in the call from bind would still compile and would bind the wrong views without
   * any error.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
      @NonNull Button btnCloudFromLogin, @NonNull Button btnCloudFromSetup,
      @NonNull Button btnGateClose, @NonNull Button btnGateOpen, @NonNull Button btnGateStop,
      @NonNull Button btnGateSwitch, @NonNull Button btnHardware, @NonNull Button btnLive,
      @NonNull Button btnLogin, @NonNull Button btnLookup, @NonNull Button btnLost,
      @NonNull Button btnNext, @NonNull Button btnParked, @NonNull Button btnPayCard,
      @NonNull Button btnPayCash, @NonNull Button btnPrintAgain, @NonNull Button btnRelease,
      @NonNull Button btnRenew, @NonNull Button btnReprintTicket,
      @NonNull ImageButton btnScanCamera, @NonNull Button btnScanPairing,
      @NonNull Button btnSetupFromLogin, @NonNull Button btnSetupSave, @NonNull Button btnShift,
      @NonNull Button btnSignOut, @NonNull Button btnValidate, @NonNull ProgressBar busy,
      @NonNull LinearLayout cardGates, @NonNull LinearLayout cardReceipt,
      @NonNull LinearLayout cardShift, @NonNull LinearLayout cardVehicle, @NonNull EditText edPass,
      @NonNull EditText edScan, @NonNull EditText edServer, @NonNull EditText edToken,
      @NonNull EditText edUser, @NonNull RadioGroup grpPaper, @NonNull RadioGroup grpPrintTo,
      @NonNull LinearLayout paneLogin, @NonNull LinearLayout paneSetup,
      @NonNull LinearLayout paneWork, @NonNull RadioButton rb58, @NonNull RadioButton rb80,
      @NonNull RadioButton rbPrintAuto, @NonNull RadioButton rbPrintBooth,
      @NonNull RadioButton rbPrintHandheld, @NonNull TextView txtDevices,
      @NonNull TextView txtGateLane, @NonNull TextView txtHeader, @NonNull TextView txtMessage,
      @NonNull TextView txtPaidHeadline, @NonNull TextView txtPlate, @NonNull TextView txtReceipt,
      @NonNull TextView txtShift, @NonNull TextView txtStay, @NonNull TextView txtSubHeader,
      @NonNull TextView txtTotal, @NonNull TextView txtVat, @NonNull TextView txtVehicleNote) {
    // References are stored once. If views are later removed from or replaced in the tree, these
    // fields still point at the original objects.
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCloudFromLogin = btnCloudFromLogin;
    this.btnCloudFromSetup = btnCloudFromSetup;
    this.btnGateClose = btnGateClose;
    this.btnGateOpen = btnGateOpen;
    this.btnGateStop = btnGateStop;
    this.btnGateSwitch = btnGateSwitch;
    this.btnHardware = btnHardware;
    this.btnLive = btnLive;
    this.btnLogin = btnLogin;
    this.btnLookup = btnLookup;
    this.btnLost = btnLost;
    this.btnNext = btnNext;
    this.btnParked = btnParked;
    this.btnPayCard = btnPayCard;
    this.btnPayCash = btnPayCash;
    this.btnPrintAgain = btnPrintAgain;
    this.btnRelease = btnRelease;
    this.btnRenew = btnRenew;
    this.btnReprintTicket = btnReprintTicket;
    this.btnScanCamera = btnScanCamera;
    this.btnScanPairing = btnScanPairing;
    this.btnSetupFromLogin = btnSetupFromLogin;
    this.btnSetupSave = btnSetupSave;
    this.btnShift = btnShift;
    this.btnSignOut = btnSignOut;
    this.btnValidate = btnValidate;
    this.busy = busy;
    this.cardGates = cardGates;
    this.cardReceipt = cardReceipt;
    this.cardShift = cardShift;
    this.cardVehicle = cardVehicle;
    this.edPass = edPass;
    this.edScan = edScan;
    this.edServer = edServer;
    this.edToken = edToken;
    this.edUser = edUser;
    this.grpPaper = grpPaper;
    this.grpPrintTo = grpPrintTo;
    this.paneLogin = paneLogin;
    this.paneSetup = paneSetup;
    this.paneWork = paneWork;
    this.rb58 = rb58;
    this.rb80 = rb80;
    this.rbPrintAuto = rbPrintAuto;
    this.rbPrintBooth = rbPrintBooth;
    this.rbPrintHandheld = rbPrintHandheld;
    this.txtDevices = txtDevices;
    this.txtGateLane = txtGateLane;
    this.txtHeader = txtHeader;
    this.txtMessage = txtMessage;
    this.txtPaidHeadline = txtPaidHeadline;
    this.txtPlate = txtPlate;
    this.txtReceipt = txtReceipt;
    this.txtShift = txtShift;
    this.txtStay = txtStay;
    this.txtSubHeader = txtSubHeader;
    this.txtTotal = txtTotal;
    this.txtVat = txtVat;
    this.txtVehicleNote = txtVehicleNote;
  }

  /**
   * Returns the exact ScrollView that bind received. No lookup happens here, so repeated calls
   * return the same instance.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach. LayoutInflater then does not resolve the root element's
    // layout_ attributes against any parent, and the caller must place the returned root itself.
    return inflate(inflater, null, false);
  }

  /**
   * Preconditions: if attachToParent is true, parent must be non-null, or parent.addView throws
   * NullPointerException. A non-null parent with false still lets the inflater build layout params
   * for that parent type.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here. Attaching is done by hand below, so the inflater
    // returns the layout's own root rather than the parent, which bind needs as its starting view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // The root is added to parent before bind runs. If bind then throws for a missing id, the
    // inflated tree stays attached to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind searches inside root, the top of activity_main. Any missing or mistyped id surfaces
    // from this call, not from the inflate call above.
    return bind(root);
  }

  /**
   * rootView must be the top of the activity_main tree and a ScrollView. findChildViewById
   * searches its descendants, so passing a subtree finds only the views under that subtree.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and is reported by its resource name below.
    int id;
    // id is written before every lookup, so after a break it holds exactly the id that came back
    // null. The locals found earlier go out of scope with the block and are discarded.
    missingId: {
      // Lookups run in this fixed order and stop at the first null. For example, if the layout
      // lacked both btnLost and txtVat, the exception would name btnLost, and txtVat would never
      // be searched.
      id = R.id.btnCancel;
      // The generic result is cast at this assignment. A view that has this id but is not a Button
      // throws ClassCastException here instead of taking the missing-view path.
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCloudFromLogin;
      Button btnCloudFromLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnCloudFromLogin == null) {
        break missingId;
      }

      id = R.id.btnCloudFromSetup;
      Button btnCloudFromSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnCloudFromSetup == null) {
        break missingId;
      }

      id = R.id.btnGateClose;
      Button btnGateClose = ViewBindings.findChildViewById(rootView, id);
      if (btnGateClose == null) {
        break missingId;
      }

      id = R.id.btnGateOpen;
      Button btnGateOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnGateOpen == null) {
        break missingId;
      }

      id = R.id.btnGateStop;
      Button btnGateStop = ViewBindings.findChildViewById(rootView, id);
      if (btnGateStop == null) {
        break missingId;
      }

      id = R.id.btnGateSwitch;
      Button btnGateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (btnGateSwitch == null) {
        break missingId;
      }

      id = R.id.btnHardware;
      Button btnHardware = ViewBindings.findChildViewById(rootView, id);
      if (btnHardware == null) {
        break missingId;
      }

      id = R.id.btnLive;
      Button btnLive = ViewBindings.findChildViewById(rootView, id);
      if (btnLive == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLookup;
      Button btnLookup = ViewBindings.findChildViewById(rootView, id);
      if (btnLookup == null) {
        break missingId;
      }

      id = R.id.btnLost;
      Button btnLost = ViewBindings.findChildViewById(rootView, id);
      if (btnLost == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnParked;
      Button btnParked = ViewBindings.findChildViewById(rootView, id);
      if (btnParked == null) {
        break missingId;
      }

      id = R.id.btnPayCard;
      Button btnPayCard = ViewBindings.findChildViewById(rootView, id);
      if (btnPayCard == null) {
        break missingId;
      }

      id = R.id.btnPayCash;
      Button btnPayCash = ViewBindings.findChildViewById(rootView, id);
      if (btnPayCash == null) {
        break missingId;
      }

      id = R.id.btnPrintAgain;
      Button btnPrintAgain = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintAgain == null) {
        break missingId;
      }

      id = R.id.btnRelease;
      Button btnRelease = ViewBindings.findChildViewById(rootView, id);
      if (btnRelease == null) {
        break missingId;
      }

      id = R.id.btnRenew;
      Button btnRenew = ViewBindings.findChildViewById(rootView, id);
      if (btnRenew == null) {
        break missingId;
      }

      id = R.id.btnReprintTicket;
      Button btnReprintTicket = ViewBindings.findChildViewById(rootView, id);
      if (btnReprintTicket == null) {
        break missingId;
      }

      // The lookup is typed ImageButton to match the field, unlike the Button lookups around it.
      id = R.id.btnScanCamera;
      ImageButton btnScanCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnScanCamera == null) {
        break missingId;
      }

      id = R.id.btnScanPairing;
      Button btnScanPairing = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPairing == null) {
        break missingId;
      }

      id = R.id.btnSetupFromLogin;
      Button btnSetupFromLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupFromLogin == null) {
        break missingId;
      }

      id = R.id.btnSetupSave;
      Button btnSetupSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupSave == null) {
        break missingId;
      }

      id = R.id.btnShift;
      Button btnShift = ViewBindings.findChildViewById(rootView, id);
      if (btnShift == null) {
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

      // A ProgressBar lookup; a null result is treated the same way as a missing button.
      id = R.id.busy;
      ProgressBar busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      id = R.id.cardGates;
      LinearLayout cardGates = ViewBindings.findChildViewById(rootView, id);
      if (cardGates == null) {
        break missingId;
      }

      id = R.id.cardReceipt;
      LinearLayout cardReceipt = ViewBindings.findChildViewById(rootView, id);
      if (cardReceipt == null) {
        break missingId;
      }

      id = R.id.cardShift;
      LinearLayout cardShift = ViewBindings.findChildViewById(rootView, id);
      if (cardShift == null) {
        break missingId;
      }

      id = R.id.cardVehicle;
      LinearLayout cardVehicle = ViewBindings.findChildViewById(rootView, id);
      if (cardVehicle == null) {
        break missingId;
      }

      id = R.id.edPass;
      EditText edPass = ViewBindings.findChildViewById(rootView, id);
      if (edPass == null) {
        break missingId;
      }

      id = R.id.edScan;
      EditText edScan = ViewBindings.findChildViewById(rootView, id);
      if (edScan == null) {
        break missingId;
      }

      id = R.id.edServer;
      EditText edServer = ViewBindings.findChildViewById(rootView, id);
      if (edServer == null) {
        break missingId;
      }

      id = R.id.edToken;
      EditText edToken = ViewBindings.findChildViewById(rootView, id);
      if (edToken == null) {
        break missingId;
      }

      id = R.id.edUser;
      EditText edUser = ViewBindings.findChildViewById(rootView, id);
      if (edUser == null) {
        break missingId;
      }

      // A RadioGroup must exist under this id; its checked state is not read or changed during
      // binding.
      id = R.id.grpPaper;
      RadioGroup grpPaper = ViewBindings.findChildViewById(rootView, id);
      if (grpPaper == null) {
        break missingId;
      }

      id = R.id.grpPrintTo;
      RadioGroup grpPrintTo = ViewBindings.findChildViewById(rootView, id);
      if (grpPrintTo == null) {
        break missingId;
      }

      id = R.id.paneLogin;
      LinearLayout paneLogin = ViewBindings.findChildViewById(rootView, id);
      if (paneLogin == null) {
        break missingId;
      }

      id = R.id.paneSetup;
      LinearLayout paneSetup = ViewBindings.findChildViewById(rootView, id);
      if (paneSetup == null) {
        break missingId;
      }

      id = R.id.paneWork;
      LinearLayout paneWork = ViewBindings.findChildViewById(rootView, id);
      if (paneWork == null) {
        break missingId;
      }

      // Looked up from rootView like the rest, not from inside grpPaper. Nesting under the group
      // therefore does not affect whether this view is found.
      id = R.id.rb58;
      RadioButton rb58 = ViewBindings.findChildViewById(rootView, id);
      if (rb58 == null) {
        break missingId;
      }

      id = R.id.rb80;
      RadioButton rb80 = ViewBindings.findChildViewById(rootView, id);
      if (rb80 == null) {
        break missingId;
      }

      id = R.id.rbPrintAuto;
      RadioButton rbPrintAuto = ViewBindings.findChildViewById(rootView, id);
      if (rbPrintAuto == null) {
        break missingId;
      }

      id = R.id.rbPrintBooth;
      RadioButton rbPrintBooth = ViewBindings.findChildViewById(rootView, id);
      if (rbPrintBooth == null) {
        break missingId;
      }

      id = R.id.rbPrintHandheld;
      RadioButton rbPrintHandheld = ViewBindings.findChildViewById(rootView, id);
      if (rbPrintHandheld == null) {
        break missingId;
      }

      id = R.id.txtDevices;
      TextView txtDevices = ViewBindings.findChildViewById(rootView, id);
      if (txtDevices == null) {
        break missingId;
      }

      id = R.id.txtGateLane;
      TextView txtGateLane = ViewBindings.findChildViewById(rootView, id);
      if (txtGateLane == null) {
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

      id = R.id.txtPaidHeadline;
      TextView txtPaidHeadline = ViewBindings.findChildViewById(rootView, id);
      if (txtPaidHeadline == null) {
        break missingId;
      }

      id = R.id.txtPlate;
      TextView txtPlate = ViewBindings.findChildViewById(rootView, id);
      if (txtPlate == null) {
        break missingId;
      }

      id = R.id.txtReceipt;
      TextView txtReceipt = ViewBindings.findChildViewById(rootView, id);
      if (txtReceipt == null) {
        break missingId;
      }

      id = R.id.txtShift;
      TextView txtShift = ViewBindings.findChildViewById(rootView, id);
      if (txtShift == null) {
        break missingId;
      }

      id = R.id.txtStay;
      TextView txtStay = ViewBindings.findChildViewById(rootView, id);
      if (txtStay == null) {
        break missingId;
      }

      id = R.id.txtSubHeader;
      TextView txtSubHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtSubHeader == null) {
        break missingId;
      }

      id = R.id.txtTotal;
      TextView txtTotal = ViewBindings.findChildViewById(rootView, id);
      if (txtTotal == null) {
        break missingId;
      }

      id = R.id.txtVat;
      TextView txtVat = ViewBindings.findChildViewById(rootView, id);
      if (txtVat == null) {
        break missingId;
      }

      // This is the last required view. Passing this check means all sixty lookups returned
      // non-null, so the constructor below receives no null argument.
      id = R.id.txtVehicleNote;
      TextView txtVehicleNote = ViewBindings.findChildViewById(rootView, id);
      if (txtVehicleNote == null) {
        break missingId;
      }

      // rootView is cast to ScrollView only here. A layout whose children are all present but
      // whose root is another type fails at this point rather than through the missing-id path.
      return new ActivityMainBinding((ScrollView) rootView, btnCancel, btnCloudFromLogin,
          btnCloudFromSetup, btnGateClose, btnGateOpen, btnGateStop, btnGateSwitch, btnHardware,
          btnLive, btnLogin, btnLookup, btnLost, btnNext, btnParked, btnPayCard, btnPayCash,
          btnPrintAgain, btnRelease, btnRenew, btnReprintTicket, btnScanCamera, btnScanPairing,
          btnSetupFromLogin, btnSetupSave, btnShift, btnSignOut, btnValidate, busy, cardGates,
          cardReceipt, cardShift, cardVehicle, edPass, edScan, edServer, edToken, edUser, grpPaper,
          grpPrintTo, paneLogin, paneSetup, paneWork, rb58, rb80, rbPrintAuto, rbPrintBooth,
          rbPrintHandheld, txtDevices, txtGateLane, txtHeader, txtMessage, txtPaidHeadline, txtPlate,
          txtReceipt, txtShift, txtStay, txtSubHeader, txtTotal, txtVat, txtVehicleNote);
    }
    // Reached only by a break, with id holding the first id that was not found. getResourceName
    // turns that int into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view throws instead of returning null, which keeps the @NonNull return of bind and
    // inflate true. Callers that want to handle a layout without one of these ids must catch
    // NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
