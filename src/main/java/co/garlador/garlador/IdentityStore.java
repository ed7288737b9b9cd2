/*
 * Keeps a random user id for this install in the SDK preferences, created on first use by
 * getUserId and cleared together with the referral link by reset.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's user id: a random id kept in the preferences, sent with every API request. The
 * server gives each id its own user and referral code.
 */
class IdentityStore {
    private final SharedPreferences prefs;

    IdentityStore(Context context) {
        this.prefs = Utils.getPreferences(context);
    }

    /**
     * Synchronized so two first calls cannot each create and store a different id.
     */
    synchronized String getUserId() {
        String userId = prefs.getString("garlador-user-id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // apply writes later, but the preferences already return the new value to the next
            // read.
            prefs.edit().putString("garlador-user-id", userId).apply();
        }
        return userId;
    }

    /** The preferences the id lives in; the ApiClient keeps the server time offset there too. */
    SharedPreferences getPreferences() {
        return prefs;
    }

    /** Forgets the id and the referral code that came with it, so the server makes a new user. */
    synchronized void reset() {
        prefs.edit().remove("garlador-user-id").remove("garlador-referral-link").apply();
    }
}
