/*
 * Converts Share objects to and from Gson JSON. serialize writes the referral code as "id" (the
 * code followed by the share id) when a user id is known, or as "shareId" when it is not, along
 * with url, state, isSubmitted, the two dates, an optional gifState and the data map. deserialize
 * reads the same keys and rebuilds the Share through its constructor and setters. It turns "id"
 * back into a ReferralCode through the injected factory and falls back to "shareId" when the
 * factory returns null. Dates go through the shared DateFormats instance in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer, JsonSerializer<Share> {
    /**
     * Turns a stored "id" string back into a ReferralCode. A null result makes deserialize fall
     * back to the "shareId" key.
     */
    private final ReferralCodeFactory referralCodeFactory;

    ShareSerializer(ReferralCodeFactory referralCodeFactory) {
        this.referralCodeFactory = referralCodeFactory;
    }

    @Override
    public Share deserialize(JsonElement src, Type type, JsonDeserializationContext context) {
        DateFormats dateFormats = DateFormats.getInstance();

        JsonObject jsonObject = src.getAsJsonObject();
        // "/" here gives the same url the Share constructor uses for a null input.
        String urlString = "/";
        if (jsonObject.get("url") != null) {
            urlString = jsonObject.get("url").getAsJsonPrimitive().getAsString();
        }
        Map<String, String> data = new HashMap<>();
        if (jsonObject.get("data") != null) {
            for (Map.Entry<String, JsonElement> entry : jsonObject.get("data").getAsJsonObject().entrySet()) {
                // Gson's getAsString turns numbers and booleans into their text form. A nested
                // object or array as a value throws.
                data.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        // The constructor sets state to SENT and createdAt to ServerClock.now(). The steps below
        // overwrite these only when the keys are present, so a JSON object without createdAt keeps
        // the construction time.
        Share share = new Share(Uri.parse(urlString), data);

        if (jsonObject.get("state") != null) {
            share.setState(context.<ShareState>deserialize(jsonObject.get("state"), ShareState.class));
        }

        // serialize writes a missing date as JsonNull, so that case is skipped here as well.
        if (jsonObject.get("createdAt") != null && !jsonObject.get("createdAt").isJsonNull()) {
            share.setCreatedAt(
                    dateFormats.parse(
                            jsonObject.get("createdAt").getAsJsonPrimitive().getAsString(),
                            new ParsePosition(0)
                    )
            );
        }

        if (jsonObject.get("updatedAt") != null && !jsonObject.get("updatedAt").isJsonNull()) {
            share.setUpdatedAt(
                    dateFormats.parse(
                            jsonObject.get("updatedAt").getAsJsonPrimitive().getAsString(),
                            new ParsePosition(0)
                    )
            );
        }

        if (jsonObject.get("isSubmitted") != null) {
            share.setSubmitted(
                jsonObject.get("isSubmitted").getAsJsonPrimitive().getAsBoolean()
            );
        }

        // Any value under gifState marks the fallback, though serialize only ever writes
        // "fallback".
        if (jsonObject.get("gifState") != null) {
            share.markGifFallback();
        }

        // A missing id is passed to the factory as an empty string.
        String shareReferralCode = "";
        if (jsonObject.get("id") != null) {
            shareReferralCode = jsonObject.get("id").getAsJsonPrimitive().getAsString();
        }

        share.setReferralCode(this.referralCodeFactory.create(shareReferralCode));
        if (share.getReferralCode() == null) {
            // Check for "shareId" instead
            String shareId = "";
            // A JSON object with neither "id" nor a valid code still ends up with a ReferralCode
            // whose code is null and whose share id is "". For example, {"shareId":"xy"} becomes
            // ReferralCode(null, "xy", null).
            if (jsonObject.get("shareId") != null) {
                shareId = jsonObject.get("shareId").getAsJsonPrimitive().getAsString();
            }
            if (shareId != null) {
                share.setReferralCode(new ReferralCode(null, shareId, null));
            }
        }

        return share;
    }

    @Override
    public JsonElement serialize(Share src, Type typeOfSrc, JsonSerializationContext context) {
        DateFormats dateFormats = DateFormats.getInstance();
        JsonObject jsonObject = new JsonObject();

        ReferralCode referralCode = src.getReferralCode();
        if (referralCode != null) {
            // getUserId can fill the code from the stored preferences, so a code that was empty
            // when created may still be written as "id".
            if (referralCode.getUserId() == null) {
                jsonObject.add("shareId", new JsonPrimitive(referralCode.getShareId()));
            } else {
                // Written as code and share id concatenated, e.g. "abcdefghxy". Deserialize hands
                // this string to the factory.
                jsonObject.add("id", new JsonPrimitive(referralCode.toString()));
            }
        }

        jsonObject.add("url", new JsonPrimitive(src.getUrl().toString()));
        jsonObject.add("state", context.serialize(src.getState(), ShareState.class));
        jsonObject.add("isSubmitted", new JsonPrimitive(src.getSubmitted()));
        jsonObject.add("createdAt", src.getCreatedAt() != null ? new JsonPrimitive(dateFormats.format(src.getCreatedAt())) : JsonNull.INSTANCE);
        jsonObject.add("updatedAt", src.getUpdatedAt() != null ? new JsonPrimitive(dateFormats.format(src.getUpdatedAt())) : JsonNull.INSTANCE);
        // Written only for the fallback state, so the key's presence alone is enough for
        // deserialize.
        if (src.isGifFallback()) {
            jsonObject.add("gifState", new JsonPrimitive("fallback"));
        }

        JsonObject data = new JsonObject();

        // The keys are copied one by one as string primitives, which keeps the flat string map
        // that deserialize expects.
        for (final String key : src.getData().keySet()) {
            data.add(key, new JsonPrimitive(src.getData().get(key)));
        }

        jsonObject.add("data", data);

        return jsonObject;
    }
}
