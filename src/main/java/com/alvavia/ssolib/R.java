package com.alvavia.ssolib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher = 0x7f070102;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f100053;
  }
}
