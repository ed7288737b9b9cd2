/* SKELETON: the GIF encoder and frame files (native work). */
#include <jni.h>

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeGif(JNIEnv *env, jclass clazz, jint something, jint another, jstring path, jint frames) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1analyzeGifFrame(JNIEnv *env, jclass clazz, jbyteArray rgbaData) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1addGifFrame(JNIEnv *env, jclass clazz, jbyteArray rgbData, jint frameDelay) {
}

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1persistGif(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1saveFrame(JNIEnv *env, jclass clazz, jbyteArray argbData, jstring path, jint frameDelay) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1saveFrameFlip(JNIEnv *env, jclass clazz, jbyteArray argbData, jstring path, jint frameDelay, jboolean noDownscale) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebugLogger(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebug(JNIEnv *env, jclass clazz, jboolean debug) {
}
