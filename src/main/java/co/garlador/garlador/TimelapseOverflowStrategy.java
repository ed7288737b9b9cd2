/*
 * Builds on the latest-frames strategy by thinning. dropFrames() halves the kept frames and
 * doubles stride, and acceptsEvent() then admits only ticks that are multiples of stride. Stride
 * travels with the parent's saved data.
 */
package co.garlador.garlador;

import android.content.Context;

import java.util.Map;

/**
 * Keeps frames spread over the whole recording: when full, every other frame goes and from then
 * on only every other tick is captured, so the frames kept stay evenly spaced.
 */
class TimelapseOverflowStrategy extends LatestOverflowStrategy {
    /** Ticks from one captured frame to the next. */
    private transient int stride = 1;

    TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    synchronized void loadData(Map<String, String> data) {
        super.loadData(data);
        // The data must hold a stride entry, as getData() writes; parseInt throws when it is
        // missing.
        stride = Integer.parseInt(data.get("stride"));
    }

    @Override
    synchronized Map<String, String> getData() {
        Map<String, String> data = super.getData();
        data.put("stride", String.valueOf(stride));
        return data;
    }

    @Override
    synchronized boolean acceptsEvent(RecordingEvent event, boolean forceAdd) {
        // A force-added recording takes every frame.
        return forceAdd || event.getTick() % stride == 0;
    }

    @Override
    void dropFrames() {
        // Removing at 1, 2, 3, ... of the shrinking list removes frames 1, 3, 5, ... of the full one.
        for (int i = 1; i < frames.size(); i++) {
            removeFrame(i);
        }
        stride *= 2;
    }

    @Override
    String getName() {
        return TIMELAPSE;
    }
}
