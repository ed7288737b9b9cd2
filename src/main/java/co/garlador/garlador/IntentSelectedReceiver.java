/*
 * Receives the chooser's selection broadcast and passes the chosen component to the ShareManager.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Hears which app was picked in the share chooser (API 22+: the chooser sends this broadcast
 * through the IntentSender that ShareManager gives it) and tells the ShareManager, so that a
 * share cancelled after a pick can be told from one dismissed outright.
 */
class IntentSelectedReceiver extends BroadcastReceiver {
    /**
     * Prefixed with the package, so the action does not clash with other apps' broadcasts.
     */
    static final String ACTION_SHARE_SELECTED = "co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED";

    private final ShareManager shareManager;

    IntentSelectedReceiver(ShareManager shareManager) {
        this.shareManager = shareManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Null when the broadcast carries no chosen component; a null is passed on as it is.
            ComponentName picked = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            Log2.debug("Picked for sharing: %s", picked);
            shareManager.setPickedApp(picked);
        } catch (RuntimeException e) {
            Log2.logException(e);
        }
    }
}
