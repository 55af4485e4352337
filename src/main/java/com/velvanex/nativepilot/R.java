package com.velvanex.nativepilot;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int nex5_launcher_background = 0x7f04000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ath_movil_logo = 0x7f060000;
    public static int ic_nex5_router = 0x7f06001c;
    public static int ic_nex5_router_off = 0x7f06001d;
    public static int ic_notification = 0x7f06001e;
    public static int nex5_city_background = 0x7f06001f;
    public static int nex5_connecting_background = 0x7f060020;
    public static int nex5_launcher_foreground = 0x7f060021;
    public static int nex5_logo = 0x7f060022;
    public static int nex5_welcome_background = 0x7f060023;
    public static int nex5_welcome_logo = 0x7f060024;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0003;
    public static int gcm_defaultSenderId = 0x7f0c0023;
    public static int google_api_key = 0x7f0c0024;
    public static int google_app_id = 0x7f0c0025;
    public static int google_crash_reporting_api_key = 0x7f0c0026;
    public static int google_storage_bucket = 0x7f0c0027;
    public static int project_id = 0x7f0c006e;
  }

  public static final class style {
    private style() {}

    public static int Theme_Nex5 = 0x7f0d0009;
  }
}
