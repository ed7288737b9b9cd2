/*
 * Tracks how many activities are started across the app and tells the ActivityListener when the
 * first one starts, on every resume and pause, and when the last one stops. When an activity
 * starts, the data URI of its launch intent is passed to Garlador.handleDeepLink at most once per
 * Intent object; an extra on that intent records that it was handled. The started counter is the
 * only state, and it is shared by onActivityStarted and onActivityStopped. Each callback catches
 * RuntimeException and logs it, so a failure in logging, the listener or link handling never
 * reaches the platform's lifecycle dispatch.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class GarladorLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Activities started and not yet stopped, as seen by these callbacks. For example, A starts
     * (1, first start), B starts (2), A stops (1), then B stops (0, last stop).
     */
    private int startedCount;
    /**
     * The constructor does no null check, so a null listener makes onFirstStart, onResume, onPause
     * and onLastStop throw. Each of those exceptions is caught and logged.
     */
    private final ActivityListener listener;

    GarladorLifeCycleCallbacks(ActivityListener listener) {
        this.startedCount = 0;
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            final long start = System.nanoTime();
            Log2.verbose("onActivityCreated() called with activity=%s, bundle=%s", activity, bundle);
            Log2.logTiming("GarladorLifeCycleCallbacks.onActivityCreated", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            final long start = System.nanoTime();
            Log2.verbose("onActivityStarted() called with activity=%s", activity);

            startedCount++;
            // Only the move from 0 to 1 counts as a first start. Moving from one activity to
            // another raises the count to 2 before the old one stops, so nothing is reported for
            // that move.
            if (startedCount == 1) {
                listener.onFirstStart();
            }

            // Skip intents whose link was already handled
            Intent intent = activity.getIntent();
            if (intent == null) {
                Log2.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", start);
                return;
            }

            // The marker stays on this Intent object. When the same activity starts again, for
            // example after the app returns from the background, it finds the marker and does not
            // handle the link a second time.
            if (intent.getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false)) {
                Log2.debug("This link has already been handled, aborting");
                return;
            }
            // The marker is set before the URI check, so an intent with no data is marked as well.
            intent.putExtra("EXTRA_GARLADOR_INTENT_HANDLED", true);

            Uri uri = intent.getData();
            if (uri == null) {
                Log2.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoUri", start);
                return;
            }

            Garlador.handleDeepLink(uri);
            Log2.logTiming("GarladorLifeCycleCallbacks.onActivityStarted", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            final long start = System.nanoTime();
            Log2.verbose("onActivityResumed() called with activity=%s", activity);
            // Called for every activity resume, not just the first one. A switch between two
            // activities therefore gives the listener a pause followed by a resume.
            listener.onResume();
            Log2.logTiming("GarladorLifeCycleCallbacks.onActivityResumed", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            final long start = System.nanoTime();
            Log2.verbose("onActivityPaused() called with activity=%s", activity);
            listener.onPause();
            Log2.logTiming("GarladorLifeCycleCallbacks.onActivityPaused", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            final long start = System.nanoTime();
            Log2.verbose("onActivityStopped() called with activity=%s", activity);
            // The count is decremented before the check, so the activity being stopped no longer
            // counts toward the started total.
            startedCount--;
            // Uses <= 0 so the last stop is still reported when stops outnumber the starts seen
            // here. The count then goes back to zero, so the next start is a first start again.
            if (startedCount <= 0) {
                startedCount = 0;
                listener.onLastStop();
            }
            Log2.logTiming("GarladorLifeCycleCallbacks.onActivityStopped", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        try {
            final long start = System.nanoTime();
            Log2.verbose("onActivitySaveInstanceState() called with activity=%s, bundle=%s", activity, bundle);
            Log2.logTiming("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            final long start = System.nanoTime();
            Log2.verbose("onActivityDestroyed() called with activity=%s", activity);
            Log2.logTiming("GarladorLifeCycleCallbacks.onActivityDestroyed", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }

    /**
     * Receives the foreground transitions worked out from startedCount, plus every resume and
     * pause unfiltered.
     */
    interface ActivityListener {
        void onFirstStart();
        void onResume();
        void onPause();
        void onLastStop();
    }
}
