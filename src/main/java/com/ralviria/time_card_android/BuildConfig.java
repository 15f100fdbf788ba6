package com.ralviria.time_card_android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralviria.time_card_android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.0.17";
  public static final String IMAGE_URL = System.getProperty("timecard.image.url", "https://timecard.example/mobileApi/Upload/download");
  public static final String REFRESH_SECRET_KEY = "REFRESH_SECRET_KEY_PLACEHOLDER";
  public static final String SERVER_URL = System.getProperty("timecard.server.url", "https://timecard.example/mobileApi");
  public static final String SIGN_IN_SECRET_KEY = "SIGN_IN_SECRET_KEY_PLACEHOLDER";
}
