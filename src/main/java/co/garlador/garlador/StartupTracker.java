/*
 * Two paths can trigger the startup tasks: start() finding a stored code, or the listener hearing
 * a new one. An atomic flag lets only the first of them run the tasks, on a fresh thread.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the startup tasks once per process, as soon as this user's referral code is known: shares
 * and links kept for later need the code. The code is known at start() when an earlier session
 * stored it, else it comes with the first session's answer.
 */
class StartupTracker implements ApiClient.ReferralLinkListener {
    interface Callback {
        void onStartup();
    }

    private final SharedPreferences prefs;
    private final Callback callback;
    private volatile boolean started;
    private final AtomicBoolean ran = new AtomicBoolean();

    StartupTracker(Context context, Callback callback) {
        this.prefs = Utils.getPreferences(context);
        this.callback = callback;
    }

    void start() {
        // Set before the preferences are read, so a code arriving during start() is caught either
        // by this read or by the listener, and the compare-and-set keeps it to one run.
        started = true;
        if (prefs.getString("garlador-referral-link", null) != null) {
            runOnce();
        }
    }

    @Override
    public void onReferralLinkReceived(String link) {
        // A code that comes before start() is found in the preferences by start().
        if (started) {
            runOnce();
        }
    }

    private void runOnce() {
        // Succeeds only for the first caller, so later codes or a second start() do nothing.
        if (ran.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onStartup();
                    } catch (RuntimeException e) {
                        Log2.logException(e);
                    }
                }
            }, "GarladorStartup").start();
        }
    }
}
