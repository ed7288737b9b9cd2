package co.garlador.garlador;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** SKELETON: filled by the API client work. */
class ApiClient {
    interface ReferralLinkListener {
        void onReferralLinkReceived(String link);
    }

    interface SharingUrlPathListener {
        void onSharingUrlPathChanged(String path);
    }

    interface EventsListener {
        void dispatchEvents(List<Event> events);
    }

    ApiClient(String appIdentifier,
              String appKey,
              IdentityStore identityStore,
              String defaultUrl,
              String packageName,
              String packageVersion,
              String remoteShareServiceUrl,
              String remoteServiceAdditionalPathSegments,
              Gson gson) {
    }

    void addListener(ReferralLinkListener listener) {
    }

    void addListener(SharingUrlPathListener listener) {
    }

    void addListener(EventsListener listener) {
    }

    /** Runs the task on the client's background thread. */
    void runInBackground(Runnable task) {
    }

    /** The app's identifier from the public token; also the host of its share links. */
    String getAppIdentifier() {
        return null;
    }

    /** Opens a session; the answer's referral code, sharing URL path, time and events go to the listeners. */
    void openSession() throws IOException {
    }

    void postShare(Share share) throws IOException {
    }

    /** This user's shares as the server has them. */
    List<Share> getShares() throws IOException {
        return null;
    }

    /** Reports a clicked link (url, and the _m value or null); the answer's events go to the listeners. */
    void postLinkClick(String url, String referralCode) throws IOException {
    }

    void postDebugData(String customerId, String packageName, List<Map<String, Object>> events) throws IOException {
    }
}
