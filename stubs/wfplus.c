/*
 * Plain stand-in for the game library libwfplus (the native game, with SDL linked in, is not
 * rebuilt here). It keeps the intent overrides, answers the refresh state from them, and logs
 * each call through android.util.Log with tag "wfplus", as the game's own log reaches logcat.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int overridesSet, refreshOverride;

static void logCall(JNIEnv *env, const char *format, ...) {
    char line[80];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "wfplus"),
                                (*env)->NewStringUTF(env, line));
}

#define ACTIVITY(name) Java_io_github_pelvaren_wfplus_WarningForeverActivity_##name

JNIEXPORT void JNICALL ACTIVITY(nativeSetOverrides)(JNIEnv *env, jclass cls, jint backend, jint refresh) {
    overridesSet = 1;
    refreshOverride = refresh;
    logCall(env, "nativeSetOverrides(%d, %d)", backend, refresh);
}

/* 0 = not decided yet, 1 = highest refresh rate requested, 2 = not requested (refresh = off). */
JNIEXPORT jint JNICALL ACTIVITY(nativeRefreshState)(JNIEnv *env, jclass cls) {
    int state = !overridesSet ? 0 : refreshOverride == 2 ? 2 : 1;
    logCall(env, "nativeRefreshState() = %d", state);
    return state;
}

JNIEXPORT void JNICALL ACTIVITY(nativeSetMaxRefreshRate)(JNIEnv *env, jclass cls, jfloat rate) {
    logCall(env, "nativeSetMaxRefreshRate(%.1f)", rate);
}

JNIEXPORT void JNICALL ACTIVITY(nativeSetPaused)(JNIEnv *env, jclass cls, jboolean paused) {
    logCall(env, "nativeSetPaused(%s)", paused ? "true" : "false");
}

JNIEXPORT void JNICALL ACTIVITY(nativeDismissStatus)(JNIEnv *env, jclass cls) {
    logCall(env, "nativeDismissStatus()");
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode) {
    logCall(env, "onNativeKeyDown(%d)", keycode);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode) {
    logCall(env, "onNativeKeyUp(%d)", keycode);
}
