package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

/** SKELETON: filled by the recording work. */
abstract class CaptureSource {
    FrameBuffer captureFrame(View source, Rect dimension) {
        return null;
    }

    protected abstract void initFrameBuffer(View view);

    protected void setSize(int width, int height) {
    }

    abstract void postToRenderThread(Runnable runnable);

    abstract void cancelPendingRenders();
}
