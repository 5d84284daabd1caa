package me.pqpo.smartcropperlib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "me.pqpo.smartcropperlib";
  public static final String LIBRARY_PACKAGE_NAME = "me.pqpo.smartcropperlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.1";
  public static final boolean DEVELOP = false;
}
