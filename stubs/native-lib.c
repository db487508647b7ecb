/* Stand-in for the app's native library "native-lib" (utils/NativeLib): it answers from settings
 * instead of built-in values. b() is the web API base URL, from MYSILCAREMOTE_BASE_URL (the
 * stand-in server on this machine); c(serial) is the update zip password, from
 * MYSILCAREMOTE_ZIP_PASSWORD. An unset setting gives null. */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jstring JNICALL Java_it_bradavel_mysilcaremote_utils_NativeLib_b(JNIEnv *env, jclass cls) {
    return setting(env, "MYSILCAREMOTE_BASE_URL");
}

JNIEXPORT jstring JNICALL Java_it_bradavel_mysilcaremote_utils_NativeLib_c(JNIEnv *env, jclass cls, jstring serial) {
    return setting(env, "MYSILCAREMOTE_ZIP_PASSWORD");
}
