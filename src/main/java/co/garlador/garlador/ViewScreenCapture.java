/*
 * Renders a view into a reused full-size ARGB bitmap on the main thread, optionally crops it to a
 * rectangle, and repacks the pixels as RGBA bytes in a FrameBuffer. Captures are queued on a
 * main-thread handler that can cancel all of them at once.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Captures a view by drawing it into a bitmap. Views may only be drawn on the main thread, so that
 * is this source's render thread.
 */
class ViewScreenCapture extends CaptureSource {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The whole view; made again only when the view's size changes. */
    private Bitmap bitmap;

    @Override
    FrameBuffer captureFrame(View source, Rect dimension) {
        super.captureFrame(source, dimension);
        // Cleared first, as a view with a transparent background would leave the last frame showing.
        bitmap.eraseColor(Color.TRANSPARENT);
        source.draw(new Canvas(bitmap));
        // With no dimension the whole bitmap is used; a given area must lie inside the bitmap, or
        // getPixels throws.
        Rect area = dimension != null ? dimension : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int width = area.width();
        int height = area.height();
        int[] pixels = new int[width * height];
        // A stride of width packs the area's rows back to back, so pixel (x, y) of the area lands
        // at index y * width + x.
        bitmap.getPixels(pixels, 0, width, area.left, area.top, width, height);
        setSize(width, height);
        FrameBuffer frame = new FrameBuffer(width, height);
        byte[] rgba = frame.getBuffer();
        for (int i = 0; i < pixels.length; i++) {
            // ARGB ints to R, G, B, A bytes.
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        return frame;
    }

    @Override
    protected void initFrameBuffer(View view) {
        // Reallocated only when the size changes. A view not yet laid out has width 0, and
        // createBitmap throws for that size.
        if (bitmap == null || bitmap.getWidth() != view.getWidth() || bitmap.getHeight() != view.getHeight()) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    void postToRenderThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @Override
    void cancelPendingRenders() {
        // This handler only carries captures, so every pending message is one.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
