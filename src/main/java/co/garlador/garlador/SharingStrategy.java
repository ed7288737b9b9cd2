package co.garlador.garlador;

/**
 * Supported sharing strategies on Android.
 */
public enum SharingStrategy {

    /**
     * Share the recording as media.
     */
    MEDIA,
    /**
     * Share a link.
     */
    LINK;
}
