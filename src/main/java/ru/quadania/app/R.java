package ru.quadania.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2130837504;
    public static int background = 2130837507;
    public static int danger = 2130837510;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2130968582;
    public static int ic_launcher_foreground = 2130968583;
    public static int ic_stat = 2130968584;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131361792;
    public static int TalkTheme = 2131361793;
  }
}
