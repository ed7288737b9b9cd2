/*
 * Wraps the server's JSON calls for the SDK. Every call goes through request, which builds the URL
 * from the base URI fixed in the constructor, sets the identity headers, writes an optional JSON
 * body and parses the answer with the shared Gson. Session and click answers then pass through
 * handle, which hands the referral code, sharing URL path and events to the registered listeners
 * and updates the server clock offset. The calls block on the network, so callers post them
 * through runInBackground.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The gifshare API: sessions, shares, link clicks and debug data, as JSON over HTTP. The app's
 * identifier and key, the install's user id, the package name and version go with every request
 * as headers. Calls run on the caller's thread and throw IOException for a failed connection or a
 * non-2xx answer.
 */
class ApiClient {
    /**
     * Used for both the connect and the read timeout; a wait longer than 15 seconds ends the call
     * with an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Gets the referral code whenever a session answer carries one.
     */
    interface ReferralLinkListener {
        void onReferralLinkReceived(String link);
    }

    /**
     * Told of each sharing URL path the server answers with.
     */
    interface SharingUrlPathListener {
        void onSharingUrlPathChanged(String path);
    }

    /**
     * Gets the events of a session or click answer, and only when the list is not empty.
     */
    interface EventsListener {
        void dispatchEvents(List<Event> events);
    }

    /** What a session or a link click answers; a click carries no code or path. */
    private static class Answer {
        String referralCode;
        String sharingUrlPath;
        Date serverTime;
        List<Event> events;
    }

    private final String appIdentifier;
    private final String appKey;
    private final IdentityStore identityStore;
    private final String packageName;
    private final String packageVersion;
    private final Uri baseUri;
    private final Gson gson;
    private final Executor executor = Utils.createExecutor("ApiClient");
    /**
     * Copy-on-write lists: handle iterates a snapshot, so listeners may be added from another
     * thread while an answer is being handed out.
     */
    private final List<ReferralLinkListener> referralLinkListeners = new CopyOnWriteArrayList<>();
    private final List<SharingUrlPathListener> sharingUrlPathListeners = new CopyOnWriteArrayList<>();
    private final List<EventsListener> eventsListeners = new CopyOnWriteArrayList<>();

    ApiClient(String appIdentifier,
              String appKey,
              IdentityStore identityStore,
              String defaultUrl,
              String packageName,
              String packageVersion,
              String remoteShareServiceUrl,
              String remoteServiceAdditionalPathSegments,
              Gson gson) {
        this.appIdentifier = appIdentifier;
        this.appKey = appKey;
        this.identityStore = identityStore;
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        this.gson = gson;
        // The remote share service URL, when given, replaces the default. The extra segments are
        // appended already encoded, so "v1/eu" becomes two segments and every call lands under
        // them, as in base/v1/eu/sessions.
        Uri base = Uri.parse(remoteShareServiceUrl != null ? remoteShareServiceUrl : defaultUrl);
        if (remoteServiceAdditionalPathSegments != null) {
            base = base.buildUpon().appendEncodedPath(remoteServiceAdditionalPathSegments).build();
        }
        this.baseUri = base;
    }

    void addListener(ReferralLinkListener listener) {
        referralLinkListeners.add(listener);
    }

    void addListener(SharingUrlPathListener listener) {
        sharingUrlPathListeners.add(listener);
    }

    void addListener(EventsListener listener) {
        eventsListeners.add(listener);
    }

    /** Runs the task on the client's background thread. */
    void runInBackground(Runnable task) {
        executor.execute(task);
    }

    /** The app's identifier from the public token; also the host of its share links. */
    String getAppIdentifier() {
        return appIdentifier;
    }

    /** Opens a session; the answer's referral code, sharing URL path, time and events go to the listeners. */
    void openSession() throws IOException {
        // The explicit type argument makes request return an Answer; handle then runs on this same
        // thread, so the listeners are called on the caller's thread.
        handle(this.<Answer>request("POST", "sessions", null, Answer.class));
    }

    void postShare(Share share) throws IOException {
        // A null answer type makes request skip parsing; only the status matters.
        request("POST", "shares", share, null);
    }

    /** This user's shares as the server has them. */
    List<Share> getShares() throws IOException {
        // The TypeToken keeps the element type, which Gson needs to build Share objects rather
        // than maps.
        return request("GET", "shares", null, new TypeToken<List<Share>>() {}.getType());
    }

    /** Reports a clicked link (url, and the _m value or null); the answer's events go to the listeners. */
    void postLinkClick(String url, String referralCode) throws IOException {
        // A HashMap serialises to a plain JSON object; Gson leaves a null referral code out unless
        // it was built to serialise nulls.
        Map<String, String> click = new HashMap<>();
        click.put("url", url);
        click.put("referralCode", referralCode);
        handle(this.<Answer>request("POST", "clicks", click, Answer.class));
    }

    void postDebugData(String customerId, String packageName, List<Map<String, Object>> events) throws IOException {
        Map<String, Object> data = new HashMap<>();
        data.put("customerId", customerId);
        data.put("packageName", packageName);
        data.put("events", events);
        request("POST", "debug", data, null);
    }

    /**
     * Hands an answer to the listeners. The server time sets the offset of ServerClock, which is
     * also stored so the next start begins with it.
     */
    private void handle(Answer answer) {
        if (answer.referralCode != null) {
            for (ReferralLinkListener listener : referralLinkListeners) {
                listener.onReferralLinkReceived(answer.referralCode);
            }
        }
        if (answer.sharingUrlPath != null) {
            for (SharingUrlPathListener listener : sharingUrlPathListeners) {
                listener.onSharingUrlPathChanged(answer.sharingUrlPath);
            }
        }
        if (answer.serverTime != null) {
            // Positive when the server is ahead: a server time of 10:00:05.000 against a local
            // 10:00:00.000 gives an offset of 5000 ms.
            long offset = answer.serverTime.getTime() - System.currentTimeMillis();
            ServerClock.setLocalTimeOffset(offset);
            identityStore.getPreferences().edit().putLong("garlador-local-time-offset", offset).apply();
        }
        // Empty lists are not dispatched, so event listeners always see at least one event.
        if (answer.events != null && !answer.events.isEmpty()) {
            for (EventsListener listener : eventsListeners) {
                listener.dispatchEvents(answer.events);
            }
        }
    }

    /**
     * Sends the body (or none) as JSON to the named call, and reads the answer as the given type
     * (or ignores it for null).
     */
    private <T> T request(String method, String call, Object body, Type answerType) throws IOException {
        // appendPath encodes the call name as one segment after the base path, as in base/shares.
        URL url = new URL(baseUri.buildUpon().appendPath(call).build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("X-App-Identifier", appIdentifier);
            connection.setRequestProperty("X-App-Key", appKey);
            // getUserId creates and stores the id on the first request if none exists yet.
            connection.setRequestProperty("X-User-Id", identityStore.getUserId());
            connection.setRequestProperty("X-Package-Name", packageName);
            connection.setRequestProperty("X-Package-Version", packageVersion);
            if (body != null) {
                // The body must be written before getResponseCode sends the request; closing the
                // writer flushes it into the connection.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (Writer out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8")) {
                    gson.toJson(body, out);
                }
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds: 204 gives 2 and passes, while 302 or 404
            // give 3 or 4 and throw.
            if (status / 100 != 2) {
                throw new IOException(method + " " + call + " answered HTTP " + status);
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                // With no answer type the stream is still opened and closed, but not read.
                return answerType == null ? null : gson.<T>fromJson(in, answerType);
            } catch (JsonParseException e) {
                // Wrapped so that callers handle one exception type for both network and parse
                // failures.
                throw new IOException(method + " " + call + " answered malformed JSON", e);
            }
        } finally {
            // Runs whether the call returns or throws, so each call releases its connection.
            connection.disconnect();
        }
    }
}
