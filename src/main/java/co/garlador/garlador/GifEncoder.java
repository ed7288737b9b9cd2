/*
 * Turns a list of frame files into an animated GIF file. encode reads the first frame to fix the
 * GIF's size, optionally feeds every frame to the native colour analysis, then adds each frame
 * with its delay and persists the result. pixels and argb decode, scale and blend each frame and
 * the optional overlay into the RGBA bytes the native calls take.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Encodes a recording's frame files into one animated GIF through the native encoder, which holds
 * one GIF at a time; hence encode is synchronized.
 */
final class GifEncoder {
    /**
     * Read on each encode, so a change applies to the next GIF.
     */
    static GifColorTable colorTable = GifColorTable.ANALYZED;

    private GifEncoder() {}

    /**
     * Every frame but the last plays at the playback frame rate; the last one keeps the config's
     * last frame delay and gets the overlay, scaled to fill the frame. Without the native library
     * nothing is written and false comes back.
     */
    static synchronized boolean encode(Context context, List<File> frames, RecordingConfig config, File output) {
        try {
            if (frames.isEmpty()) {
                Log2.warn("No frames to encode into %s", output);
                return false;
            }
            Bitmap overlay = loadOverlay(context, config);
            // The GIF takes the first frame's size; other frames are scaled to it.
            Bitmap first = decode(BitmapFactory.decodeFile(frames.get(0).getPath()), frames.get(0));
            int width = first.getWidth();
            int height = first.getHeight();
            int last = frames.size() - 1;
            JNI.initializeGif(width, height, output.getPath(), frames.size());
            // The native encoder makes its table at the first added frame: from the frames analysed
            // since initializeGif, or the fixed table when none were.
            if (colorTable == GifColorTable.ANALYZED) {
                for (int i = 0; i <= last; i++) {
                    // Each frame is decoded and blended here and again below, so the analysis pass
                    // doubles the decoding work.
                    JNI.analyzeGifFrame(pixels(frames.get(i), width, height, i == last ? overlay : null));
                }
            }
            for (int i = 0; i <= last; i++) {
                // Integer division: at 15 frames per second each frame lasts 66 ms. A rate of 0
                // throws, and the catch turns that into false.
                int delay = i == last ? config.getLastFrameDelay() : 1000 / config.getPlaybackFrameRate();
                JNI.addGifFrame(pixels(frames.get(i), width, height, i == last ? overlay : null), delay);
            }
            return JNI.persistGif();
        } catch (IOException | RuntimeException e) {
            Log2.logException(e);
            return false;
        }
    }

    /** The config's overlay: a resource when one is set, else the URL, else none. */
    private static Bitmap loadOverlay(Context context, RecordingConfig config) throws IOException {
        int resource = config.getLastFrameOverlay();
        String url = config.getLastFrameOverlayUrl();
        Bitmap overlay = Utils.loadImage(context, resource, url);
        // With neither set this returns null; one that is set but cannot be loaded throws through
        // decode and fails the whole encode.
        return resource == 0 && url == null ? null : decode(overlay, resource != 0 ? resource : url);
    }

    private static Bitmap decode(Bitmap bitmap, Object source) throws IOException {
        if (bitmap == null) {
            throw new IOException("Could not decode " + source);
        }
        return bitmap;
    }

    /**
     * The frame scaled to the GIF's size with the overlay, if any, scaled to fill it and blended
     * over it by its alpha: opaque RGBA bytes. Pixels are blended by hand rather than on a Canvas,
     * which Robolectric's default graphics mode does not draw on.
     */
    private static byte[] pixels(File frame, int width, int height, Bitmap overlay) throws IOException {
        int[] colors = argb(decode(BitmapFactory.decodeFile(frame.getPath()), frame), width, height);
        // Without an overlay the frame is blended with itself, which leaves it as it is.
        int[] over = overlay == null ? colors : argb(overlay, width, height);
        byte[] rgba = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            // Unsigned shift, so the alpha is 0 to 255 whatever the sign bit.
            int alpha = over[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                // Shifts of 16, 8 and 0 pick red, green and blue from the ARGB int, written to
                // RGBA bytes 0, 1 and 2.
                int shift = 16 - 8 * c;
                // At alpha 128, a frame red of 200 under an overlay red of 0 gives (200 * 127 + 0
                // * 128) / 255 = 99.
                int blended = ((colors[i] >> shift & 255) * (255 - alpha) + (over[i] >> shift & 255) * alpha) / 255;
                rgba[i * 4 + c] = (byte) blended;
            }
            rgba[i * 4 + 3] = (byte) 255;
        }
        return rgba;
    }

    private static int[] argb(Bitmap bitmap, int width, int height) {
        int[] colors = new int[width * height];
        // Scaling without filtering picks the nearest pixels; getPixels fills the array row by row
        // with a stride of width.
        Bitmap.createScaledBitmap(bitmap, width, height, false).getPixels(colors, 0, width, 0, 0, width, height);
        return colors;
    }
}
