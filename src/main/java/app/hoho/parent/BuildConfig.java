package app.hoho.parent;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.hoho.parent";
  public static final String BUILD_TYPE = "debug";
  public static final String DEFAULT_BASE_URL = "https://api.example/v1/";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
