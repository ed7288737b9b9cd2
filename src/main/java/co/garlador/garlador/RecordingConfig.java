package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A config object with settings for controlling recording in the Garlador SDK.
 */
public final class RecordingConfig {

    // Defaults
    private static int defaultMaxFrames;
    private static int defaultFrameRate;
    private static int defaultPlaybackFrameRate;
    private static int defaultLastFrameDelay;
    private static double defaultPeakLocation;
    private static boolean defaultForceAdd;
    private static int defaultLastFrameOverlay;
    private static String defaultLastFrameOverlayUrl;

    private static String defaultOverflowStrategy;
    private static CaptureSource defaultCaptureSource = new ViewScreenCapture();
    /**
     * Once an explicit default playback rate is set, this flag stays true, and later default
     * frame-rate changes stop recomputing the default playback rate. resetDefaults does not clear
     * it.
     */
    private static final AtomicBoolean defaultPlaybackFrameRateSet = new AtomicBoolean(false);
    /**
     * Per-instance version of the flag above. After playbackFrameRate() is called, frameRate() no
     * longer overwrites the playback rate.
     */
    private final AtomicBoolean playbackFrameRateSet = new AtomicBoolean(false);

    private String id = "default";
    /**
     * Instance fields copy the static defaults when the object is constructed. Changing a default
     * afterwards does not affect configs that already exist.
     */
    private int maxFrames = defaultMaxFrames;
    private int frameRate = defaultFrameRate;
    private int playbackFrameRate = defaultPlaybackFrameRate;
    private int lastFrameDelay = defaultLastFrameDelay;
    private double peakLocation = defaultPeakLocation;
    private String overflowStrategyName = defaultOverflowStrategy;
    private OverflowStrategy overflowStrategy;
    private Rect cropRect;
    private boolean forceAdd = defaultForceAdd;
    private int lastFrameOverlay = defaultLastFrameOverlay;
    private String lastFrameOverlayUrl = defaultLastFrameOverlayUrl;

    static {
        // Static fields with initializers are set first, then this block fills in the remaining
        // defaults before any instance is created.
        resetDefaults();
    }

    /**
     * Restores the built-in values, but leaves the capture source and defaultPlaybackFrameRateSet as
     * they are. A playback rate set earlier therefore stays pinned.
     */
    static void resetDefaults() {
        defaultMaxFrames = 50;
        defaultFrameRate = 10;
        // Matches the derived rule, since round(10 * 1.2) = 12.
        defaultPlaybackFrameRate = 12;
        defaultLastFrameDelay = 1000;
        defaultPeakLocation = 0.7;
        defaultOverflowStrategy = OverflowStrategy.LATEST;
        defaultForceAdd = false;
        // Zero means no built-in overlay. toString reports an overlay only when this is nonzero or
        // a URL is set.
        defaultLastFrameOverlay = 0;
        defaultLastFrameOverlayUrl = null;
    }

    /**
     * No lower bound is applied here, unlike maxFrames(), which enforces at least 2.
     */
    static void setDefaultMaxFrames(int maxFrames) {
        defaultMaxFrames = maxFrames;
    }

    /**
     * Values below 1 are clamped. In both branches the default playback rate is recomputed unless
     * it was set explicitly, e.g. 25 fps gives 30.
     */
    static void setDefaultFrameRate(int frameRate) {
        if (frameRate < 1) {
            Log2.warn("Attempted to set default frame rate less than 1, setting to 1");
            defaultFrameRate = 1;
            updateDefaultPlaybackFrameRate();
            return;
        }
        defaultFrameRate = frameRate;
        updateDefaultPlaybackFrameRate();
    }

    static void setDefaultPlaybackFrameRate(int playbackFrameRate) {
        // The flag is set before clamping, so even a rejected value pins the default playback
        // rate.
        defaultPlaybackFrameRateSet.set(true);
        if (playbackFrameRate < 1) {
            Log2.warn("Attempted to set default playback frame rate less than 1, setting to 1");
            defaultPlaybackFrameRate = 1;
            return;
        }
        defaultPlaybackFrameRate = playbackFrameRate;
    }

    static void setDefaultLastFrameDelay(int lastFrameDelay) {
        // Clamped to 0, which instances treat as "auto-match the frame rate" in getLastFrameDelay.
        if (lastFrameDelay < 0) {
            Log2.warn("Attempted to set default last frame delay to less than 0, setting to 0");
            defaultLastFrameDelay = 0;
            return;
        }
        defaultLastFrameDelay = lastFrameDelay;
    }

    static void setDefaultLastFrameOverlay(int lastFrameOverlay) {
        defaultLastFrameOverlay = lastFrameOverlay;
    }

    static void setDefaultLastFrameOverlayUrl(String lastFrameOverlayUrl) {
        defaultLastFrameOverlayUrl = lastFrameOverlayUrl;
    }

    static void setDefaultPeakLocation(double peakLocation) {
        // Out-of-range values are ignored and the previous default is kept, while the instance
        // setter clamps to 0 or 1.
        if (peakLocation < 0 || peakLocation > 1) {
            // Report to debug log if misconfigured
            Log2.debug("Attempted to set default peak location to less than 0 or greater than 1, ignoring");
        } else {
            defaultPeakLocation = peakLocation;
        }
    }

    static void setDefaultCaptureSource(CaptureSource captureSource) {
        defaultCaptureSource = captureSource;
    }

    static int getDefaultMaxFrames() {
        return defaultMaxFrames;
    }

    static int getDefaultFrameRate() {
        return defaultFrameRate;
    }

    static int getDefaultPlaybackFrameRate() {
        return defaultPlaybackFrameRate;
    }

    static int getDefaultLastFrameDelay() {
        return defaultLastFrameDelay;
    }

    static double getDefaultPeakLocation() {
        return defaultPeakLocation;
    }

    String getId() {
        return id;
    }

    Rect getCropRect() {
        return cropRect;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    /**
     * Zero means auto-match, which gives one capture interval in milliseconds.
     */
    int getLastFrameDelay() {
        // Auto-match if left to default of 0
        if (lastFrameDelay == 0) {
            // frameRate is always at least 1 through the setters, so this never divides by zero.
            // Integer division gives 10 fps -> 100 ms and 3 fps -> 333 ms.
            return 1000 / frameRate;
        }
        return lastFrameDelay;
    }

    double getPeakLocation() {
        return peakLocation;
    }

    OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    static CaptureSource getDefaultCaptureSource()  {
        return defaultCaptureSource;
    }


    boolean isForceAdd() {
        return forceAdd;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    String getLastFrameOverlayUrl() {
        return lastFrameOverlayUrl;
    }

    int getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    /**
     * Set an id for this RecordingConfig.
     * @param id The id to assign, or null for "default"
     * @return This instance of RecordingConfig
     */
    public RecordingConfig id(String id) {
        // Null maps to "default", the same id ShareConfig falls back to when no recording id is
        // given.
        if (id == null) {
            this.id = "default";
        } else {
            this.id = id;
        }

        return this;
    }

    /**
     * Set the last frame delay in milliseconds.
     *
     * Defaults to 1000ms. A value of 0 means 1000 / frameRate milliseconds.
     * @param lastFrameDelay Delay of the last frame in milliseconds
     * @return This instance of RecordingConfig
     */
    public RecordingConfig lastFrameDelay(int lastFrameDelay) {
        if (lastFrameDelay < 0) {
            Log2.warn("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelay = 0;
        }
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    /**
     * Set the maximum amount of frames to keep.
     *
     * Defaults to 50.
     * @param maxFrames the number of frames to hold
     * @return This instance of RecordingConfig
     */
    public RecordingConfig maxFrames(int maxFrames) {
        // Values below 2 are raised to 2.
        if (maxFrames < 2) {
            Log2.warn("Attempted to set max frames to less than 2, setting to 2");
            this.maxFrames = 2;
            return this;
        }
        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * Set the frame rate that the final GIF should play at.
     *
     * Defaults to 120% of the frame rate (frameRate * 1.2).
     * @param playbackFrameRate The frame rate that the final GIF should play at.
     * @return This instance of RecordingConfig
     */
    public RecordingConfig playbackFrameRate(int playbackFrameRate) {
        // The flag is set before validation, so from now on frameRate() leaves the playback rate
        // alone, even if this value was clamped.
        this.playbackFrameRateSet.set(true);
        if (playbackFrameRate < 1) {
            Log2.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
            return this;
        }
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    /**
     * The location in the recording to consider as the peak.
     *
     * Should be a decimal between 0 and 1, incremental towards most recent frame.
     *
     * Defaults to 0.7 (70% towards most recent frame).
     * @param peakLocation Location in the recording to consider as the peak
     * @return This instance of RecordingConfig
     */
    public RecordingConfig peakLocation(double peakLocation) {
        // Clamps into [0, 1], whereas setDefaultPeakLocation ignores out-of-range values.
        if (peakLocation < 0) {
            Log2.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0;
            return this;
        } else if (peakLocation > 1) {
            Log2.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1;
            return this;
        }
        this.peakLocation = peakLocation;
        return this;
    }

    /**
     * Set the target framerate to capture frames at.
     *
     * Defaults to 10 fps.
     * @param frameRate Number of frames per second to target
     * @return This instance of RecordingConfig
     */
    public RecordingConfig frameRate(int frameRate) {
        // frameRate must be assigned before updatePlaybackFrameRate runs, because the derived
        // playback rate reads it.
        if (frameRate < 1) {
            Log2.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
            updatePlaybackFrameRate();
            return this;
        }
        this.frameRate = frameRate;
        updatePlaybackFrameRate();
        return this;
    }

    /**
     * Set a cropping rectangle to crop recordings to, or null to not crop.
     *
     * @param cropRect e.g. {@code new Rect(0, 0, 640, 480)} or {@code null}
     * @return This instance of RecordingConfig
     */
    public RecordingConfig cropRect(Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    /**
     * Set the overflow strategy to use if the recording buffer is full.
     *
     * Defaults to "latest."
     * @param overflowStrategyName Strategy for buffer to apply when reaching capacity
     * @return This instance of RecordingConfig
     */
    public RecordingConfig overflowStrategy(String overflowStrategyName) {
        // The name is not checked here. It is only resolved to a strategy in build().
        this.overflowStrategyName = overflowStrategyName;
        return this;
    }

    /**
     * Set a url of an overlay to embed into the last frame.
     *
     * No overlay is added to the last frame by default.
     * @param lastFrameOverlayUrl The url location of the overlay to embed on the last frame.
     * @return This instance of RecordingConfig
     */
    public RecordingConfig lastFrameOverlayUrl(String lastFrameOverlayUrl) {
        this.lastFrameOverlayUrl = lastFrameOverlayUrl;
        return this;
    }

    /**
     * Set a built-in overlay to embed into the last frame.
     *
     * No overlay is added to the last frame by default.
     * @param lastFrameOverlay The overlay to embed into the last frame.
     * @return This instance of RecordingConfig
     */
    public RecordingConfig lastFrameOverlay(int lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }

    /**
     * Set whether this recording should be force-added.
     *
     * Defaults to false.
     * @param forceAdd Whether or not to force-add this recording
     * @return This instance of recording config
     */
    public RecordingConfig forceAdd(boolean forceAdd) {
        this.forceAdd = forceAdd;
        return this;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps number formatting independent of the device locale. lastFrameDelay
        // is printed raw, so 0 shows as 0ms rather than the auto-matched value.
        return String.format(Locale.ENGLISH,
            "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, " +
                "playbackFrameRate=%dfps, overflowStrategy=\"%s\", cropRect=%s, lastFrameOverlay=%b)",
            id, maxFrames, lastFrameDelay, frameRate, playbackFrameRate, overflowStrategyName, cropRect, (lastFrameOverlay != 0 || lastFrameOverlayUrl != null)
        );
    }

    /**
     * overflowStrategy stays null until this runs, and each call creates a new strategy from the
     * current name.
     */
    RecordingHandle build(Context context) {
        overflowStrategy = OverflowStrategy.create(context, overflowStrategyName);
        return new RecordingHandle(this);
    }

    private static void updateDefaultPlaybackFrameRate() {
        if (defaultPlaybackFrameRateSet.get()) {
            return;
        }

        // Float rounding: 10 -> 12, 3 -> 4 (3.6), and 1 -> 1 (1.2).
        defaultPlaybackFrameRate = Math.round(defaultFrameRate * 1.2f);
    }

    private void updatePlaybackFrameRate() {
        if (playbackFrameRateSet.get()) {
            return;
        }

        // Same rule as the default: round(frameRate * 1.2), e.g. 24 fps -> 29.
        playbackFrameRate = Math.round(frameRate * 1.2f);
    }
}
