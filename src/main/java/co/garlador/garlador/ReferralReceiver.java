package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Default implementation of a `BroadcastReceiver` that handles a broadcasted Garlador referral link.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final long start = System.nanoTime();
        try {
            if (intent == null) {
                Log2.debug("Received null intent");
                return;
            }

            String referrer = intent.getStringExtra("referrer");
            Log2.debug("Received the following intent " + referrer);
            // Referrers rejected by Utils.isGarladorReferrer are dropped before any URI parsing.
            if (!Utils.isGarladorReferrer(referrer)) return;

            Garlador.handleDeepLink(Uri.parse(referrer));
            Log2.logTiming("ReferralReceiver.onReceive", start);
        } catch (RuntimeException e) {
            Log2.error(e);
        }
    }
}
