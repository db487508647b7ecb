package it.bradavel.mysilcaremote;

/**
 * Automatic generated class. Contains current build variant information allowing to check about
 * generation and current status through the {@link #DEBUG} constant.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.bradavel.mysilcaremote";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "2.2";
  public static final String authEmail = "auth@mail.example";
  public static final String authPsw = "YOUR_AUTH_PASSWORD";
}
