package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.List;

/** SKELETON: filled by the sharing work. */
class ShareManager {
    ShareManager(Context context,
                 ReferralCodeFactory referralCodeFactory,
                 ThumbnailCache thumbnailCache,
                 RecordingManager recorder,
                 ApiClient apiClient,
                 Gson gson,
                 ShareStore shareStore,
                 Faker faker) {
    }

    static String getSharingText() {
        return null;
    }

    static void setSharingText(String sharingText) {
    }

    static void setSharingStrategy(SharingStrategy sharingStrategy) {
    }

    /** Forgets the app picked in the chooser. */
    static void reset() {
    }

    void share(Activity activity, ShareConfig config, String urlPath, String targetPackage, Bundle backEndConfig) {
    }

    void shareToMessenger(Activity activity, ShareConfig config, String urlPath) {
    }

    void shareToTwitter(Activity activity, ShareConfig config, String urlPath) {
    }

    void shareToMessages(Activity activity, ShareConfig config, String urlPath) {
    }

    void shareToMail(Activity activity, ShareConfig config, String urlPath) {
    }

    List<Share> getShares(Garlador.ShareCallback callback, Garlador.ShareFilter filter) {
        return null;
    }

    void deleteShares(Garlador.ShareFilter filter) {
    }

    void processPendingShares() {
    }

    void cleanUpShares() {
    }

    void runInBackground(Runnable task) {
    }

    void onRecordingPaused() {
    }
}
