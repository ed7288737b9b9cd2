package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;

/** SKELETON: filled by the recording work. */
class ThumbnailCache {
    ThumbnailCache(Context context, Gson gson) {
    }
}
