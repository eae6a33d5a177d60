package org.lorvitix.parksute.pda;

/**
 * Resource references generated from res/.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    // color/accent
    public static int accent = 0x7f050019;
    // color/accent_dark
    public static int accent_dark = 0x7f05001a;
    // color/bad
    public static int bad = 0x7f050023;
    // color/bg
    public static int bg = 0x7f050024;
    // color/bg_panel
    public static int bg_panel = 0x7f050025;
    // color/card
    public static int card = 0x7f050030;
    // color/dim
    public static int dim = 0x7f050031;
    // color/good
    public static int good = 0x7f05003a;
    // color/input
    public static int input = 0x7f05003d;
    // color/line
    public static int line = 0x7f05003e;
    // color/muted
    public static int muted = 0x7f05004b;
    // color/text
    public static int text = 0x7f050062;
    // color/warn
    public static int warn = 0x7f050065;
  }

  public static final class drawable {
    private drawable() {}

    // drawable/ic_camera
    public static int ic_camera = 0x7f08005d;
    // drawable/parksute_logo
    public static int parksute_logo = 0x7f08006b;
  }

  public static final class id {
    private id() {}

    // id/btnBack
    public static int btnBack = 0x7f09005c;
    // id/btnBackToLan
    public static int btnBackToLan = 0x7f09005d;
    // id/btnCameraScan
    public static int btnCameraScan = 0x7f09005e;
    // id/btnCancel
    public static int btnCancel = 0x7f09005f;
    // id/btnChangeSite
    public static int btnChangeSite = 0x7f090060;
    // id/btnClear
    public static int btnClear = 0x7f090061;
    // id/btnCloudFromLogin
    public static int btnCloudFromLogin = 0x7f090062;
    // id/btnCloudFromSetup
    public static int btnCloudFromSetup = 0x7f090063;
    // id/btnGateClose
    public static int btnGateClose = 0x7f090064;
    // id/btnGateOpen
    public static int btnGateOpen = 0x7f090065;
    // id/btnGateStop
    public static int btnGateStop = 0x7f090066;
    // id/btnGateSwitch
    public static int btnGateSwitch = 0x7f090067;
    // id/btnHardware
    public static int btnHardware = 0x7f090068;
    // id/btnLive
    public static int btnLive = 0x7f090069;
    // id/btnLogin
    public static int btnLogin = 0x7f09006a;
    // id/btnLookup
    public static int btnLookup = 0x7f09006b;
    // id/btnLost
    public static int btnLost = 0x7f09006c;
    // id/btnNext
    public static int btnNext = 0x7f09006d;
    // id/btnParked
    public static int btnParked = 0x7f09006e;
    // id/btnPayCard
    public static int btnPayCard = 0x7f09006f;
    // id/btnPayCash
    public static int btnPayCash = 0x7f090070;
    // id/btnPrintAgain
    public static int btnPrintAgain = 0x7f090071;
    // id/btnPrintTest
    public static int btnPrintTest = 0x7f090072;
    // id/btnRelease
    public static int btnRelease = 0x7f090073;
    // id/btnRemoveValidation
    public static int btnRemoveValidation = 0x7f090074;
    // id/btnRenew
    public static int btnRenew = 0x7f090075;
    // id/btnReprintTicket
    public static int btnReprintTicket = 0x7f090076;
    // id/btnScanCamera
    public static int btnScanCamera = 0x7f090077;
    // id/btnScanPairing
    public static int btnScanPairing = 0x7f090078;
    // id/btnSetupFromLogin
    public static int btnSetupFromLogin = 0x7f090079;
    // id/btnSetupSave
    public static int btnSetupSave = 0x7f09007a;
    // id/btnShift
    public static int btnShift = 0x7f09007b;
    // id/btnSignIn
    public static int btnSignIn = 0x7f09007c;
    // id/btnSignOut
    public static int btnSignOut = 0x7f09007d;
    // id/btnValidate
    public static int btnValidate = 0x7f09007e;
    // id/busy
    public static int busy = 0x7f09007f;
    // id/cardGates
    public static int cardGates = 0x7f090083;
    // id/cardReceipt
    public static int cardReceipt = 0x7f090084;
    // id/cardShift
    public static int cardShift = 0x7f090085;
    // id/cardVehicle
    public static int cardVehicle = 0x7f090086;
    // id/edCloudUrl
    public static int edCloudUrl = 0x7f0900b5;
    // id/edCode
    public static int edCode = 0x7f0900b6;
    // id/edEmail
    public static int edEmail = 0x7f0900b7;
    // id/edPass
    public static int edPass = 0x7f0900b8;
    // id/edPassword
    public static int edPassword = 0x7f0900b9;
    // id/edReason
    public static int edReason = 0x7f0900ba;
    // id/edScan
    public static int edScan = 0x7f0900bb;
    // id/edServer
    public static int edServer = 0x7f0900bc;
    // id/edToken
    public static int edToken = 0x7f0900bd;
    // id/edUser
    public static int edUser = 0x7f0900be;
    // id/grpPaper
    public static int grpPaper = 0x7f0900d0;
    // id/grpPrintTo
    public static int grpPrintTo = 0x7f0900d1;
    // id/listGates
    public static int listGates = 0x7f0900ea;
    // id/listSites
    public static int listSites = 0x7f0900ec;
    // id/paneLogin
    public static int paneLogin = 0x7f090103;
    // id/paneSetup
    public static int paneSetup = 0x7f090104;
    // id/paneSignIn
    public static int paneSignIn = 0x7f090105;
    // id/paneSites
    public static int paneSites = 0x7f090106;
    // id/paneWork
    public static int paneWork = 0x7f090107;
    // id/rb58
    public static int rb58 = 0x7f090114;
    // id/rb80
    public static int rb80 = 0x7f090115;
    // id/rbPrintAuto
    public static int rbPrintAuto = 0x7f090116;
    // id/rbPrintBooth
    public static int rbPrintBooth = 0x7f090117;
    // id/rbPrintHandheld
    public static int rbPrintHandheld = 0x7f090118;
    // id/txtCameraResult
    public static int txtCameraResult = 0x7f090169;
    // id/txtDevice
    public static int txtDevice = 0x7f09016a;
    // id/txtDevices
    public static int txtDevices = 0x7f09016b;
    // id/txtGateBlock
    public static int txtGateBlock = 0x7f09016c;
    // id/txtGateLane
    public static int txtGateLane = 0x7f09016d;
    // id/txtHeader
    public static int txtHeader = 0x7f09016e;
    // id/txtMessage
    public static int txtMessage = 0x7f09016f;
    // id/txtNfcResult
    public static int txtNfcResult = 0x7f090170;
    // id/txtNfcState
    public static int txtNfcState = 0x7f090171;
    // id/txtPaidHeadline
    public static int txtPaidHeadline = 0x7f090172;
    // id/txtPlate
    public static int txtPlate = 0x7f090173;
    // id/txtPrintResult
    public static int txtPrintResult = 0x7f090174;
    // id/txtReceipt
    public static int txtReceipt = 0x7f090175;
    // id/txtRecords
    public static int txtRecords = 0x7f090176;
    // id/txtRequest
    public static int txtRequest = 0x7f090177;
    // id/txtScanRaw
    public static int txtScanRaw = 0x7f090178;
    // id/txtScanTiming
    public static int txtScanTiming = 0x7f090179;
    // id/txtScanVerdict
    public static int txtScanVerdict = 0x7f09017a;
    // id/txtShift
    public static int txtShift = 0x7f09017b;
    // id/txtSiteState
    public static int txtSiteState = 0x7f09017c;
    // id/txtStay
    public static int txtStay = 0x7f09017d;
    // id/txtSubHeader
    public static int txtSubHeader = 0x7f09017e;
    // id/txtTotal
    public static int txtTotal = 0x7f09017f;
    // id/txtValidationBlock
    public static int txtValidationBlock = 0x7f090180;
    // id/txtVat
    public static int txtVat = 0x7f090181;
    // id/txtVehicleNote
    public static int txtVehicleNote = 0x7f090182;
  }

  public static final class layout {
    private layout() {}

    // layout/activity_cloud
    public static int activity_cloud = 0x7f0c001c;
    // layout/activity_hardware
    public static int activity_hardware = 0x7f0c001d;
    // layout/activity_main
    public static int activity_main = 0x7f0c001e;
  }

  public static final class mipmap {
    private mipmap() {}

    // mipmap/ic_launcher
    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    // string/app_name
    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    // style/BigButton
    public static int BigButton = 0x7f1000a1;
    // style/Field
    public static int Field = 0x7f1000a2;
    // style/Theme_ParksutePDA
    public static int Theme_ParksutePDA = 0x7f10010c;
  }

  public static final class xml {
    private xml() {}

    // xml/network_security_config
    public static int network_security_config = 0x7f120000;
  }
}
