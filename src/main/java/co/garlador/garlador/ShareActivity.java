/*
 * Shows the system share chooser and reports its result. onCreate reads the share intent and share
 * id from its own launch intent and starts the share intent for result with request code 0.
 * onActivityResult tells ShareListenerHandler whether the result was RESULT_OK, then resets
 * ShareManager and finishes. The share id is kept across recreation through the saved-state
 * bundle, and a recreated instance does not launch the chooser again. Below API level N the
 * activity first relaunches itself once, marked by EXTRA_NEW_FLAG.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Activity that triggers the actual Android system share dialog, and listens to the result.
 * <p>
 * Reports the result to the current {@code ShareListenerHandler}.
 */
public class ShareActivity extends Activity {
    /**
     * A value above zero is treated as a System.nanoTime start point, and onCreate logs the full
     * share timing from it.
     */
    static volatile long fullShareNanos = 0;

    private String shareId;

    /** Construct the activity and send the share. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final long start = System.nanoTime();
        try {
            super.onCreate(savedInstanceState);

            // onSaveInstanceState always writes this key, even when shareId is null, so any
            // instance rebuilt from saved state skips relaunching the chooser.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Log2.debug("Restored ShareActivity, no need to recreate share modal. Aborting");
                Log2.logTiming("ShareActivity.restored", start);
                return;
            }
            Intent activityIntent = getIntent();
            Intent shareIntent = activityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = activityIntent.getStringExtra("EXTRA_SHARE_ID");

            if (shareIntent == null) {
                Log2.debug("No share intent detected, aborting");
                finish();
                return;
            }

            // The relaunch carries the same extras plus EXTRA_NEW_FLAG, so the new instance passes
            // this check while this instance finishes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !activityIntent.hasExtra("EXTRA_NEW_FLAG")) {
                // Restart the activity once on API 23 and under
                Log2.debug("Restarting activity for API 23 and under");

                activityIntent.putExtra("EXTRA_NEW_FLAG", true);
                startActivity(activityIntent);
                finish();
                return;
            }

            // The request code 0 must match the check in onActivityResult, or the result is never
            // reported.
            startActivityForResult(shareIntent, 0);
            Log2.logTiming("ShareActivity.onCreate", start);
            if (fullShareNanos > 0) {
                Log2.logTiming("fullShare", fullShareNanos);
            }
        } catch (RuntimeException e) {
            Log2.error(e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored here because onCreate returns early on a restore, before it reads shareId from
        // the launch intent.
        shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Report whether the share dialog returned RESULT_OK, then finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            long start = System.nanoTime();
            super.onActivityResult(requestCode, resultCode, data);
            // Results for other request codes still pass through the finally block, so
            // ShareManager is reset and the activity finishes on every path.
            if (requestCode != 0) return;

            ShareListenerHandler handler = ShareListenerHandler.getInstance();
            if (handler != null) {
                // Any result code but RESULT_OK is reported as not shared.
                handler.onShareResult(resultCode == RESULT_OK, shareId);
            }
            Log2.logTiming("ShareActivity.onActivityResult", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        } finally {
            ShareManager.reset();
            finish();
        }
    }
}
