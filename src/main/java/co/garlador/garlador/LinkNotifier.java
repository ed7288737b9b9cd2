package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

/** SKELETON: filled by the API client work. */
class LinkNotifier implements GarladorLifeCycleCallbacks.ActivityListener {
    LinkNotifier(Context context, DeepLinkHandler deepLinkHandler, RecordingManager recorder, Faker faker) {
    }

    void onLinkClicked(Uri link, boolean clicked) {
    }

    @Override
    public void onFirstStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onLastStop() {
    }
}
