/*
 * Wraps android.util.Log and collects diagnostic events. log(key, value) adds to the current event
 * map, creating one if none is open; endEvent moves it into a bounded queue. submitDebugData
 * copies the queue, posts the copy on the ApiClient's executor and removes what was sent only
 * after success. setApiClient must have run before a submit.
 */
package co.garlador.garlador;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's own log. Messages reach android.util.Log only in debug mode, errors always. Key/value
 * pairs are gathered into events; finished events are kept, at most MAX_EVENTS of them, until
 * submitDebugData sends them through the ApiClient.
 */
final class Log2 {
    private static final String TAG = "Garlador";
    private static final int MAX_EVENTS = 200;

    /**
     * Volatile, since any thread that logs reads it.
     */
    private static volatile boolean debug;
    private static String packageName;
    private static ApiClient apiClient;
    private static Map<String, Object> currentEvent;
    /**
     * Guarded by the class lock, like currentEvent.
     */
    private static final Deque<Map<String, Object>> events = new ArrayDeque<>();

    private Log2() {}

    static void setPackageName(String name) {
        packageName = name;
    }

    /** Routes the native library's messages to this log. */
    static void initialize() {
        JNI.setDebugLogger();
    }

    /** Nothing here needs the context; start() hands it over with the others. */
    static void setContext(Context context) {
    }

    static void setApiClient(ApiClient client) {
        apiClient = client;
    }

    static void setDebug(boolean isDebug) {
        debug = isDebug;
        JNI.setDebug(isDebug);
    }

    static void verbose(String format, Object... args) {
        if (debug) {
            Log.v(TAG, format(format, args));
        }
    }

    static void debug(String format, Object... args) {
        if (debug) {
            Log.d(TAG, format(format, args));
        }
    }

    static void warn(String format, Object... args) {
        if (debug) {
            Log.w(TAG, format(format, args));
        }
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void error(Throwable throwable) {
        // String.valueOf turns a missing message into the text "null".
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /** Logs the exception and records it in the current event. */
    static void logException(Throwable throwable) {
        error(throwable);
        // If no event is open, this starts an unnamed one.
        log("exception", throwable.toString());
    }

    static void logTiming(String name, long startNanos) {
        if (debug) {
            Log.v(TAG, String.format(Locale.ENGLISH, "%s took %.3f ms", name, elapsedMs(startNanos)));
        }
    }

    /** Closes any open event and opens a new one with the given name. */
    static synchronized void beginEvent(String name) {
        // An event that is still open is kept, not lost, before the new one starts.
        endEvent();
        currentEvent = new LinkedHashMap<>();
        currentEvent.put("event", name);
    }

    /** Records a timing: the milliseconds since startNanos. */
    static void log(String key, long startNanos) {
        log(key, (Object) elapsedMs(startNanos));
    }

    /** Records an int value as it is. */
    static void log(String key, int value) {
        log(key, (Object) value);
    }

    /** Logs a message, as warn does; it goes into no event. */
    static void log(String format, Object... args) {
        warn(format, args);
    }

    static synchronized void log(String key, Object value) {
        if (currentEvent == null) {
            currentEvent = new LinkedHashMap<>();
        }
        currentEvent.put(key, value);
    }

    static synchronized void endEvent() {
        if (currentEvent == null) {
            return;
        }
        // At the cap the oldest event makes room: the 201st event pushes out the first.
        if (events.size() == MAX_EVENTS) {
            events.removeFirst();
        }
        events.addLast(currentEvent);
        currentEvent = null;
    }

    /** Sends the finished events in the background; they are dropped once the server has them. */
    static void submitDebugData(final String customerId) {
        // Read once, so the background task uses the same client even if setApiClient runs in the
        // meantime.
        final ApiClient client = apiClient;
        if (client == null) {
            error("Cannot submit debug data before start()");
            return;
        }
        final List<Map<String, Object>> batch;
        synchronized (Log2.class) {
            // Copied under the lock; events finished during the upload stay for the next submit.
            batch = new ArrayList<>(events);
        }
        client.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    client.postDebugData(customerId, packageName, batch);
                    synchronized (Log2.class) {
                        // Only the sent events are removed; a failed post leaves them all queued.
                        events.removeAll(batch);
                    }
                } catch (Exception e) {
                    error(e);
                }
            }
        });
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is used as it is, so a literal % in it cannot break
        // formatting.
        return args == null || args.length == 0 ? format : String.format(Locale.ENGLISH, format, args);
    }

    private static double elapsedMs(long startNanos) {
        // For example, 2,500,000 ns gives 2.5 ms.
        return (System.nanoTime() - startNanos) / 1e6;
    }
}
