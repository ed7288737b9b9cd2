/*
 * Base for strategies that decide which captured frames a recording keeps, and for saving and
 * restoring them as JSON. A strategy is picked by name through create or the Deserializer. Any
 * name other than latest or highlight gives a timelapse strategy. Serializer writes a name plus a
 * flat string map from getData; Deserializer reads that shape back and passes the map to the
 * subclass's loadData.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Strategy deciding which frames a recording keeps.
 */
public abstract class OverflowStrategy {

    public static final String TIMELAPSE = "timelapse";
    public static final String LATEST = "latest";
    public static final String HIGHLIGHT = "highlight";

    /**
     * Transient, so Gson leaves it out. A restored strategy gets its context from the
     * Deserializer's constructor argument instead.
     */
    protected final transient Context appContext;

    protected OverflowStrategy(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * A null name throws here. An unknown or misspelled name silently falls back to timelapse
     * rather than failing.
     */
    static OverflowStrategy create(Context context, String name) {
        if (name.equals(OverflowStrategy.LATEST)) {
            return new LatestOverflowStrategy(context);
        } else if (name.equals(OverflowStrategy.HIGHLIGHT)) {
            return new HighlightOverflowStrategy(context);
        } else {
            return new TimelapseOverflowStrategy(context);
        }
    }

    abstract List<File> getFiles();
    abstract void processFrame(FrameBuffer frameBuffer, String metricsString);
    abstract Map<String, String> getData();
    abstract int getCapacity();
    abstract void applyEvent(RecordingEvent event);

    abstract String getName();

    /**
     * The default accepts every event whatever forceAdd is. A subclass may override this to
     * filter.
     */
    boolean acceptsEvent(RecordingEvent event, boolean forceAdd){
        return true;
    }

    // Only used for highlight overflow strategy
    void registerScoreChange(int scoreDelta) {
        // Only logs here, so the score change is dropped for any strategy that does not override
        // this.
        Log2.log("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", new Object[]{getName()});
    }

    @Override
    public boolean equals(Object other) {
        // Equal only for the same concrete class with the same name; state held in the data map is
        // not compared.
        if (other == null || getClass() != other.getClass()) {
            return false;
        } else {
            OverflowStrategy otherStrategy = (OverflowStrategy)other;
            return getName().equals(otherStrategy.getName());
        }
    }

    static class Serializer implements JsonSerializer<OverflowStrategy> {
        @Override
        public JsonElement serialize(OverflowStrategy overflowStrategy,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            JsonObject object = new JsonObject();

            object.addProperty("name", overflowStrategy.getName());

            JsonObject data = new JsonObject();
            // Every value is written as a JSON string, so numbers from getData come back as
            // strings to loadData.
            for (Map.Entry<String, String> pair : overflowStrategy.getData().entrySet()) {
                data.addProperty(pair.getKey(), pair.getValue());
            }
            object.add("data", data);

            return object;
        }
    }

    static class Deserializer implements JsonDeserializer {

        private final Context context;

        public Deserializer(Context context) {
            this.context = context;
        }

        public OverflowStrategy deserializeStrategy(JsonElement element,
                                                    Type type,
                                                    JsonDeserializationContext jsonDeserializationContext) {
            JsonObject object = element.getAsJsonObject();
            // If the name field is missing, get returns null and this line throws.
            String name = object.get("name").getAsString();
            JsonObject data = object.getAsJsonObject("data");
            Type mapType = new TypeToken<Map<String, String>>(){}.getType();
            // A fresh Gson parses the map, so adapters registered on the caller's Gson do not
            // apply here.
            Map<String, String> map = new Gson().fromJson(data, mapType);

            // Same name rules as create: anything but latest or highlight becomes timelapse.
            if (name.equals(OverflowStrategy.LATEST)) {
                LatestOverflowStrategy latest = new LatestOverflowStrategy(context);
                latest.loadData(map);
                return latest;
            } else if (name.equals(OverflowStrategy.HIGHLIGHT)) {
                HighlightOverflowStrategy highlight = new HighlightOverflowStrategy(context);
                highlight.loadData(map);
                return highlight;
            } else {
                TimelapseOverflowStrategy timelapse = new TimelapseOverflowStrategy(context);
                timelapse.loadData(map);
                return timelapse;
            }
        }

        @Override
        public Object deserialize(JsonElement jsonElement,
                                  Type type,
                                  JsonDeserializationContext jsonDeserializationContext) {
            // JsonDeserializer is implemented raw, so this untyped entry point just forwards to
            // the typed method.
            return deserializeStrategy(jsonElement, type, jsonDeserializationContext);
        }
    }
}
