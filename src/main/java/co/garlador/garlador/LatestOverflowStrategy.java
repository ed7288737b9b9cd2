package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;

/** SKELETON: filled by the recording work. */
class LatestOverflowStrategy extends OverflowStrategy {
    LatestOverflowStrategy(Context context) {
        super(context);
    }

    void loadData(Map<String, String> data) {
    }

    @Override
    List<File> getFiles() {
        return null;
    }

    @Override
    void processFrame(FrameBuffer viewBuffer, String metricsString) {
    }

    @Override
    Map<String, String> getData() {
        return null;
    }

    @Override
    int getCapacity() {
        return 0;
    }

    @Override
    void applyEvent(RecordingEvent result) {
    }

    @Override
    String getName() {
        return LATEST;
    }
}
