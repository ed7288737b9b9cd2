/*
 * Base for the frame sources the recorder reads from. A subclass prepares the buffer in
 * initFrameBuffer, captureFrame calls that first, and setSize keeps the native capture size in
 * step with the frames to come.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

/**
 * Where frames come from: a view drawn into a bitmap, or the game's OpenGL frames. Captures run
 * on the source's render thread (postToRenderThread).
 */
abstract class CaptureSource {
    /**
     * Both start at 0, so the first setSize with a real size always reaches the native side.
     */
    private int width;
    private int height;

    /**
     * Sets up the buffer for this capture; the subclass fills it and returns it (null when no
     * frame could be had).
     */
    FrameBuffer captureFrame(View source, Rect dimension) {
        initFrameBuffer(source);
        return null;
    }

    protected abstract void initFrameBuffer(View view);

    /**
     * The size of the frames captured from now on. The native side writes frame files of its
     * capture size, so it is told whenever the size changes.
     */
    protected void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            JNI.initializeScreenCapture(width, height);
        }
    }

    abstract void postToRenderThread(Runnable runnable);

    abstract void cancelPendingRenders();
}
