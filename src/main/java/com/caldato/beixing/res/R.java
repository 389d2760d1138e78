package com.caldato.beixing.res;

public final class R {
  private R() {}

  public static final class anim {
    public static int fade_in = 0x7f01001c;

    private anim() {}
  }

  public static final class color {
    public static int black = 0x7f050021;
    public static int main = 0x7f050208;
    public static int purple_200 = 0x7f0502e7;
    public static int purple_500 = 0x7f0502e8;
    public static int purple_700 = 0x7f0502e9;
    public static int teal_200 = 0x7f0502f6;
    public static int teal_700 = 0x7f0502f7;
    public static int white = 0x7f0502fa;

    private color() {}
  }

  public static final class drawable {
    public static int arrow_back_ios = 0x7f070077;
    public static int button_background = 0x7f070082;
    public static int close = 0x7f070083;
    public static int dialog_background = 0x7f07009c;
    public static int ic_add_manually = 0x7f07009f;
    public static int ic_arrow_back = 0x7f0700a0;
    public static int ic_flashlight = 0x7f0700af;
    public static int left = 0x7f0700b9;
    public static int rainmaker_image = 0x7f070103;
    public static int sncode = 0x7f070104;

    private drawable() {}
  }

  public static final class font {
    public static int montserratblack = 0x7f080000;
    public static int montserratbold = 0x7f080001;
    public static int montserratextrabold = 0x7f080002;
    public static int montserratextralight = 0x7f080003;
    public static int montserratlight = 0x7f080004;
    public static int montserratmedium = 0x7f080005;
    public static int montserratregular = 0x7f080006;
    public static int montserratsemibold = 0x7f080007;
    public static int montserratthin = 0x7f080008;

    private font() {}
  }

  public static final class id {
    public static int addManuallyContainer = 0x7f090047;
    public static int alexaLoginView = 0x7f09004b;
    public static int backButton = 0x7f09005b;
    public static int backIcon = 0x7f09005c;
    public static int bottomButtons = 0x7f090064;
    public static int closeButton = 0x7f09007e;
    public static int enableSkillBtn = 0x7f0900b7;
    public static int flashlightContainer = 0x7f0900ca;
    public static int funcForm = 0x7f0900d1;
    public static int getLinkingStatusBtn = 0x7f0900d2;
    public static int headerContainer = 0x7f0900db;
    public static int loading_view = 0x7f0900ff;
    public static int main = 0x7f090101;
    public static int maskContainer = 0x7f090103;
    public static int progressBar = 0x7f090173;
    public static int qrCodeImage = 0x7f090176;
    public static int rainmakerLoginView = 0x7f090178;
    public static int refreshTokenBtn = 0x7f09017c;
    public static int removeLinkingBtn = 0x7f09017d;
    public static int scannerView = 0x7f09018a;
    public static int snContainer = 0x7f0901aa;
    public static int startBtn = 0x7f0901be;
    public static int stopBtn = 0x7f0901c5;
    public static int testBtn = 0x7f0901d9;
    public static int titleText = 0x7f0901ed;
    public static int webView = 0x7f090209;

    private id() {}
  }

  public static final class layout {
    public static int activity_alexa_linking = 0x7f0c001c;
    public static int activity_main = 0x7f0c001d;
    public static int activity_scan_qr = 0x7f0c001e;
    public static int activity_test = 0x7f0c001f;
    public static int activity_third_party_login = 0x7f0c0020;
    public static int activity_webview = 0x7f0c0021;

    private layout() {}
  }

  public static final class raw {
    public static int di = 0x7f100001;
    public static int splash_video = 0x7f100003;

    private raw() {}
  }

  public static final class string {
    public static int channel_node_added = 0x7f11002e;
    public static int channel_node_alert = 0x7f11002f;
    public static int channel_node_connected = 0x7f110030;
    public static int channel_node_disconnected = 0x7f110031;
    public static int channel_node_parameters_updated = 0x7f110032;
    public static int channel_node_removed = 0x7f110033;
    public static int channel_node_sharing = 0x7f110034;
    public static int default_notification_channel_id = 0x7f11004c;
    public static int location_permission_message = 0x7f110066;
    public static int location_set = 0x7f110067;
    public static int msg_node_added = 0x7f11008e;
    public static int msg_node_connected = 0x7f11008f;
    public static int msg_node_disconnected = 0x7f110090;
    public static int msg_node_removed = 0x7f110091;
    public static int scan_qr_device_message = 0x7f1100db;
    public static int scan_qr_device_title = 0x7f1100dc;

    private string() {}
  }

  public static final class style {
    public static int Theme_Esprainmaker = 0x7f120246;
    public static int Theme_Esprainmaker_Fullscreen = 0x7f120247;

    private style() {}
  }
}
