/*
 * Pairs a recording's config with its running tick count; the frames live in the config's overflow
 * strategy, so getFiles reads them from there.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;

/** One recording: its config, and through the config's strategy, its frames. */
class RecordingHandle {
    private final RecordingConfig config;
    /** Ticks of the capture clock so far; the strategy paces itself by them. */
    private int ticks;

    RecordingHandle(RecordingConfig config) {
        this.config = config;
    }

    RecordingConfig getConfig() {
        return config;
    }

    OverflowStrategy getStrategy() {
        return config.getOverflowStrategy();
    }

    /** The frame files, oldest first. */
    List<File> getFiles() {
        return getStrategy().getFiles();
    }

    /**
     * Synchronized so callers on different threads each get a distinct number: 0 for the first
     * call, 1 for the next.
     */
    synchronized RecordingEvent nextTick() {
        return new RecordingEvent(config, ticks++);
    }
}
