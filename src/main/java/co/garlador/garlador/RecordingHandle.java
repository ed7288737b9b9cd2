package co.garlador.garlador;

import java.io.File;
import java.util.List;

/** SKELETON: filled by the recording work. */
class RecordingHandle {
    RecordingHandle(RecordingConfig config) {
    }

    RecordingConfig getConfig() {
        return null;
    }

    /** The frame files, oldest first. */
    List<File> getFiles() {
        return null;
    }
}
