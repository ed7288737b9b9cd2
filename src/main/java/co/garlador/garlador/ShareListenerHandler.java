package co.garlador.garlador;

/** SKELETON: filled by the sharing work. */
class ShareListenerHandler {
    ShareListenerHandler(DeepLinkHandler deepLinkHandler, ShareManager shareManager, Faker faker) {
    }

    static void setInstance(ShareListenerHandler handler) {
    }

    static ShareListenerHandler getInstance() {
        return null;
    }

    void setShareListener(Garlador.ShareListener listener) {
    }

    void onShareResult(boolean shared, String shareId) {
    }
}
