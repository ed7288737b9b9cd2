package co.garlador.garlador;

import android.content.Context;
import android.view.View;

/** SKELETON: filled by the recording work. */
class RecordingManager {
    RecordingManager(Context context, ThumbnailCache thumbnailCache) {
    }

    static void setKeepCompletedRecordings(boolean keep) {
    }

    static boolean isKeepingCompletedRecordings() {
        return false;
    }

    void startRecording(View source, RecordingConfig config) {
    }

    void captureFrame(View source, RecordingConfig config) {
    }

    void pauseRecording() {
    }

    void stopRecording() {
    }

    void deleteRecording(String id) {
    }

    void registerScoreChange(int scoreDelta) {
    }

    int getNumberOfFrames(String id) {
        return 0;
    }

    int getFrameRate(String id) {
        return 0;
    }

    PreviewData getPreviewData(String id, long now) {
        return null;
    }

    /** The recording with this id, or null. */
    RecordingHandle getRecording(String id) {
        return null;
    }

    /** The recording started or captured last, or null. */
    RecordingHandle getCurrentRecording() {
        return null;
    }
}
