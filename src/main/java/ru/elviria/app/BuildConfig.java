package ru.elviria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.elviria.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 29;

  public static final String VERSION_NAME = "1.0.6";

  public static final String RUSTORE_PROJECT_ID = "RUSTORE_PROJECT_ID_PLACEHOLDER";

  public static final String YANDEX_BANNER_AD_UNIT = "YANDEX_AD_UNIT_ID_PLACEHOLDER";
}
