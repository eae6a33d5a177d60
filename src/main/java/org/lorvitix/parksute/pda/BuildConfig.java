package org.lorvitix.parksute.pda;

public final class BuildConfig {
  public static final String APPLICATION_ID = "org.lorvitix.parksute.pda";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "2.35";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
