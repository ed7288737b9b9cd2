/*
 * Saves and restores each recording's config as JSON in a per-id folder under the recordings
 * directory, and removes that folder with its contents. Only save() creates the folder. load() and
 * delete() build the path without making it, so asking for an unknown id leaves nothing on disk.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * The recordings on disk: each has a folder under the recordings directory holding its frame
 * files and its config with its strategy's state as JSON, so a kept recording outlives the
 * process.
 */
class ThumbnailCache {
    private static final String CONFIG_FILE = "recording.json";

    private final Context context;
    private final Gson gson;

    ThumbnailCache(Context context, Gson gson) {
        this.context = context;
        this.gson = gson;
    }

    /** The folder of the recording with this id, made when missing. */
    static File getFolder(Context context, String id) {
        return Utils.makeDir(new File(Utils.getRecordingsDir(context), id));
    }

    void save(RecordingHandle recording) {
        RecordingConfig config = recording.getConfig();
        // FileWriter truncates the file, so each save fully replaces the previous config.
        try (Writer writer = new FileWriter(new File(getFolder(context, config.getId()), CONFIG_FILE))) {
            gson.toJson(config, writer);
        } catch (IOException e) {
            Log2.logException(e);
        }
    }

    /** The saved recording with this id, or null when there is none. */
    RecordingHandle load(String id) {
        File file = new File(new File(Utils.getRecordingsDir(context), id), CONFIG_FILE);
        // A missing folder or config file gives null without creating anything.
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return new RecordingHandle(gson.fromJson(reader, RecordingConfig.class));
        } catch (IOException e) {
            Log2.logException(e);
            return null;
        }
    }

    /** Removes the recording's folder: its frames and its saved state. */
    void delete(String id) {
        File folder = new File(Utils.getRecordingsDir(context), id);
        Utils.cleanUp(folder);
        // An id with no folder makes delete() return false, but exists() is then false too, so
        // only a folder that is still there is reported.
        if (!folder.delete() && folder.exists()) {
            Log2.warn("Could not delete %s", folder);
        }
    }
}
