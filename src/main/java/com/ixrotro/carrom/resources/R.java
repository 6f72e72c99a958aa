package com.ixrotro.carrom.resources;

public final class R {

  private R() {}

  public static final class drawable {
    private drawable() { }

    public static final int ic_shortcut_roundedimage_carrom = 2131099790;
    public static final int ic_stat_ic_shortcut_roundedimage_carrom = 2131099791;
  }
}
