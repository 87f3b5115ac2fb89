/* A plain stand-in for the game's native engine, which is not part of this project: it only takes
 * the install results that RFAppUpdate reports and logs them through android.util.Log (tag "RF"). */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_zallafen_rfonline_RFActivity_nativeInstallResult(
        JNIEnv *env, jclass cls, jint code, jstring msg) {
    const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    char line[1024];
    snprintf(line, sizeof line, "install result %d %s", (int) code, m ? m : "");
    if (m) (*env)->ReleaseStringUTFChars(env, msg, m);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (!log) return;
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (i) (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "RF"), (*env)->NewStringUTF(env, line));
}
