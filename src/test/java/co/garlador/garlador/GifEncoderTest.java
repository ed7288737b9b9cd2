package co.garlador.garlador;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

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

    @Test
    public void frameFilesDecodeToTheCapturedColours() {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.rgb(10, 200, 30), Color.BLACK,
                Color.rgb(250, 128, 7), Color.rgb(90, 90, 90)};
        File frame = new File(dir, "frame.gif");
        JNI.initializeScreenCapture(4, 2);
        JNI.saveFrame(rgba(colors), frame.getPath(), 100);

        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        assertEquals(4, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        for (int i = 0; i < colors.length; i++) {
            assertEquals("pixel " + i, colors[i], bitmap.getPixel(i % 4, i / 4));
        }
    }
}
