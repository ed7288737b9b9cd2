package co.garlador.garlador;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents the id of a party to be sent in a deep link / referral link.
 */

public class ReferralCode implements Serializable {
    /**
     * Stays null when the constructor gets a code shorter than 8 characters. getUserId then falls
     * back to the preferences.
     */
    private String code;
    /**
     * Transient, so a deserialized instance has no preferences and cannot use the stored fallback.
     */
    private transient SharedPreferences prefs;
    private String shareId;

    /** Construct a new ReferralCode from code, share id and preferences.
     *
     * A code of less than 8 characters is considered invalid.
     * */
    ReferralCode(String code, String shareId, SharedPreferences prefs) {
        if (code != null && code.length() >= 8) {
            this.code = code;
        }
        this.shareId = shareId;
        this.prefs = prefs;
    }

    /** Gets the user id for this referral code.
     *  <p>
     *  Falls back to the value stored in the preferences if no code was given.
     * */
    public String getUserId() {
        final long start = System.nanoTime();
        try {
            if (this.code != null) {
                return this.code;
            }
            if (this.prefs != null) {
                // The stored value is cached in code, so later calls skip the preferences. The
                // 8-character check is not applied to this value.
                this.code = this.prefs.getString("garlador-referral-link", null);
                return this.code;
            }
            // Reached only when there is neither a code nor preferences.
            Log2.logTiming("ReferralCode.getUserId", start);
            return null;
        } catch (RuntimeException e) {
            Log2.error(e);
            return null;
        }
    }

    /**
     * Gets the shortid for this share.
     *
     * @return the shareId or an empty string
     */
    public String getShareId() {
        return this.shareId == null ? "" : this.shareId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Equality compares code plus share id as a string. When either side has no user id,
        // toString is null and they are unequal unless identical.
        ReferralCode that = (ReferralCode) o;

        //noinspection RedundantIfStatement
        if (this.toString() == null || !this.toString().equals(that.toString()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, with the preferences fallback.
        String string = toString();
        return string == null ? 0 : string.hashCode();
    }

    @Override
    public String toString() {
        // For example, code "abcdefgh" and share id "xy" give "abcdefghxy". Returns null when
        // there is no user id.
        if (this.getUserId() != null) {
            return String.format(Locale.ENGLISH, "%s%s", this.code, this.getShareId());
        } else {
            return null;
        }
    }
}
