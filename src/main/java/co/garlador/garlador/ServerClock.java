/*
 * Holds one process-wide offset and adds it to the device clock: with local time 1,000,000 ms and
 * offset 500, now() gives 1,000,500. Before any set, the offset is 0.
 */
package co.garlador.garlador;

import java.util.Date;

/**
 * The server's time as seen from this device: local time plus the offset that the ApiClient
 * measured from the last answer.
 */
final class ServerClock {
    private static volatile long localTimeOffset;

    private ServerClock() {}

    static void setLocalTimeOffset(long offset) {
        localTimeOffset = offset;
    }

    static Date now() {
        return new Date(System.currentTimeMillis() + localTimeOffset);
    }
}
