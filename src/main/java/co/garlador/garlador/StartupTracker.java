package co.garlador.garlador;

import android.content.Context;

/** SKELETON: filled by the API client work. */
class StartupTracker implements ApiClient.ReferralLinkListener {
    interface Callback {
        void onStartup();
    }

    StartupTracker(Context context, Callback callback) {
    }

    void start() {
    }

    @Override
    public void onReferralLinkReceived(String link) {
    }
}
