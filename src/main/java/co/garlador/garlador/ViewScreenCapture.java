package co.garlador.garlador;

import android.view.View;

/** SKELETON: filled by the recording work. */
class ViewScreenCapture extends CaptureSource {
    @Override
    protected void initFrameBuffer(View view) {
    }

    @Override
    void postToRenderThread(Runnable runnable) {
    }

    @Override
    void cancelPendingRenders() {
    }
}
