/*
 * Builds ReferralCode objects in two ways. It cuts a stored or linked string after its first eight
 * characters, or it pairs the user's code, set through setReferralLink, with a fresh random
 * six-character share id. Both pass the preferences to the ReferralCode.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Makes referral codes: from the "code + shareId" strings found in links and stored shares, and
 * for new shares, from this user's own code.
 */
class ReferralCodeFactory {
    private static final int CODE_LENGTH = 8;
    private static final String SHARE_ID_CHARACTERS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile: written and read from different threads without a lock.
     */
    private volatile String referralLink;

    ReferralCodeFactory(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Splits "code + shareId"; null when the string is null or shorter than a code. */
    ReferralCode create(String codeAndShareId) {
        if (codeAndShareId == null || codeAndShareId.length() < CODE_LENGTH) {
            return null;
        }
        // "abcd1234XYZ" gives code "abcd1234" and share id "XYZ"; a string of exactly eight
        // characters gives an empty share id.
        return new ReferralCode(codeAndShareId.substring(0, CODE_LENGTH),
                codeAndShareId.substring(CODE_LENGTH), prefs);
    }

    /** This user's own code, as the server gave it. */
    void setReferralLink(String link) {
        this.referralLink = link;
    }

    /**
     * A code for a new share: this user's code and a new random share id. While the code is not
     * known yet, the ReferralCode falls back to the preferences.
     */
    ReferralCode createForNewShare() {
        StringBuilder shareId = new StringBuilder();
        // Six picks from 62 characters give 62^6, about 5.7 × 10^10, possible ids, drawn with
        // SecureRandom.
        for (int i = 0; i < 6; i++) {
            shareId.append(SHARE_ID_CHARACTERS.charAt(random.nextInt(SHARE_ID_CHARACTERS.length())));
        }
        return new ReferralCode(referralLink, shareId.toString(), prefs);
    }
}
