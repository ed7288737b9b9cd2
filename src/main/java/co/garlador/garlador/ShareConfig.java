package co.garlador.garlador;

import android.net.Uri;

import java.util.Map;

/**
 * A config object with settings for controlling sharing in the Garlador SDK.
 */

public class ShareConfig {
    private String recordingId;
    private int fallbackImage;
    private String fallbackImageUrl;
    private Uri url;
    private Map<String, String> data;
    /**
     * When set, buildShare returns it as-is instead of creating a new Share.
     */
    private Share share;

    public ShareConfig() {}

    /**
     * Set the id of the recording you would like to share.
     *
     * Defaults to the default recording id.
     * @param recordingId The id of the recording to embed into the sharing medium.
     * @return The instance
     */
    public ShareConfig recordingId(String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * Set a fallback image URL for this recording.
     *
     * @param fallbackImageUrl A url to an image to fall back to if the recording fails.
     * @return The instance
     */
    public ShareConfig fallbackImageUrl(String fallbackImageUrl) {
        this.fallbackImageUrl = fallbackImageUrl;
        return this;
    }

    /**
     * Set a fallback image for this recording.
     *
     * @param fallbackImage A resource id to an image to fall back to if the recording fails.
     * @return The instance
     */
    public ShareConfig fallbackImage(int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    /**
     * Specify a custom URL to share.
     *
     * Defaults to "/".
     *
     * @param url The URL to set on the `Share` object (e.g. "/deep-link-to-here").
     * @return The instance
     */
    public ShareConfig url(Uri url) {
        // Normalised by Share: null becomes "/", and scheme and host are dropped.
        this.url = url;
        return this;
    }

    /**
     * Specify data that should be available when deep linking to the recipient.
     *
     * Accessible by calling getData on the Share.
     *
     * Defaults to null.
     *
     * @param data The data you wish to store.
     * @return The instance
     */
    public ShareConfig data(Map<String, String> data) {
        // The map is passed by reference into the Share, so later changes to it are visible there.
        this.data = data;
        return this;
    }

    /** Build a share for this recording. */
    /*package*/ Share buildShare() {
        if (this.share != null) return this.share;
        // Each call without a stored share creates a distinct Share with its own creation time.
        return new Share(this.url, this.data);
    }

    /*package*/ int getFallbackImage() {
        return fallbackImage;
    }

    /*package*/ String getFallbackImageUrl() {
        return fallbackImageUrl;
    }

    /*package*/ String getRecordingId() {
        // Null maps to "default", matching RecordingConfig's default id.
        return recordingId == null ? "default" : recordingId;
    }
}
