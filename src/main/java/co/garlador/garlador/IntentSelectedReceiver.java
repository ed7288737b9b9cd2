package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** SKELETON: filled by the sharing work. */
class IntentSelectedReceiver extends BroadcastReceiver {
    IntentSelectedReceiver(ShareManager shareManager) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
