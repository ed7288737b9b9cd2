/*
 * Holds the game's listener and, for each share result from ShareActivity, picks one of three
 * callbacks. It reports completed when the share reported success, possibly completed when it did
 * not but an app had been picked, and dismissed otherwise. A static instance slot is set through
 * setInstance.
 */
package co.garlador.garlador;

/**
 * Tells the game's ShareListener how a share ended, as ShareActivity reports it. Android gives no
 * result for most shares, so a cancelled share after an app was picked in the chooser (or aimed
 * at by a direct share) counts as possibly completed.
 */
class ShareListenerHandler {
    private static volatile ShareListenerHandler instance;

    private final ShareManager shareManager;
    private volatile Garlador.ShareListener listener;

    /** Only the share manager is needed: it knows whether an app was picked. */
    ShareListenerHandler(DeepLinkHandler deepLinkHandler, ShareManager shareManager, Faker faker) {
        this.shareManager = shareManager;
    }

    static void setInstance(ShareListenerHandler handler) {
        instance = handler;
    }

    static ShareListenerHandler getInstance() {
        return instance;
    }

    void setShareListener(Garlador.ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Decides at once, before ShareActivity forgets the picked app, and calls the listener through
     * Utils.dispatch.
     */
    void onShareResult(final boolean shared, String shareId) {
        // Read once, so the null check and the dispatched call use the same listener even if it is
        // replaced meanwhile.
        final Garlador.ShareListener current = listener;
        final boolean picked = shareManager.wasAppPicked();
        // Logged even when no listener is set.
        Log2.debug("Share %s ended: shared %b, app picked %b", shareId, shared, picked);
        if (current == null) {
            return;
        }
        Utils.dispatch(current, new Runnable() {
            @Override
            public void run() {
                // A reported success wins over the pick: the share counts as completed whether or
                // not an app was seen.
                if (shared) {
                    current.didCompleteShare();
                } else if (picked) {
                    current.didPossiblyCompleteShare();
                } else {
                    current.didDismissShare();
                }
            }
        });
    }
}
