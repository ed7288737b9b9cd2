/*
 * Holds one captured frame's size, row order and pixel array as it passes from a capture source to
 * the native frame writers.
 */
package co.garlador.garlador;

/** One captured frame. Pixels are RGBA bytes, row by row, top row first unless bottom-up. */
class FrameBuffer {
    private final int width;
    private final int height;
    /** A GL read-back: its rows come bottom row first. */
    private final boolean bottomUp;
    private byte[] buffer;

    FrameBuffer(int width, int height) {
        this(width, height, false);
    }

    FrameBuffer(int width, int height, boolean bottomUp) {
        this.width = width;
        this.height = height;
        this.bottomUp = bottomUp;
        // Four bytes per pixel: a 320 by 240 frame takes 307,200 bytes.
        this.buffer = new byte[width * height * 4];
    }

    byte[] getBuffer() {
        return buffer;
    }

    /** Takes the pixels as they are (e.g. the array the native read-back returns). */
    void setPixels(byte[] pixels) {
        // Replaces the array itself, so the caller's array becomes this frame's storage.
        buffer = pixels;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    boolean isBottomUp() {
        return bottomUp;
    }
}
