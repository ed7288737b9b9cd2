package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

/** SKELETON: filled by the API client work. */
class DeepLinkHandler {
    DeepLinkHandler(Context context, ApiClient apiClient, Gson gson) {
    }

    /** Opens a session in the background (the app came to the foreground). */
    void openSession() {
    }

    /** Reports a clicked Garlador link, or keeps it for processPendingLinks. */
    void onLinkClicked(Uri link) {
    }

    void processPendingLinks() {
    }

    void setSharingCallback(SharingCallback sharingCallback) {
    }
}
