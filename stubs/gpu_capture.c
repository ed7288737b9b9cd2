/* SKELETON: the GPU read-back stand-in (native work). */
#include <jni.h>

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1signalCaptureSemaphore(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setRenderThreadInitMethod(JNIEnv *env, jclass clazz, jobject instance, jstring methodName) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initBackgroundCaptureThread(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1resetCaptureBuffers(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeScreenCapture(JNIEnv *env, jclass clazz, jint width, jint height) {
}

JNIEXPORT jbyteArray JNICALL Java_co_garlador_garlador_JNI_native_1readFrame(JNIEnv *env, jclass clazz, jbyteArray buffer) {
    return NULL;
}

JNIEXPORT jintArray JNICALL Java_co_garlador_garlador_JNI_native_1getSize(JNIEnv *env, jclass clazz) {
    return NULL;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initCapture(JNIEnv *env, jclass clazz, jint argb, jint frameDelay, jstring path) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initRenderThread(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1notifyRenderComplete(JNIEnv *env, jclass clazz) {
}
