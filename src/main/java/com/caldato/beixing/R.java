package com.caldato.beixing;

public final class R {
  private R() {}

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
    public static int splash_background = 0x7f070105;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class raw {
    public static int custom_sound = 0x7f100000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;
    public static int app_name_def = 0x7f11001d;
    public static int channel_keep_alive = 0x7f11002d;
    public static int channel_node_added = 0x7f11002e;
    public static int channel_node_alert = 0x7f11002f;
    public static int channel_node_connected = 0x7f110030;
    public static int channel_node_disconnected = 0x7f110031;
    public static int channel_node_parameters_updated = 0x7f110032;
    public static int channel_node_removed = 0x7f110033;
    public static int channel_node_sharing = 0x7f110034;
    public static int default_notification_channel_id = 0x7f11004c;
    public static int gcm_defaultSenderId = 0x7f110055;
    public static int google_api_key = 0x7f110056;
    public static int google_app_id = 0x7f110057;
    public static int google_crash_reporting_api_key = 0x7f110058;
    public static int google_storage_bucket = 0x7f110059;
    public static int oauth_redirect_host = 0x7f1100d1;
    public static int oauth_redirect_path = 0x7f1100d2;
    public static int oauth_redirect_scheme = 0x7f1100d3;
    public static int project_id = 0x7f1100da;

    private string() {}
  }

  public static final class style {
    public static int Theme_Esprainmaker = 0x7f120246;
    public static int Theme_Esprainmaker_Fullscreen = 0x7f120247;
    public static int Theme_Esprainmaker_Splash = 0x7f120248;

    private style() {}
  }
}
