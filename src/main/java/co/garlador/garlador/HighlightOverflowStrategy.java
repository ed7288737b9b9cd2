/*
 * Chooses which frame to drop so the recording keeps the stretch around its best moment. Scores
 * are tracked beside the frame list: processFrame records the running score before the parent
 * saves the frame, so both lists have the same length when dropFrames runs, and removeFrame
 * removes from both.
 */
package co.garlador.garlador;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the frames around the highest score, with that frame at peakLocation of the kept frames:
 * when full, the oldest frame goes while the peak has more frames before it than its place
 * allows, else the newest. The score is the sum of the changes registered so far.
 */
class HighlightOverflowStrategy extends LatestOverflowStrategy {
    /** The score when each kept frame was taken, in the order of the frames. */
    private final transient List<Integer> scores = new ArrayList<>();
    /**
     * The running total of the registerScoreChange deltas; it can go negative.
     */
    private transient int score;

    HighlightOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    synchronized void loadData(Map<String, String> data) {
        super.loadData(data);
        score = Integer.parseInt(data.get("score"));
        // Appends to the list as the parent does with frames, so this expects a fresh instance.
        for (String frameScore : TextUtils.split(data.get("scores"), ",")) {
            scores.add(Integer.valueOf(frameScore));
        }
    }

    @Override
    synchronized Map<String, String> getData() {
        Map<String, String> data = super.getData();
        data.put("score", String.valueOf(score));
        data.put("scores", TextUtils.join(",", scores));
        return data;
    }

    @Override
    synchronized void registerScoreChange(int scoreDelta) {
        score += scoreDelta;
    }

    @Override
    synchronized void processFrame(FrameBuffer frameBuffer, String metricsString) {
        scores.add(score);
        super.processFrame(frameBuffer, metricsString);
    }

    @Override
    void dropFrames() {
        // The peak is the first frame to reach the highest score. Until the score has risen above
        // where it started there is none, and the newest frames stay, as with "latest".
        int best = Collections.max(scores);
        int peak = best > 0 ? scores.indexOf(best) : frames.size() - 1;
        // With capacity 10 and peak location 0.5 this is round(4.5) = 5; there are 11 frames at
        // drop time, so a peak at index 7 drops the oldest and one at index 3 drops the newest.
        int framesBeforePeak = (int) Math.round(config.getPeakLocation() * (getCapacity() - 1));
        removeFrame(peak > framesBeforePeak ? 0 : frames.size() - 1);
    }

    @Override
    void removeFrame(int index) {
        scores.remove(index);
        super.removeFrame(index);
    }

    @Override
    String getName() {
        return HIGHLIGHT;
    }
}
