/*
 * Keeps a list of shares in memory and mirrors it to a JSON file. create() fills the list once
 * from the file. Every change through put() or delete() rewrites the whole file from the list
 * while holding the store's lock, so file writes never interleave. Readers get a copy from
 * getAll(). The Gson passed in decides how each Share is written and read.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The shares made on this device, kept in memory and in one JSON file in the app's files folder
 * (the share cache is emptied at every start, so not there). Synchronized: shares are made,
 * posted and refreshed on background threads.
 */
class ShareStore {
    /**
     * The list's full generic type, so Gson reads and writes each element as a Share rather than
     * as a plain map.
     */
    private static final Type LIST_TYPE = new TypeToken<List<Share>>() {}.getType();

    private final File file;
    private final Gson gson;
    private final List<Share> shares = new ArrayList<>();

    private ShareStore(File file, Gson gson) {
        this.file = file;
        this.gson = gson;
    }

    /** The store with the shares saved before; an unreadable file gives an empty store. */
    static ShareStore create(Context context, Gson gson) {
        ShareStore store = new ShareStore(new File(context.getFilesDir(), "garlador-shares.json"), gson);
        if (store.file.exists()) {
            try (Reader reader = new FileReader(store.file)) {
                // Gson gives null for an empty file, hence the null check below.
                List<Share> saved = gson.fromJson(reader, LIST_TYPE);
                if (saved != null) {
                    store.shares.addAll(saved);
                }
            } catch (IOException | JsonParseException e) {
                Log2.error(e);
            }
        }
        return store;
    }

    synchronized List<Share> getAll() {
        return new ArrayList<>(shares);
    }

    /** Adds the share, or replaces the stored share with its id, and saves. */
    synchronized void put(Share share) {
        for (int i = 0; i < shares.size(); i++) {
            // Matching by id makes a second put of the same share an update in place, so the share
            // keeps its position in the list.
            if (shares.get(i).getShareId().equals(share.getShareId())) {
                shares.set(i, share);
                save();
                return;
            }
        }
        shares.add(share);
        save();
    }

    /** Deletes the shares the filter accepts, and saves. */
    synchronized void delete(Garlador.ShareFilter filter) {
        for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
            if (filter.accept(it.next())) {
                it.remove();
            }
        }
        save();
    }

    private void save() {
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(shares, LIST_TYPE, writer);
        } catch (IOException e) {
            Log2.error(e);
        }
    }
}
