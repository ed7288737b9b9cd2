/*
 * Gives the package one static entry point per native GIF and capture operation, each forwarding
 * to a bridge chosen once when the class initializes. If the "garlador" library loads,
 * NativeBridge passes each call to the matching private native method. Otherwise NoopNativeBridge
 * answers every call with no action, false, null or a zero-filled size array. Callers therefore
 * run without native support but must accept those fallback results. log is the one method that
 * skips the bridge and writes straight to Log2.
 */
package co.garlador.garlador;

/**
 * Package-private access point to the static native methods of the native library,
 * falling back to no-op implementations in Java when the library cannot be loaded.
 */
class JNI {
    /**
     * Assigned only in the static initializer, before any static method can run, and never
     * reassigned.
     */
    private static NativeBridge bridge;
    private static volatile boolean loaded;

    static {
        try {
            // Runs once per class load when JNI is first used. A failed load is not retried; the
            // no-op bridge stays for the process.
            System.loadLibrary("garlador");
            bridge = new NativeBridge();
        } catch (Exception | Error e) {
            bridge = new NoopNativeBridge();
            Log2.logException(e);
        }
    }

    /**
     * This and every static method below except log forward their arguments unchanged to the
     * bridge. With the no-op bridge, the void ones do nothing.
     */
    static void initializeGif(int width, int height, String path, int frames) {
        bridge.initializeGif(width, height, path, frames);
    }

    static void analyzeGifFrame(byte[] rgbaData) {
        bridge.analyzeGifFrame(rgbaData);
    }

    static void addGifFrame(byte[] rgbaData, int frameDelay) {
        bridge.addGifFrame(rgbaData, frameDelay);
    }

    /**
     * Returns the native result, or false when the library did not load.
     */
    static boolean persistGif() {
        return bridge.persistGif();
    }

    static void saveFrame(byte[] rgbaData, String path, int frameDelay) {
        bridge.saveFrame(rgbaData, path, frameDelay);
    }

    /**
     * noDownscale is passed through untouched. The no-op bridge ignores all four arguments.
     */
    static void saveFrameFlip(byte[] rgbaData, String path, int frameDelay, boolean noDownscale) {
        bridge.saveFrameFlip(rgbaData, path, frameDelay, noDownscale);
    }

    static void signalCaptureSemaphore() {
        bridge.signalCaptureSemaphore();
    }

    /**
     * The instance and method name are handed over as given, with no check that the method exists.
     */
    static void setRenderThreadInitMethod(Object instance,
                                          String methodName) {
        bridge.setRenderThreadInitMethod(instance, methodName);
    }

    static void initBackgroundCaptureThread() {
        bridge.initBackgroundCaptureThread();
    }

    static void resetCaptureBuffers() {
        bridge.resetCaptureBuffers();
    }

    static void initializeScreenCapture(int width, int height) {
        bridge.initializeScreenCapture(width, height);
    }

    /**
     * With the no-op bridge this returns null instead of a frame, so callers must check the
     * result.
     */
    static byte[] readFrame(byte[] buffer) {
        return bridge.readFrame(buffer);
    }

    /**
     * With the no-op bridge this is a two-element array of zeros.
     */
    static int[] getSize() {
        return bridge.getSize();
    }

    static void initCapture(int width, int height, String orientation) {
        bridge.initCapture(width, height, orientation);
    }

    static void initRenderThread() {
        bridge.initRenderThread();
    }

    static void notifyRenderComplete() {
        bridge.notifyRenderComplete();
    }

    static void setDebugLogger() {
        bridge.setDebugLogger();
    }

    static void setDebug(boolean debug) {
        bridge.setDebug(debug);
    }

    /**
     * Bypasses the bridge, so it works with or without the native library, and always logs at
     * error level.
     */
    static void log(String logMessage) {
        Log2.error(logMessage);
    }

    /**
     * The native declarations are private. Only NativeBridge calls them, so the fallback path
     * never invokes a native method that was never bound.
     */
    private static native void native_initializeGif(int width, int height, String path, int frames);

    private static native void native_analyzeGifFrame(byte[] rgbaData);

    private static native void native_addGifFrame(byte[] rgbaData, int frameDelay);

    private static native boolean native_persistGif();

    private static native void native_saveFrame(byte[] rgbaData, String path, int frameDelay);

    private static native void native_saveFrameFlip(byte[] rgbaData, String path, int frameDelay, boolean noDownscale);

    private static native void native_signalCaptureSemaphore();

    private static native void native_setRenderThreadInitMethod(Object instance,
                                                               String methodName);

    private static native void native_initBackgroundCaptureThread();

    private static native void native_resetCaptureBuffers();

    private static native void native_initializeScreenCapture(int width, int height);

    private static native byte[] native_readFrame(byte[] buffer);

    private static native int[] native_getSize();

    private static native void native_initCapture(int width, int height, String orientation);

    private static native void native_initRenderThread();

    private static native void native_notifyRenderComplete();

    private static native void native_setDebugLogger();

    private static native void native_setDebug(boolean debug);

    /**
     * Pure pass-through: one method per native function, with no argument checks or conversion.
     */
    private static class NativeBridge {
        void initializeGif(int width, int height, String path, int frames) {
            JNI.native_initializeGif(width, height, path, frames);
        }

        void analyzeGifFrame(byte[] rgbaData) {
            JNI.native_analyzeGifFrame(rgbaData);
        }

        void addGifFrame(byte[] rgbaData, int frameDelay) {
            JNI.native_addGifFrame(rgbaData, frameDelay);
        }

        boolean persistGif() {
            return JNI.native_persistGif();
        }

        void saveFrame(byte[] rgbaData, String path, int frameDelay) {
            JNI.native_saveFrame(rgbaData, path, frameDelay);
        }

        void saveFrameFlip(byte[] rgbaData, String path, int frameDelay, boolean noDownscale) {
            JNI.native_saveFrameFlip(rgbaData, path, frameDelay, noDownscale);
        }

        void signalCaptureSemaphore() {
            JNI.native_signalCaptureSemaphore();
        }

        void setRenderThreadInitMethod(Object instance,
                                       String methodName) {
            JNI.native_setRenderThreadInitMethod(instance, methodName);
        }

        void initBackgroundCaptureThread() {
            JNI.native_initBackgroundCaptureThread();
        }

        void resetCaptureBuffers() {
            JNI.native_resetCaptureBuffers();
        }

        void initializeScreenCapture(int width, int height) {
            JNI.native_initializeScreenCapture(width, height);
        }

        byte[] readFrame(byte[] buffer) {
            return JNI.native_readFrame(buffer);
        }

        int[] getSize() {
            return JNI.native_getSize();
        }

        void initCapture(int width, int height, String orientation) {
            JNI.native_initCapture(width, height, orientation);
        }

        void initRenderThread() {
            JNI.native_initRenderThread();
        }

        void notifyRenderComplete() {
            JNI.native_notifyRenderComplete();
        }

        void setDebugLogger() {
            JNI.native_setDebugLogger();
        }

        void setDebug(boolean debug) {
            JNI.native_setDebug(debug);
        }
    }

    /**
     * Overrides all 18 methods of NativeBridge, so none of them reaches native code once the
     * library has failed to load.
     */
    private static class NoopNativeBridge extends NativeBridge {

        @Override
        void setDebugLogger() {

        }

        @Override
        void initRenderThread() {

        }

        @Override
        void notifyRenderComplete() {
        }

        @Override
        int[] getSize() {
            // A new zero-filled array on each call, so {0, 0}.
            return new int[2];
        }

        @Override
        void initializeScreenCapture(int width, int height) {

        }

        @Override
        void initCapture(int width, int height, String orientation) {

        }


        @Override
        void initializeGif(int width, int height, String path, int frames) {

        }

        @Override
        void setRenderThreadInitMethod(Object instance,
                                       String methodName) {

        }

        @Override
        void setDebug(boolean debug) {

        }

        @Override
        void analyzeGifFrame(byte[] rgbaData) {

        }

        @Override
        void saveFrame(byte[] rgbaData, String path, int frameDelay) {

        }

        @Override
        void saveFrameFlip(byte[] rgbaData, String path, int frameDelay, boolean noDownscale) {

        }

        @Override
        void addGifFrame(byte[] rgbaData, int frameDelay) {

        }

        @Override
        boolean persistGif() {
            // Reports that nothing was persisted.
            return false;
        }

        @Override
        void initBackgroundCaptureThread() {

        }

        @Override
        void resetCaptureBuffers() {

        }

        @Override
        void signalCaptureSemaphore() {

        }

        @Override
        byte[] readFrame(byte[] buffer) {
            // No frame data exists without the library.
            return null;
        }
    }



}
