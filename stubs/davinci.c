/*
 * Stand-in for the native engine (libdavinci), which is not rebuilt: each native method of the
 * services writes its name and arguments to android.util.Log under the tag "DaVinciNative", so
 * that a run can read what the engine received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...) {
    va_list args, copy;
    va_start(args, fmt);
    va_copy(copy, args);
    int size = vsnprintf(NULL, 0, fmt, copy) + 1;
    va_end(copy);
    char *msg = malloc(size);
    vsnprintf(msg, size, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "DaVinciNative"), (*env)->NewStringUTF(env, msg));
    free(msg);
}

static char *str(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("null");
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_com_talvitec_davinci_##cls##_##name
#define NO_ARGS(cls, name) FN(cls, name)(JNIEnv *env, jobject self) { say(env, #name "()"); }
#define ONE_STRING(cls, name) FN(cls, name)(JNIEnv *env, jobject self, jstring s) { \
    char *a = str(env, s); say(env, #name "(%s)", a); free(a); }

NO_ARGS(audio_AudioService, nativeAudioInitChannel)
NO_ARGS(audio_AudioService, nativeAudioInitRenderer)
NO_ARGS(audio_AudioService, nativeAudioInitSample)
NO_ARGS(audio_AudioService, nativeAudioInitVibration)
NO_ARGS(deepLink_DeepLinkAPI, nativeDeepLinkInit)
ONE_STRING(deepLink_DeepLinkAPI, NativeOnNewIntent)
NO_ARGS(fabric_FabricAPI, nativeFabricInit)
NO_ARGS(social_FacebookAPI, nativeFacebookInit)
ONE_STRING(social_FacebookAPI, dispatchError)
NO_ARGS(notifications_NotificationsAPI, nativeNotificationsInit)
ONE_STRING(notifications_NotificationsAPI, sendNativeNotification)
NO_ARGS(payments_PaymentsAPI, nativePaymentInit)
NO_ARGS(sigma_Sigma, onCreateNative)

FN(social_FacebookAPI, dispatchStateChange)(JNIEnv *env, jobject self, jint state) {
    say(env, "dispatchStateChange(%d)", state);
}

FN(payments_PaymentsAPI, nativeCompletePurchase)(JNIEnv *env, jclass cls, jstring code, jstring message,
                                                 jstring data, jstring signature) {
    char *a = str(env, code), *b = str(env, message), *c = str(env, data), *d = str(env, signature);
    say(env, "nativeCompletePurchase(%s, %s, %s, %s)", a, b, c, d);
    free(a); free(b); free(c); free(d);
}

FN(v10_V10Adapter, onCreateNative)(JNIEnv *env, jobject self, jobject assets, jint width, jint height,
                                   jstring writablePath) {
    char *path = str(env, writablePath);
    say(env, "onCreateNative(%s, %d, %d, %s)", assets ? "assets" : "null", width, height, path);
    free(path);
}
