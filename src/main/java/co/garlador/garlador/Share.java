package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A container for details about a share (which may or may not have been sent).
 *
 * Contains the data you specified, as well as the URL of the share.
 */
public class Share {
    @SerializedName("id")
    private ReferralCode referralCode;
    @SerializedName("state")
    private ShareState state;
    @SerializedName("isSubmitted")
    private Boolean submitted = false;
    @SerializedName("createdAt")
    private Date createdAt;
    @SerializedName("updatedAt")
    private Date updatedAt;
    @SerializedName("url")
    private Uri url;
    @SerializedName("gifState")
    private String gifState;
    @SerializedName("data")
    private Map<String, String> data;

    /**
     * A new share starts in SENT with createdAt set to now and no referral code. Any runtime
     * failure is logged, leaving the remaining fields unset.
     */
    Share(Uri url, Map<String, String> data) {
        long start = System.nanoTime();
        try {
            this.referralCode = null;
            this.state = ShareState.SENT;
            this.createdAt = ServerClock.now();
            if (data != null) {
                // The caller's map is stored as given. Null becomes an empty map, so getData is
                // non-null whenever construction completes.
                this.data = data;
            } else {
                this.data = new HashMap<>();
            }
            this.setUrl(url);
            Log2.logTiming("new Share()", start);
        }  catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    /** The referral code of this share, if any. */
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    void setReferralCode(ReferralCode referralCode) {
        this.referralCode = referralCode;
    }

    /** The share id, or an empty string if there is no referral code. */
    public String getShareId() {
        return referralCode == null ? "" : referralCode.getShareId();
    }

    /** What happened to the message. */
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    /** The time the share was created. */
    public Date getCreatedAt() {
        return createdAt;
    }

    /*package*/ void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /** The time the share was recently updated. */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /*package*/ void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** The data associated with this share. */
    public Map<String, String> getData() {
        return data;
    }

    /** Get the original URL that was used to create the Share with. */
    public Uri getUrl() {
        return url;
    }

    private void setUrl(Uri url) {
        // Null becomes "/", which buildShareUri treats as an empty path.
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }

        Uri.Builder builder = new Uri.Builder();
        // Keeps only path, query and fragment, and drops scheme and host. A relative path gains a
        // leading slash, e.g. "level/3?x=1#top" becomes "/level/3?x=1#top".
        if (!url.getEncodedPath().startsWith("/")) {
            builder.path("/").appendEncodedPath(url.getEncodedPath());
        } else {
            builder.encodedPath(url.getEncodedPath());
        }
        builder.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());

        this.url = builder.build();
    }

    void markGifFallback() {
        gifState = "fallback";
    }

    boolean isGifFallback() {
        // Only markGifFallback sets gifState, so this is true only after that call.
        return "fallback".equals(gifState);
    }

    @Override
    public String toString() {
        return "Share{" +
                "referralCode=" + referralCode +
                ", state='" + state + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", data=" + data +
                ", url=" + url +
                '}';
    }

    Uri buildShareUri(ReferralCode referralCode, String appId, String linkPrefix) {
        // Path
        final String path = this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(appId);
        builder.encodedPath(String.format(Locale.ENGLISH, "/%s%s", linkPrefix, path));
        // Query
        if (this.url.getEncodedQuery() != null) {
            builder.encodedQuery(this.url.getEncodedQuery());
        }
        // Add share Id
        if (referralCode != null && referralCode.getUserId() != null) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        // Hash
        builder.fragment(this.url.getFragment());

        return builder.build();
    }

    public Boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(Boolean submitted) {
        this.submitted = submitted;
    }
}
