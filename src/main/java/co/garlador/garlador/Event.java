package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a referral event, such as a clicked link or an opened share.
 *
 * <p>Event data contain items like the resulting URL, the referral code and sender and receiver user identifiers.</p>
 */
public class Event implements Serializable {
    @SerializedName("type")
    public final EventType type;

    @SerializedName("data")
    private final Map<String, Object> data;

    @SerializedName("isFirstSession")
    private final boolean firstSession;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("share")
    private Share share;

    /**
     * The map always receives the "url" and "referralCode" keys, even when their values are null.
     * A null linkInfo throws NullPointerException here.
     */
    Event(EventType type, boolean firstSession, LinkInfo linkInfo) {
        this.type = type;
        this.firstSession = firstSession;
        this.data = new HashMap<>();
        this.data.put("url", linkInfo.url);
        this.data.put("referralCode", linkInfo.referralCode);
    }

    /**
     * Returns the Share object associated with this Event, if any.
     * @return Share object associated with this Event, or null if there is none.
     */
    @SuppressWarnings("unused")
    public Share getShare() {
        return this.share;
    }

    /**
     * Returns a map containing additional structured data for this Event. Keys that may be present:
     * <ul>
     * <li>url (String): The target URL of the link opened as part of this event, if any.</li>
     * <li>referralCode (ReferralCode): The referral code extracted from the link, if any.</li>
     * <li>senderUserId (String): The identifier of the user that sent this share, if any.</li>
     * <li>receiverUserId (String): The identifier of the user that received this share, if any.</li>
     * </ul>
     * @return a map containing data for this Event.
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, Object> getData() {
        // Returns the event's own map rather than a copy, so changes made by callers are seen by
        // every getter below.
        return this.data;
    }

    /**
     * Returns the identifier of the user set as receiver for this Event.
     * @return Returns the receiverUserId for this Event, or null if no receiverUserId was set.
     */
    @SuppressWarnings("unused")
    public String getReceiverUserId() {
        // A value stored under this key that is not a String throws ClassCastException here.
        return (String) this.getData().get("receiverUserId");
    }

    /**
     * Returns the identifier of the user set as sender for this Event.
     * @return Returns the senderUserId for this Event, or null if no senderUserId was set.
     */
    @SuppressWarnings("unused")
    public String getSenderUserId() {
        return (String) this.getData().get("senderUserId");
    }

    /**
     * Returns the referral code included in this Event.
     * @return Returns the extracted referralCode for this Event
     */
    @SuppressWarnings("unused")
    public ReferralCode getReferralCode() {
        return (ReferralCode) this.getData().get("referralCode");
    }


    /**
     * Returns the target URL of the Event object, or "/" if there is none.
     * @return URL of the event
     */
    public String getUrl() {
        // The "url" key is always written by the constructor, but its value can be null, so null
        // falls back to the root path.
        String url = (String) this.getData().get("url");
        if (url == null) {
            url = "/";
        }
        return url;
    }

    /**
     * Returns whether this Event belongs to the first session. Always false for LINK_CLICKED events.
     *
     * @return Returns a boolean indicating if this Event belongs to the first session.
     */
    public boolean isFirstSession() {
        // The stored flag is ignored for LINK_CLICKED, whatever the constructor was given.
        if (this.type == EventType.LINK_CLICKED) {
            Log2.debug("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        }
        return this.firstSession;
    }

    /**
     * Returns the time when this event was created.
     * @return Date when the event was created.
     */
    public Date getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }

    static class LinkInfo {
        final String url;
        final ReferralCode referralCode;

        LinkInfo(String url, ReferralCode referralCode) {
            this.url = url;
            this.referralCode = referralCode;
        }
    }

    /**
     * Builds the link path (with query and fragment) from the given URI without the _m query parameter,
     * and resolves the referral code from that parameter. For https links the first path segment is skipped.
     *
     * @param garladorUrl The URI of the opened link
     * @param factory Creates the referral code from the _m parameter
     * @return LinkInfo object containing the extracted parts (internal use only)
     */
    static LinkInfo createLinkInfo(Uri garladorUrl, ReferralCodeFactory factory) {
        StringBuilder sb = new StringBuilder();

        String scheme = garladorUrl.getScheme();

        // robust to null uri pieces
        boolean ignoreFirstPathSegment = scheme != null && scheme.equals("https");

        List<String> pathSegments = garladorUrl.getPathSegments();
        boolean noPathSegments = pathSegments.size() <= (ignoreFirstPathSegment ? 1 : 0);
        if (noPathSegments) {
            sb.append("/");
        }
        for (int i = ignoreFirstPathSegment ? 1 : 0; i < pathSegments.size(); i++) {
            sb.append("/").append(Uri.encode(pathSegments.get(i)));
        }

        if (garladorUrl.getEncodedQuery() != null) {
            sb.append('?').append(garladorUrl.getEncodedQuery());

        }
        if (garladorUrl.getEncodedFragment() != null) {
            sb.append('#').append(garladorUrl.getEncodedFragment());
        }

        // Example of the two replacements: "/p?_m=ab12&x=1" becomes "/p&x=1" and then "/p?x=1",
        // while "/p?x=1&_m=ab12#f" becomes "/p?x=1#f". Only the first _m is removed, and only
        // characters in [0-9a-zA-Z-_] count as its value.
        String url = sb.toString();

        // Strips the _m param and leaves the fixed link path.
        url = url.replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "").replaceFirst("^([^?]*)&", "$1?");

        // The code is read from the original URI, not from the stripped url. It is null when the
        // link has no _m parameter, and the factory receives that null.
        String code = garladorUrl.getQueryParameter("_m");
        return new LinkInfo(url, factory.create(code));
    }
}
