package com.selvivan.glide;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selvivan.renault_mobility_B2B";
  public static final String BUILD_TYPE = "release";
  public static final String BRANCH_APP_DOMAIN = "links.example";
  public static final String DEEP_LINK_URL_SCHEME = "renault-mobility-b2b";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20046;
  public static final String VERSION_NAME = "2.4.4";
  public static final String API_BASE_URL = "https://mobile-gateway.example";
  public static final boolean ALLOW_REGISTRATION = false;
  public static final boolean IS_LOCZEN = false;
  public static final boolean IS_NISSAN = false;
  public static final boolean IS_GARDAUNO = false;
  public static final boolean IS_ENGIE = false;
  public static final boolean IS_RENAULT = true;
  public static final boolean IS_KENIS = false;
  public static final boolean IS_MEC = false;
  public static final boolean IS_SHARE_MOBILITY = false;
  public static final boolean IS_GLIDE = false;
  public static final boolean IS_EGO = false;
  public static final String RCI_APPLICATION_NAME = "RENAULT_MOBILE";
}
