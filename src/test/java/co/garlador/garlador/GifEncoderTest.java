package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getCacheDir();

    /** RGBA bytes, rows top to bottom, of the given colours. */
    private static byte[] rgba(int... colors) {
        byte[] bytes = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            bytes[i * 4] = (byte) Color.red(colors[i]);
            bytes[i * 4 + 1] = (byte) Color.green(colors[i]);
            bytes[i * 4 + 2] = (byte) Color.blue(colors[i]);
            bytes[i * 4 + 3] = (byte) 255;
        }
        return bytes;
    }

    /** 4x2 frame files of one colour each, as the recording writes them. */
    private List<File> frames(int... colors) {
        List<File> frames = new ArrayList<>();
        JNI.initializeScreenCapture(4, 2);
        for (int color : colors) {
            File frame = new File(dir, "frame-" + frames.size() + ".gif");
            JNI.saveFrame(rgba(color, color, color, color, color, color, color, color), frame.getPath(), 100);
            frames.add(frame);
        }
        return frames;
    }

    private static ImageReader reader(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        return reader;
    }

    @Test
    public void frameFilesDecodeToTheCapturedColours() {
        // 200 colours in a noisy 96x64 frame, so the LZW codes grow to 12 bits and clear.
        int[] colors = new int[96 * 64];
        for (int i = 0; i < colors.length; i++) {
            int k = (i * 7919 + i * i) % 200;
            colors[i] = Color.rgb(k % 8 * 36, k / 8 % 5 * 60, k / 40 * 50);
        }
        File frame = new File(dir, "frame.gif");
        JNI.initializeScreenCapture(96, 64);
        JNI.saveFrame(rgba(colors), frame.getPath(), 100);
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        assertEquals(64, bitmap.getHeight());
        for (int i = 0; i < colors.length; i++) {
            assertEquals("pixel " + i, colors[i], bitmap.getPixel(i % 96, i / 96));
        }

        // A GL read-back comes bottom row first: a recording saves it the right way up, at full size.
        Garlador.initCapture(4, 2, "portrait");
        byte[] readBack = rgba(Color.RED, Color.RED, Color.BLUE, Color.BLUE, Color.GREEN, Color.GREEN, Color.WHITE, Color.WHITE);
        FrameBuffer glFrame = new OpenGLScreenCapture().captureFrame(null, null);
        glFrame.setPixels(readBack);  // in place of the stand-in's blank pixels
        LatestOverflowStrategy strategy = new LatestOverflowStrategy(app);
        strategy.applyEvent(new RecordingEvent(new RecordingConfig().id("gl"), 0));
        strategy.processFrame(glFrame, "gl");
        bitmap = BitmapFactory.decodeFile(strategy.getFiles().get(0).getPath());
        assertEquals(Color.GREEN, bitmap.getPixel(0, 0));
        assertEquals(Color.BLUE, bitmap.getPixel(3, 1));
        // Halved, each 2x2 block is averaged.
        JNI.saveFrameFlip(readBack, frame.getPath(), 100, false);
        bitmap = BitmapFactory.decodeFile(frame.getPath());
        assertEquals(2, bitmap.getWidth());
        assertEquals(1, bitmap.getHeight());
        assertEquals(Color.rgb(127, 127, 0), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(127, 127, 255), bitmap.getPixel(1, 0));
    }

    @Test
    public void recordingsEncodeEveryFrameWithItsDelayWithEachColorTable() throws Exception {
        List<File> frames = frames(Color.RED, Color.GREEN, Color.BLUE);
        RecordingConfig config = new RecordingConfig().playbackFrameRate(20).lastFrameDelay(700);
        for (GifColorTable table : GifColorTable.values()) {
            Garlador.setGifColorTable(table);
            File gif = new File(dir, table + ".gif");
            assertTrue(GifEncoder.encode(app, frames, config, gif));

            byte[] bytes = Files.readAllBytes(gif.toPath());
            // It loops forever, as the preview does.
            assertTrue(new String(bytes, "ISO-8859-1").contains("NETSCAPE2.0\u0003\u0001\u0000\u0000"));
            assertEquals(4, bytes[6] | bytes[7] << 8);
            assertEquals(2, bytes[8] | bytes[9] << 8);
            ImageReader reader = reader(gif);
            assertEquals(3, reader.getNumImages(true));
            int[] delays = new int[3];
            for (int i = 0; i < 3; i++) {
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                delays[i] = Integer.parseInt(control.getAttribute("delayTime"));
            }
            assertEquals("[5, 5, 70]", java.util.Arrays.toString(delays));
            assertEquals(Color.BLUE, reader.read(2).getRGB(3, 1));
            assertEquals(table.name(), Color.RED, BitmapFactory.decodeFile(gif.getPath()).getPixel(0, 0));
        }
        assertFalse(GifEncoder.encode(app, Collections.<File>emptyList(), config, new File(dir, "none.gif")));
    }

    @Test
    public void theOverlayIsDrawnOverTheLastFrame() throws Exception {
        Bitmap overlay = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        overlay.setPixel(0, 0, Color.BLUE);
        File png = new File(dir, "overlay.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File gif = new File(dir, "overlay.gif");
        RecordingConfig config = new RecordingConfig().lastFrameOverlayUrl(png.toURI().toString());
        assertTrue(GifEncoder.encode(app, frames(Color.RED, Color.RED), config, gif));

        ImageReader reader = reader(gif);
        assertEquals(Color.RED, reader.read(0).getRGB(0, 0));
        // Scaled to fill the frame: the blue left half covers it, the clear right half shows it.
        assertEquals(Color.BLUE, reader.read(1).getRGB(0, 0));
        assertEquals(Color.RED, reader.read(1).getRGB(3, 1));
    }

    @Test
    public void nativeMessagesReachTheLogOnlyInDebugMode() {
        File frame = new File(dir, "short.gif");
        JNI.initializeScreenCapture(3, 3);
        Log2.initialize();
        JNI.saveFrame(new byte[4], frame.getPath(), 100);
        Garlador.setDebug(true);
        try {
            JNI.saveFrame(new byte[4], frame.getPath(), 100);
        } finally {
            Garlador.setDebug(false);
        }
        int messages = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
            messages += item.msg.contains("does not fit 3x3") ? 1 : 0;
        }
        assertEquals(1, messages);
        assertFalse(frame.exists());
    }

    @Test
    public void withoutTheLibraryEncodingFailsQuietly() throws Exception {
        List<File> frames = frames(Color.RED);
        Field bridge = JNI.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        Object library = bridge.get(null);
        Constructor<?> noop = Class.forName("co.garlador.garlador.JNI$NoopNativeBridge").getDeclaredConstructor();
        noop.setAccessible(true);
        bridge.set(null, noop.newInstance());
        try {
            assertFalse(GifEncoder.encode(app, frames, new RecordingConfig(), new File(dir, "noop.gif")));
        } finally {
            bridge.set(null, library);
        }
    }
}
