/*
 * Stand-in for lib_98platform, the platform's native library. Each EvpUtil function is handed to
 * the Java class stubs.NativePlatform, which does the work with the stand-in's own settings.
 */
#include <jni.h>

static jobject call(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, "stubs/NativePlatform");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL) {
        return NULL;
    }
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallStaticObjectMethodV(env, cls, mid, args);
    va_end(args);
    return result;
}

JNIEXPORT jstring JNICALL Java_cn_syrerel_platform_util_EvpUtil_encrypt(JNIEnv *env, jclass c, jint type, jstring s)
{
    return call(env, "encrypt", "(ILjava/lang/String;)Ljava/lang/String;", type, s);
}

JNIEXPORT jstring JNICALL Java_cn_syrerel_platform_util_EvpUtil_decrypt(JNIEnv *env, jclass c, jint type, jstring s)
{
    return call(env, "decrypt", "(ILjava/lang/String;)Ljava/lang/String;", type, s);
}

JNIEXPORT jstring JNICALL Java_cn_syrerel_platform_util_EvpUtil_getAppInfo(JNIEnv *env, jclass c, jstring s)
{
    return call(env, "getAppInfo", "(Ljava/lang/String;)Ljava/lang/String;", s);
}

JNIEXPORT jstring JNICALL Java_cn_syrerel_platform_util_EvpUtil_getSign(JNIEnv *env, jclass c, jobjectArray keys, jobjectArray values, jstring secret)
{
    return call(env, "getSign", "([Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", keys, values, secret);
}

JNIEXPORT jstring JNICALL Java_cn_syrerel_platform_util_EvpUtil_getDataPath(JNIEnv *env, jclass c, jint type)
{
    return call(env, "getDataPath", "(I)Ljava/lang/String;", type);
}

JNIEXPORT jstring JNICALL Java_cn_syrerel_platform_util_EvpUtil_getHttpUrl(JNIEnv *env, jclass c, jint type)
{
    return call(env, "getHttpUrl", "(I)Ljava/lang/String;", type);
}

JNIEXPORT jstring JNICALL Java_cn_syrerel_platform_util_EvpUtil_httpSignedQuery(JNIEnv *env, jclass c, jobjectArray keys, jobjectArray values, jstring sign)
{
    return call(env, "httpSignedQuery", "([Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", keys, values, sign);
}
