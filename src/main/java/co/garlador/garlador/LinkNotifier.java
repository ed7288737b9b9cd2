/*
 * Forwards lifecycle and link events: the first start opens a session, a pause or the last stop
 * pauses the recording, and clicked links go to the deep link handler.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

/**
 * Ties the app's lifecycle to the API and the recorder: coming to the foreground opens a session,
 * leaving an activity pauses the recording. Clicked links go to the DeepLinkHandler.
 */
class LinkNotifier implements GarladorLifeCycleCallbacks.ActivityListener {
    private final DeepLinkHandler deepLinkHandler;
    private final RecordingManager recorder;

    LinkNotifier(Context context, DeepLinkHandler deepLinkHandler, RecordingManager recorder, Faker faker) {
        this.deepLinkHandler = deepLinkHandler;
        this.recorder = recorder;
    }

    void onLinkClicked(Uri link, boolean clicked) {
        deepLinkHandler.onLinkClicked(link);
    }

    @Override
    public void onFirstStart() {
        deepLinkHandler.openSession();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        recorder.pauseRecording();
    }

    @Override
    public void onLastStop() {
        recorder.pauseRecording();
    }
}
