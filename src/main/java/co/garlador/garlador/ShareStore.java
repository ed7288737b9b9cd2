package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;

/** SKELETON: filled by the sharing work. */
class ShareStore {
    static ShareStore create(Context context, Gson gson) {
        return new ShareStore();
    }
}
