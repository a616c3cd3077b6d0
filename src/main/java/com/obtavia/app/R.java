package com.obtavia.app;

public final class R {

  private R() {}

  public static final class drawable {

    public static int icon = 2131165433;

    public static int push = 2131165517;

    public static int splash = 2131165535;

    private drawable() {}
  }

  public static final class string {

    public static int app_name = 2131755036;

    private string() {}
  }
}
