package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * A state of a share.
 */
public enum ShareState {
    /** The message was sent. */
    @SerializedName("sent") SENT,
    /** The recipient clicked the link in the message. */
    @SerializedName("clicked") CLICKED,
    /** The recipient opened the link in the message */
    @SerializedName("opened") OPENED,
    /** The recipient installed the app. */
    @SerializedName("installed") INSTALLED
}
