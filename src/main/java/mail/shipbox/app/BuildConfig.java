package mail.shipbox.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mail.shipbox.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "2.1.54-beta.23";
  public static final String SUBSCRIPTION_PRODUCT_ID = "shipbox_mail_monthly";
  public static final int PROTOCOL_V = 1;
}
