package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

/** SKELETON: filled by the native work. */
final class GifEncoder {
    static GifColorTable colorTable = GifColorTable.ANALYZED;

    /** Encodes the frame files into one GIF at output, with the config's delays and overlay; true on success. */
    static boolean encode(Context context, List<File> frames, RecordingConfig config, File output) {
        return false;
    }
}
