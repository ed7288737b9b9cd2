package co.garlador.garlador;

/** SKELETON: filled by the recording work. Pixels are RGBA bytes, row by row, top row first. */
class FrameBuffer {
    FrameBuffer(int width, int height) {
    }

    byte[] getBuffer() {
        return null;
    }

    void setPixels(byte[] pixels) {
    }

    int getWidth() {
        return 0;
    }

    int getHeight() {
        return 0;
    }
}
