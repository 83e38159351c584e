package com.elritia.assist;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 2130968576;
    public static int full_app_name = 2130968580;
    public static int app_version = 2130968577;
    public static int sharing_notification = 2130968582;
    public static int sharing_badge = 2130968581;
    public static int control_description = 2130968579;
    public static int brand_name = 2130968578;
  }

  public static final class color {
    private color() {}
    public static int launcher_background = 2130771968;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_sharing = 2130837505;
    public static int remote_ranger_logo = 2130837508;
    public static int tv_banner = 2130837509;
    public static int app_icon = 2130837504;
    public static int tv_button = 2130837510;
    public static int launcher_foreground = 2130837506;
    public static int launcher_monochrome = 2130837507;
  }

  public static final class xml {
    private xml() {}
    public static int control_service = 2131099648;
  }

  public static final class style {
    private style() {}
    public static int RemoteRangerTheme = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2130903040;
  }
}
