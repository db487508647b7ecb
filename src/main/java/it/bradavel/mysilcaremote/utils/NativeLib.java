/*
 * Loads the native library once, when the class initializes, and exposes its native functions b
 * and c through two static wrappers.
 */
package it.bradavel.mysilcaremote.utils;

// Bindings to the "native-lib" library
public class NativeLib {

    static {
        System.loadLibrary("native-lib");
    }

    public static native String c(String serial);

    public static native String b();

    public static String getBaseUrl() {
        return b();
    }

    public static String getZipPassword(String serial) {
        return c(serial);
    }

}
