/*
 * Stand-in for the native licence library "ralnoria-lib", which can't be had here.
 * It implements the three native methods of com.ralnoria.tone.RalnoRiaManager and always
 * refuses: no key is ever valid, its expiry date is the epoch, and the build info says
 * that this is the stand-in. The Maven build compiles it with gcc into target/native.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL
Java_com_ralnoria_tone_RalnoRiaManager_getExpiryDate(JNIEnv *env, jclass cls, jstring key)
{
    return 0;
}

/* The manager takes 1 as a valid key; the stand-in never answers 1. */
JNIEXPORT jint JNICALL
Java_com_ralnoria_tone_RalnoRiaManager_getExpiryNative(JNIEnv *env, jclass cls, jstring key)
{
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_ralnoria_tone_RalnoRiaManager_getBuildInfo(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "ralnoria-lib stand-in (stubs/ralnoria-lib.c): refuses every key");
}
