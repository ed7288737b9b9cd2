/*
 * Checks that the Gson from Utils.createGson writes a Share to JSON and reads it back with the
 * same values, and that it reads a server event payload into an Event with its nested share. The
 * Gson and the test create referral codes through one ReferralCodeFactory over the app's
 * preferences. The referral code goes out whole under "id", and the share id read back is its last
 * four characters.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class JsonFormTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Gson below is built over this same factory, so the codes it creates here are the ones
     * the Gson writes out and reads back.
     */
    private final ReferralCodeFactory codes = new ReferralCodeFactory(Utils.getPreferences(app));
    private final Gson gson = Utils.createGson(app, codes);

    @Test
    public void aShareReadsBackWithTheSameFields() {
        Share share = new ShareConfig().url(Uri.parse("level/3?x=1"))
                .data(Collections.singletonMap("level", "3")).buildShare();
        share.setReferralCode(codes.create("abcdefghXY12"));
        share.setState(ShareState.OPENED);
        share.setCreatedAt(new Date(1_800_000_000_123L));
        share.setUpdatedAt(new Date(1_800_000_100_000L));
        // The fallback flag has no setter in the JSON test, so checking isGifFallback after the
        // round trip shows the flag is written and read.
        share.markGifFallback();

        String json = gson.toJson(share, Share.class);
        // The wire form puts the state as a lowercase name, times as ISO-8601 UTC text with
        // milliseconds, and the full referral code under "id".
        assertTrue(json, json.contains("\"state\":\"opened\"")
                && json.contains("\"createdAt\":\"2027-01-15T08:00:00.123Z\"")
                && json.contains("\"id\":\"abcdefghXY12\""));

        Share back = gson.fromJson(json, Share.class);
        assertEquals(share.getReferralCode(), back.getReferralCode());
        assertEquals("XY12", back.getShareId());
        assertEquals(ShareState.OPENED, back.getState());
        assertEquals(share.getCreatedAt(), back.getCreatedAt());
        assertEquals(share.getUpdatedAt(), back.getUpdatedAt());
        // The relative "level/3?x=1" reads back as "/level/3?x=1", so a leading slash is added
        // somewhere along the way.
        assertEquals(Uri.parse("/level/3?x=1"), back.getUrl());
        assertEquals(share.getData(), back.getData());
        assertTrue(back.isGifFallback());

        // A new share has no update time, which the serializer writes as null.
        Share fresh = new ShareConfig().url(Uri.parse("/x")).buildShare();
        // serializeNulls goes on a copy made by newBuilder, so the shared gson field keeps its
        // default of leaving null fields out.
        json = gson.newBuilder().serializeNulls().create().toJson(fresh, Share.class);
        assertTrue(json, json.contains("\"updatedAt\":null"));
        // A null updatedAt in the input must not disturb reading createdAt.
        assertEquals(fresh.getCreatedAt(), gson.fromJson(json, Share.class).getCreatedAt());
    }

    @Test
    public void aServerEventReadsIntoEvent() {
        Event event = gson.fromJson("{\"type\":\"RECEIVED_SHARE_OPENED\",\"isFirstSession\":true,"
                + "\"createdAt\":\"2027-01-15T08:00:00.123Z\",\"data\":{\"url\":\"/level/3\","
                + "\"senderUserId\":\"abcdefgh\",\"receiverUserId\":\"ijklmnop\"},"
                + "\"share\":{\"id\":\"abcdefghXY12\",\"url\":\"/level/3\",\"state\":\"opened\"}}", Event.class);

        assertEquals(EventType.RECEIVED_SHARE_OPENED, event.type);
        assertTrue(event.isFirstSession());
        assertEquals(new Date(1_800_000_000_123L), event.getCreatedAt());
        assertEquals("/level/3", event.getUrl());
        assertEquals("abcdefgh", event.getSenderUserId());
        assertEquals("ijklmnop", event.getReceiverUserId());
        // The share id comes from the nested "id" code: "abcdefghXY12" gives "XY12".
        assertEquals("XY12", event.getShare().getShareId());
        assertEquals(ShareState.OPENED, event.getShare().getState());
    }
}
