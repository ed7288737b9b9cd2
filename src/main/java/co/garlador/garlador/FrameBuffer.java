package co.garlador.garlador;

/** One captured frame. Pixels are RGBA bytes, row by row, top row first. */
class FrameBuffer {
    private final int width;
    private final int height;
    private byte[] buffer;

    FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        this.buffer = new byte[width * height * 4];
    }

    byte[] getBuffer() {
        return buffer;
    }

    /** Takes the pixels as they are (e.g. the array the native read-back returns). */
    void setPixels(byte[] pixels) {
        buffer = pixels;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
