/*
 * An immutable value that RecordingHandle.nextTick creates for each tick, pairing the recording's
 * config with a tick number that counts up from 0.
 */
package co.garlador.garlador;

/**
 * One tick of a recording's capture clock, as its strategy sees it: the recording's settings and
 * the tick's number (a frame the game asks for counts as a tick too).
 */
class RecordingEvent {
    private final RecordingConfig config;
    private final int tick;

    RecordingEvent(RecordingConfig config, int tick) {
        this.config = config;
        this.tick = tick;
    }

    RecordingConfig getConfig() {
        return config;
    }

    int getTick() {
        return tick;
    }
}
