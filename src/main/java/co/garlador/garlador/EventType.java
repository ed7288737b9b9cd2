package co.garlador.garlador;

/**
 * The kinds of {@link Event}.
 */
public enum EventType {
    /** This user opened a Garlador link. */
    LINK_CLICKED,
    /** Someone opened a share that this user sent. */
    SENT_SHARE_OPENED,
    /** This user opened a share that someone sent. */
    RECEIVED_SHARE_OPENED
}
