/*
 * Keeps every recording in a map by id, opening or loading one on demand and remembering the one
 * started or captured last as current. startRecording posts a repeating timer on the main thread
 * that feeds ticks to the recording's strategy through recordFrame. The strategy decides whether a
 * tick takes a frame, and accepted frames are captured and handed over on the capture source's
 * render thread. pauseRecording ends the timer, and stopRecording saves through ThumbnailCache
 * after pending captures. The manager's monitor guards all of this state.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the recordings, each known by its config's id. A running recording takes a frame every
 * 1000 / frameRate ms through the capture source in use; a stopped one is saved, so that it can
 * outlive the process when completed recordings are kept.
 */
class RecordingManager {
    /**
     * Static and volatile: one switch for every manager, read by getRecording on any thread.
     */
    private static volatile boolean keepCompletedRecordings;

    private final Context context;
    private final ThumbnailCache thumbnailCache;
    /** Carries only the capture timer. */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Map<String, RecordingHandle> recordings = new HashMap<>();
    private RecordingHandle current;
    /** The recording started last: its timer runs until a pause, and stopRecording saves it. */
    private RecordingHandle running;
    /** The capture timer of the running recording, or null. */
    private Runnable timer;

    RecordingManager(Context context, ThumbnailCache thumbnailCache) {
        this.context = context;
        this.thumbnailCache = thumbnailCache;
    }

    static void setKeepCompletedRecordings(boolean keep) {
        keepCompletedRecordings = keep;
    }

    static boolean isKeepingCompletedRecordings() {
        return keepCompletedRecordings;
    }

    /** Starts the recording of the config's id, continuing it when it exists. */
    synchronized void startRecording(final View source, RecordingConfig config) {
        // Ends any earlier timer first, so at most one timer runs, even when the same id is
        // started twice.
        pauseRecording();
        final RecordingHandle recording = open(config);
        running = recording;
        // Integer milliseconds: 15 fps gives 1000 / 15 = 66 ms, about 15.15 frames a second.
        final long interval = 1000 / recording.getConfig().getFrameRate();
        timer = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so it takes the manager's lock before reading timer,
                // which start and pause change from other threads.
                synchronized (RecordingManager.this) {
                    // A pause from another thread may have come in meanwhile.
                    if (timer == this) {
                        recordFrame(recording, source);
                        // The timer repeats by reposting itself; once pauseRecording has nulled or
                        // replaced timer, the check above ends the chain.
                        timerHandler.postDelayed(this, interval);
                    }
                }
            }
        };
        // The first tick comes one interval after the start, not at once.
        timerHandler.postDelayed(timer, interval);
    }

    /** Adds one frame to the recording of the config's id. */
    synchronized void captureFrame(View source, RecordingConfig config) {
        // Goes through the same tick path as the timer, so the strategy may still decline the
        // frame.
        recordFrame(open(config), source);
    }

    synchronized void pauseRecording() {
        // Removes every callback on timerHandler, which only ever holds the timer, so a queued
        // tick is dropped too; a tick already running is stopped by the timer == this check.
        timerHandler.removeCallbacksAndMessages(null);
        timer = null;
    }

    synchronized void stopRecording() {
        pauseRecording();
        // With none started, the recording whose frames were captured one by one.
        final RecordingHandle recording = running != null ? running : current;
        if (recording == null) {
            return;
        }
        // Saved after the captures still pending, so that the saved state lists their frames.
        RecordingConfig.getDefaultCaptureSource().postToRenderThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the render thread; a failed save is logged so the thread goes on
                    // serving later captures.
                    thumbnailCache.save(recording);
                } catch (RuntimeException e) {
                    Log2.logException(e);
                }
            }
        });
    }

    synchronized void deleteRecording(String id) {
        RecordingHandle recording = recordings.remove(id);
        // A deleted recording must not keep ticking into a strategy that is no longer in the map.
        if (recording != null && recording == running) {
            pauseRecording();
            running = null;
        }
        if (recording == current) {
            current = null;
        }
        // A capture still pending would write into the deleted folder.
        RecordingConfig.getDefaultCaptureSource().cancelPendingRenders();
        thumbnailCache.delete(id);
    }

    /** Throws when no recording was started or captured yet. */
    synchronized void registerScoreChange(int scoreDelta) {
        current.getStrategy().registerScoreChange(scoreDelta);
    }

    int getNumberOfFrames(String id) {
        RecordingHandle recording = getRecording(id);
        return recording == null ? 0 : recording.getFiles().size();
    }

    int getFrameRate(String id) {
        RecordingHandle recording = getRecording(id);
        return recording == null ? 0 : recording.getConfig().getFrameRate();
    }

    /**
     * The recording's frames and playback settings; a recording not made has no frames and the
     * defaults' settings.
     */
    PreviewData getPreviewData(String id, long now) {
        RecordingHandle recording = getRecording(id);
        if (recording == null) {
            // Built for the lookup only and not put in the map, so the id still counts as not
            // made.
            recording = new RecordingConfig().build(context);
        }
        List<File> files = recording.getFiles();
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getPath();
        }
        RecordingConfig config = recording.getConfig();
        return new PreviewData(paths, config.getPlaybackFrameRate(), config.getLastFrameDelay());
    }

    /** The recording with this id, loaded from disk when completed recordings are kept, or null. */
    synchronized RecordingHandle getRecording(String id) {
        RecordingHandle recording = recordings.get(id);
        // Misses are not cached, so each call for an unknown id asks ThumbnailCache again; a hit
        // is cached, and later calls return the same handle.
        if (recording == null && keepCompletedRecordings) {
            recording = thumbnailCache.load(id);
            if (recording != null) {
                recordings.put(id, recording);
            }
        }
        return recording;
    }

    /** The recording started or captured last, or null. */
    synchronized RecordingHandle getCurrentRecording() {
        return current;
    }

    /** The recording of the config's id (the defaults when null), made when there is none. */
    private RecordingHandle open(RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }
        // Sets current whether the recording is found or built, which getCurrentRecording and
        // registerScoreChange rely on.
        current = getRecording(config.getId());
        if (current == null) {
            current = config.build(context);
            // Stored under the config's id, so a later start or capture with that id continues
            // this recording.
            recordings.put(config.getId(), current);
        }
        return current;
    }

    /**
     * Tells the strategy of the tick, and when it takes a frame for it, captures the frame on the
     * capture source's render thread and hands it to the strategy there.
     */
    private void recordFrame(RecordingHandle recording, final View source) {
        final RecordingConfig config = recording.getConfig();
        final OverflowStrategy strategy = recording.getStrategy();
        RecordingEvent event = recording.nextTick();
        // Every tick is applied before the strategy decides, so ticks that take no frame still
        // advance its pacing.
        strategy.applyEvent(event);
        // forceAdd is passed along for the strategy to weigh; when the strategy declines, nothing
        // is posted.
        if (!strategy.acceptsEvent(event, config.isForceAdd())) {
            return;
        }
        final CaptureSource captureSource = RecordingConfig.getDefaultCaptureSource();
        captureSource.postToRenderThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the render thread after any earlier posted capture; a null frame is
                    // skipped, and an exception is logged so later captures still run.
                    FrameBuffer frame = captureSource.captureFrame(source, config.getCropRect());
                    if (frame != null) {
                        strategy.processFrame(frame, "recordFrame");
                    }
                } catch (RuntimeException e) {
                    Log2.logException(e);
                }
            }
        });
    }
}
