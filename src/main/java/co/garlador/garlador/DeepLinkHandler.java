/*
 * Reports link clicks and session opens on the ApiClient's background executor. Before
 * processPendingLinks has set ready, onLinkClicked appends a click to a JSON list in the shared
 * preferences; processPendingLinks sets ready, drains that list and sends it. send posts clicks in
 * order and, on the first failure, puts that click and all after it back into the same list.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens sessions and reports clicked Garlador links to the API. Until the startup tasks have run
 * (this user's code is known) clicks are kept in the preferences as JSON, as are clicks that could
 * not be sent; processPendingLinks sends them.
 */
class DeepLinkHandler {
    private static final String PENDING_CLICKS = "garlador-pending-clicks";
    /**
     * The TypeToken keeps the element type, so Gson reads the list back as Click objects.
     */
    private static final Type CLICKS = new TypeToken<List<Click>>() {}.getType();

    /** A click as posted: the link's url without _m, and the _m value. */
    private static class Click {
        String url;
        String referralCode;
    }

    private final SharedPreferences prefs;
    private final ApiClient apiClient;
    private final Gson gson;
    private final ReferralCodeFactory referralCodeFactory;
    /**
     * Read and written only under this object's lock, so a click cannot slip in between the kept
     * list being drained and ready becoming true.
     */
    private boolean ready;
    private SharingCallback sharingCallback;

    DeepLinkHandler(Context context, ApiClient apiClient, Gson gson) {
        this.prefs = Utils.getPreferences(context);
        this.apiClient = apiClient;
        this.gson = gson;
        this.referralCodeFactory = new ReferralCodeFactory(prefs);
    }

    /** Opens a session in the background (the app came to the foreground). */
    void openSession() {
        apiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.openSession();
                } catch (IOException | RuntimeException e) {
                    Log2.error("Could not open a session: " + e);
                }
            }
        });
    }

    /** Reports a clicked Garlador link, or keeps it for processPendingLinks. */
    void onLinkClicked(Uri link) {
        Click click = new Click();
        // Only the url of the link info is kept, with the _m parameter stored apart; a link
        // without _m gets a null code.
        click.url = Event.createLinkInfo(link, referralCodeFactory).url;
        click.referralCode = link.getQueryParameter("_m");
        List<Click> clicks = new ArrayList<>();
        clicks.add(click);
        synchronized (this) {
            if (!ready) {
                // keep takes this object's lock too; the lock is reentrant, so calling it while
                // holding it is allowed.
                keep(clicks);
                return;
            }
        }
        send(clicks);
    }

    /** Sends the kept clicks; from now on clicks are sent as they come. */
    void processPendingLinks() {
        List<Click> clicks;
        synchronized (this) {
            ready = true;
            clicks = kept();
            // Removed under the same lock as the read, so no click kept in between is lost to the
            // removal.
            prefs.edit().remove(PENDING_CLICKS).apply();
        }
        send(clicks);
    }

    void setSharingCallback(SharingCallback sharingCallback) {
        this.sharingCallback = sharingCallback;
    }

    /** Posts the clicks in the background, in order; those that fail are kept. */
    private void send(final List<Click> clicks) {
        apiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A failed click is kept with all the clicks after it: a failure on the second of
                // three clicks keeps the last two.
                for (int i = 0; i < clicks.size(); i++) {
                    try {
                        apiClient.postLinkClick(clicks.get(i).url, clicks.get(i).referralCode);
                    } catch (IOException e) {
                        Log2.error("Could not report a link click, kept for the next start: " + e);
                        keep(clicks.subList(i, clicks.size()));
                        return;
                    }
                }
            }
        });
    }

    private List<Click> kept() {
        // A missing entry reads as an empty JSON array, so an empty list comes back rather than
        // null.
        return gson.fromJson(prefs.getString(PENDING_CLICKS, "[]"), CLICKS);
    }

    /**
     * Read, append and write happen under one lock, so two callers cannot overwrite each other's
     * additions.
     */
    private synchronized void keep(List<Click> clicks) {
        List<Click> kept = kept();
        kept.addAll(clicks);
        prefs.edit().putString(PENDING_CLICKS, gson.toJson(kept)).apply();
    }
}
