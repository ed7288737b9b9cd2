/*
 * STAND-IN for the native GPU read-back: the real code reads the game's OpenGL frames on a capture
 * thread whose EGL context shares the render thread's, which needs a GPU this host lacks. This
 * keeps the size, calls the registered render-thread method, and hands back blank frames.
 */
#include <jni.h>
#include <string.h>

extern int capture_width, capture_height;

static jobject render_target;
static jmethodID render_method;

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1signalCaptureSemaphore(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setRenderThreadInitMethod(JNIEnv *env, jclass clazz, jobject instance, jstring methodName) {
    const char *name = (*env)->GetStringUTFChars(env, methodName, NULL);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, instance), name, "()V");
    (*env)->ReleaseStringUTFChars(env, methodName, name);
    if (!method) {
        return;
    }
    if (render_target) {
        (*env)->DeleteGlobalRef(env, render_target);
    }
    render_target = (*env)->NewGlobalRef(env, instance);
    render_method = method;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initBackgroundCaptureThread(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1resetCaptureBuffers(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeScreenCapture(JNIEnv *env, jclass clazz, jint width, jint height) {
    /* The frame size saveFrame and saveFrameFlip use: the capture source sets it with its buffer. */
    capture_width = width;
    capture_height = height;
}

/* A blank (all zero) frame of the capture size, in the given buffer when it is that size. Its rows
 * are in GL order, bottom row first, as the real read-back gives them. */
JNIEXPORT jbyteArray JNICALL Java_co_garlador_garlador_JNI_native_1readFrame(JNIEnv *env, jclass clazz, jbyteArray buffer) {
    jsize size = capture_width * capture_height * 4;
    jbyte *pixels;
    if (!buffer || (*env)->GetArrayLength(env, buffer) != size) {
        return (*env)->NewByteArray(env, size);
    }
    pixels = (*env)->GetByteArrayElements(env, buffer, NULL);
    memset(pixels, 0, size);
    (*env)->ReleaseByteArrayElements(env, buffer, pixels, 0);
    return buffer;
}

JNIEXPORT jintArray JNICALL Java_co_garlador_garlador_JNI_native_1getSize(JNIEnv *env, jclass clazz) {
    jint size[2] = {capture_width, capture_height};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

/* Garlador.initCapture(width, height, orientation) forwards here unchanged. */
JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initCapture(JNIEnv *env, jclass clazz, jint width, jint height, jstring orientation) {
    capture_width = width;
    capture_height = height;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initRenderThread(JNIEnv *env, jclass clazz) {
    if (render_target) {
        (*env)->CallVoidMethod(env, render_target, render_method);
    }
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1notifyRenderComplete(JNIEnv *env, jclass clazz) {
}
