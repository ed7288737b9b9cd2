/*
 * Static helpers that fix where the SDK's state lives: one preferences file, folders under the
 * files dir for data that persists, and folders under the cache dir for scratch data. They also
 * build the Gson that serializes shares, strategies and dates, and the threads and handlers that
 * work runs on.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParsePosition;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared helpers: preferences, JSON, threads, Garlador links and the SDK's folders.
 */
final class Utils {

    private Utils() {}

    /** The SDK's one private preferences file. */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
    }

    /** Gson for shares, overflow strategies and ISO-8601 dates. */
    static Gson createGson(Context context, ReferralCodeFactory referralCodeFactory) {
        // OverflowStrategy gets a serializer and a deserializer registered separately; Gson uses
        // each for its own direction.
        return new GsonBuilder()
                .registerTypeAdapter(Share.class, new ShareSerializer(referralCodeFactory))
                .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.Serializer())
                .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.Deserializer(context))
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date date) throws IOException {
                        // A null date becomes a JSON null, since formatDate returns null for it.
                        out.value(formatDate(date));
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {
                        // A JSON null must be consumed with nextNull before returning, or the
                        // reader stays positioned on it.
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        return DateFormats.getInstance().parse(in.nextString(), new ParsePosition(0));
                    }
                })
                .create();
    }

    /** A single background thread with the given name. */
    static ExecutorService createExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                // Daemon, so an idle executor thread never keeps the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** A Handler on a new HandlerThread with the given name. */
    static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        // Started first, because getLooper() returns null for a thread that is not running.
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Runs the task on the listeners' executor when one is set, else on the main thread. */
    static void dispatch(AsyncListener listener, Runnable task) {
        Executor executor = AsyncListener.executor.get();
        if (executor != null) {
            executor.execute(task);
        } else {
            // The task runs on the main thread after whatever is already queued there.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /** A Garlador link carries the sharer's referral code in its _m query parameter. */
    static boolean isGarladorUri(Uri uri) {
        return uri.isHierarchical() && uri.getQueryParameter("_m") != null;
    }

    /** An install referrer is a Garlador one when it is a Garlador link. */
    static boolean isGarladorReferrer(String referrer) {
        // Uri.parse accepts any string; a plain referrer such as utm_source=google-play has no _m
        // parameter and gives false.
        return referrer != null && isGarladorUri(Uri.parse(referrer));
    }

    static String formatDate(Date date) {
        return date == null ? null : DateFormats.getInstance().format(date);
    }

    /** Deletes everything inside the folder, and keeps the folder. */
    static void cleanUp(File dir) {
        // listFiles gives null for a missing or unreadable folder, which makes the call a no-op.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Emptied first, because File.delete removes only empty folders.
                cleanUp(file);
            }
            if (!file.delete()) {
                Log2.warn("Could not delete %s", file);
            }
        }
    }

    /** GIFs and images made for shares. */
    static File getShareCacheDir(Context context) {
        // Under the cache folder, which Android may also clear when storage runs low.
        return makeDir(new File(context.getCacheDir(), "garlador-shares"));
    }

    /** Scratch files of recordings, emptied at every start. */
    static File getRecordingCacheDir(Context context) {
        return makeDir(new File(context.getCacheDir(), "garlador-recording-cache"));
    }

    /** The recordings' frames and their saved state; kept across starts only on request. */
    static File getRecordingsDir(Context context) {
        // Under the files folder, so recordings survive restarts until deleteRecordings or a
        // per-id delete removes them.
        return makeDir(new File(context.getFilesDir(), "garlador-recordings"));
    }

    static void deleteRecordings(Context context) {
        cleanUp(getRecordingsDir(context));
    }

    /**
     * The image given by a resource id, when not 0, else by a URL; null when neither is given or
     * the image can't be decoded.
     */
    static Bitmap loadImage(Context context, int resourceId, String url) throws IOException {
        // 0 is never a valid resource id, so it means the URL is used instead.
        if (resourceId != 0) {
            return BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
        if (url == null) {
            return null;
        }
        // Reads the URL on the calling thread, which therefore must not be the main thread;
        // network errors surface as IOException.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The folder, made when missing. */
    static File makeDir(File dir) {
        // isDirectory comes first so mkdirs is skipped for an existing folder, where it would
        // return false. A failed create is only logged and the File is returned anyway.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log2.warn("Could not create %s", dir);
        }
        return dir;
    }
}
