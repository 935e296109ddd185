package org.ta.easy;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "taxi.dostavka";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TaxiLipeck";
  public static final int VERSION_CODE = 21192;
  public static final String VERSION_NAME = "2.51";
  public static final String BRAND_DOMAIN = "https://brand.example";
  public static final String BRAND = "taxi_list_lipeck242585.php";
  public static final boolean BRAND_NAME = true;
}
