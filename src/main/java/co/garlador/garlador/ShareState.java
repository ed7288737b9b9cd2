package co.garlador.garlador;

/**
 * A state of a share.
 */
public enum ShareState {
    /** The message was sent. */
    @SerializedField(name="sent") SENT,
    /** The recipient clicked the link in the message. */
    @SerializedField(name="clicked") CLICKED,
    /** The recipient opened the link in the message */
    @SerializedField(name="opened") OPENED,
    /** The recipient installed the app. */
    @SerializedField(name="installed") INSTALLED
}
