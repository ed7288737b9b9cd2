/*
 * Saves each captured frame to its own numbered file and keeps the list of those files, trimmed to
 * the recording's capacity. applyEvent must have set the config before the first processFrame,
 * since both the folder and the capacity come from it. getData and loadData turn the list and the
 * next number into strings, so a recording can be continued later.
 */
package co.garlador.garlador;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the newest maxFrames frames. It also does the frame keeping the other strategies share:
 * frames are saved as numbered files in the recording's folder, and a strategy only decides which
 * frames go when there is one too many (dropFrames).
 */
class LatestOverflowStrategy extends OverflowStrategy {
    // The state goes to JSON through getData; transient, so that Gson's reflection leaves it out.
    /** The frame files, oldest first. */
    protected final transient List<File> frames = new ArrayList<>();
    /** The recording's settings, from its latest tick. */
    protected transient RecordingConfig config;
    /** The number of the next frame file; kept, so a continued recording never reuses a name. */
    private transient int nextFrame;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    synchronized void loadData(Map<String, String> data) {
        nextFrame = Integer.parseInt(data.get("next"));
        // Paths are split on newlines, matching getData's join; loading adds to the current list.
        for (String path : TextUtils.split(data.get("frames"), "\n")) {
            frames.add(new File(path));
        }
    }

    @Override
    synchronized List<File> getFiles() {
        // A copy, so callers can go through the files while new frames change the list.
        return new ArrayList<>(frames);
    }

    @Override
    synchronized void processFrame(FrameBuffer frameBuffer, String metricsString) {
        long start = System.nanoTime();
        // Names run 0.gif, 1.gif and so on within the recording's folder.
        File file = new File(ThumbnailCache.getFolder(appContext, config.getId()), nextFrame++ + ".gif");
        // Each frame file carries the delay it is played back with. A GL read-back is turned the
        // right way up, at its full size.
        int delay = 1000 / config.getPlaybackFrameRate();
        if (frameBuffer.isBottomUp()) {
            JNI.saveFrameFlip(frameBuffer.getBuffer(), file.getPath(), delay, true);
        } else {
            JNI.saveFrame(frameBuffer.getBuffer(), file.getPath(), delay);
        }
        frames.add(file);
        // Each new frame is checked, so the list is never more than one frame over capacity when a
        // drop is made.
        if (frames.size() > getCapacity()) {
            dropFrames();
        }
        // Records the milliseconds spent saving under the caller's metrics key.
        Log2.log(metricsString, start);
    }

    /** Called with one frame too many: the oldest goes. */
    void dropFrames() {
        removeFrame(0);
    }

    void removeFrame(int index) {
        File file = frames.remove(index);
        // The file leaves the list even when deletion fails; only a warning is logged.
        if (!file.delete()) {
            Log2.warn("Could not delete %s", file);
        }
    }

    @Override
    synchronized Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        data.put("next", String.valueOf(nextFrame));
        data.put("frames", TextUtils.join("\n", frames));
        return data;
    }

    @Override
    int getCapacity() {
        return config.getMaxFrames();
    }

    @Override
    synchronized void applyEvent(RecordingEvent event) {
        config = event.getConfig();
    }

    @Override
    String getName() {
        return LATEST;
    }
}
