package com.caldato.beixing.res;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String OAUTH_URL = "https://3pauth.rainmaker.espressif.com";
  public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
  public static final String OAUTH_REDIRECT_HOST = "com.caldato.beixing";
  public static final String OAUTH_REDIRECT_PATH = "/success";
  public static final String OAUTH_REDIRECT_SCHEME = "rainmaker";
  public static final String BASE_URL = "https://rainmaker-api.example/prod";
  public static final String LIBRARY_PACKAGE_NAME = "com.caldato.beixing.res";
  public static final int CUSTOMER_ID = 1;
  public static final boolean CLAIMING_ENABLE = true;
  public static final String APP_NAME = "SunnyWhale";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.0";
}
