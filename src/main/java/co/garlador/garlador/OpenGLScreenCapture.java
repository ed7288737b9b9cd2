/*
 * Captures frames from an OpenGL renderer that draws in native code. Native code calls
 * initializeRenderThread on the render thread. That method reads the thread's EGL context, then
 * builds a context shared with it on this class's handler thread, so native code can read frames
 * there. initFrameBuffer must run before captureFrame, which fills one reused FrameBuffer with
 * pixels from JNI.readFrame.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.view.View;

final class OpenGLScreenCapture extends CaptureSource {

    private final Handler renderHandler;
    private FrameBuffer frameBuffer;

    public OpenGLScreenCapture() {
        this.renderHandler = Utils.createHandler("OpenGLScreenCapture");
        // The string must match the name of initializeRenderThread below. The method is handed
        // over by name, so renaming one without the other breaks render-thread setup.
        JNI.setRenderThreadInitMethod(this, "initializeRenderThread");
    }

    // called from render thread
    public void initializeRenderThread() {
        Log2.debug("Initializing screen capture from render thread");
        // get current context and display from render thread
        EGLContext currentContext = EGL14.eglGetCurrentContext();
        EGLDisplay renderDisplay = EGL14.eglGetCurrentDisplay();

        // client version of the render context, reused for the shared capture context
        int[] contextVersion = new int[1];
        // The version lands in contextVersion[0] and is captured by the runnable, so the shared
        // context asks for the renderer's client version.
        EGL14.eglQueryContext(renderDisplay, currentContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, contextVersion, 0);

        // run renderer initialization procedure on capture thread
        this.renderHandler.post(new Runnable() {
            @Override
            public void run() {
                EGLDisplay captureDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] captureVersion = new int[2];
                EGL14.eglInitialize(captureDisplay, captureVersion, 0, captureVersion, 1);
                // configuration that supports a pbuffer surface
                int[] configAttribs = {
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };

                EGLConfig[] eglConfigs = new EGLConfig[1];
                int[] configCount = new int[1];
                EGL14.eglChooseConfig(captureDisplay, configAttribs, 0, eglConfigs, 0, 1, configCount, 0);
                EGLConfig eglConfig = eglConfigs[0];
                // not drawing to this
                int[] surfaceAttribs = {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };
                // The surface exists only so the context can be made current. Nothing is drawn to
                // it, hence 1x1.
                EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(captureDisplay, eglConfig, surfaceAttribs, 0);
                int[] contextAttribs = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, contextVersion[0],
                        EGL14.EGL_NONE
                };
                // context shared with the render thread's context
                EGLContext eglContext = EGL14.eglCreateContext(
                        captureDisplay, eglConfig, currentContext, contextAttribs, 0);
                // EGL binding is per-thread and persists, so the native init below and later
                // postToRenderThread runnables run with this shared context current.
                EGL14.eglMakeCurrent(captureDisplay, eglSurface, eglSurface, eglContext);

                JNI.initBackgroundCaptureThread();
            }
        });
    }

    @Override
    void postToRenderThread(Runnable runnable) {
        this.renderHandler.post(runnable);
    }

    @Override
    void cancelPendingRenders() {
        // A null token removes every pending runnable and message on this handler, not only those
        // from postToRenderThread.
        this.renderHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public FrameBuffer captureFrame(View source, Rect dimension) {
        long startTime = System.nanoTime();
        super.captureFrame(source, dimension);
        // frameBuffer is set only in initFrameBuffer, which must run first.
        byte[] pixels = JNI.readFrame(frameBuffer.getBuffer());
        if (pixels == null) {
            Log2.debug("Failed to get bytes from native frame capture");
            return null;
        }

        // An empty read is treated like a failed one, so callers get null for both.
        if (pixels.length == 0) {
            Log2.debug("Got zero bytes from native frame capture");
            return null;
        }

        Log2.log("unityReadFrame", startTime);
        // The same FrameBuffer is returned every time, so the next capture overwrites these
        // pixels.
        frameBuffer.setPixels(pixels);
        Log2.log("unityCapture", startTime);
        return frameBuffer;
    }

    @Override
    protected void initFrameBuffer(View view) {
        // The size comes from native code, width at index 0 and height at index 1, not from the
        // view passed in.
        int[] res = JNI.getSize();
        frameBuffer = new FrameBuffer(res[0], res[1], true);
        setSize(res[0], res[1]);
    }
}
