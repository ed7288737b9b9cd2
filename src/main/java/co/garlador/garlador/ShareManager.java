/*
 * Drives a share from the game's call to the server. share builds the Share and its link on the
 * caller's thread, then its executor task attaches media, stores the share, starts ShareActivity
 * on the main thread and posts the share. pickedApp is process-wide state: startShareActivity or
 * IntentSelectedReceiver sets it, ShareActivity clears it through reset(), and
 * ShareListenerHandler reads it through wasAppPicked. Shares that fail to post stay unsubmitted in
 * the ShareStore until processPendingShares or a server refresh marks them. getShares,
 * onRecordingPaused and the media work all run through the same executor.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Makes shares: a Share from the ShareConfig with a new referral code and its link, the
 * recording's GIF (or the fallback image), kept in the ShareStore, posted to the server and shown
 * through ShareActivity. The media work runs on one background thread, so a GIF prepared by
 * onRecordingPaused is done before the share that follows looks for it.
 */
class ShareManager {
    /** cleanUpShares drops shares created more than this long ago (30 days). */
    private static final long MAX_SHARE_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Static: shared by all managers and read each time a share is made.
     */
    private static volatile String sharingText = "Check this out!";
    /**
     * MEDIA attaches a GIF or fallback image; any other strategy sends the text and link alone.
     */
    private static volatile SharingStrategy sharingStrategy = SharingStrategy.MEDIA;
    /**
     * The app picked in the chooser of the current share, or the app a direct share is aimed at.
     * Static because ShareActivity forgets it through the static reset() once the share's result
     * is known.
     */
    private static volatile ComponentName pickedApp;

    private final Context context;
    private final ReferralCodeFactory referralCodeFactory;
    private final RecordingManager recorder;
    private final ApiClient apiClient;
    private final ShareStore shareStore;
    private final Faker faker;
    private final Executor executor = Utils.createExecutor("ShareManager");

    /** The thumbnail cache and Gson are not needed here: recordings come from the recorder, JSON goes through the store. */
    ShareManager(Context context,
                 ReferralCodeFactory referralCodeFactory,
                 ThumbnailCache thumbnailCache,
                 RecordingManager recorder,
                 ApiClient apiClient,
                 Gson gson,
                 ShareStore shareStore,
                 Faker faker) {
        this.context = context;
        this.referralCodeFactory = referralCodeFactory;
        this.recorder = recorder;
        this.apiClient = apiClient;
        this.shareStore = shareStore;
        this.faker = faker;
    }

    static String getSharingText() {
        return sharingText;
    }

    static void setSharingText(String text) {
        sharingText = text;
    }

    static void setSharingStrategy(SharingStrategy strategy) {
        sharingStrategy = strategy;
    }

    /** Forgets the app picked in the chooser. */
    static void reset() {
        pickedApp = null;
    }

    /** Called by IntentSelectedReceiver with the app picked in the chooser. */
    void setPickedApp(ComponentName app) {
        pickedApp = app;
    }

    /** Whether an app was picked, in the chooser or by a direct share, since the last reset(). */
    boolean wasAppPicked() {
        return pickedApp != null;
    }

    /**
     * The link is made at once, on the caller's thread; the media, the store, ShareActivity and
     * the post follow on the background thread. A target package aims the share at that app
     * without a chooser. The back-end config is not used.
     */
    void share(final Activity activity, ShareConfig config, String urlPath, final String targetPackage, Bundle backEndConfig) {
        // Stamps the start time in ShareActivity's static field.
        ShareActivity.fullShareNanos = System.nanoTime();
        final ShareConfig shareConfig = config != null ? config : new ShareConfig();
        final Share share = shareConfig.buildShare();
        // Each share gets a fresh referral code with a new random share id before the link is
        // built from it.
        share.setReferralCode(referralCodeFactory.createForNewShare());
        Uri link = share.buildShareUri(share.getReferralCode(), apiClient.getAppIdentifier(), urlPath);
        // Read once, so a change of strategy while the task waits does not split this share
        // between the two.
        final SharingStrategy strategy = sharingStrategy;
        // The text is the sharing text, a space and the link; attachMedia may later change the
        // type and add a stream.
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, sharingText + " " + link);
        Log2.log("shareId", share.getShareId());
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    if (strategy == SharingStrategy.MEDIA) {
                        attachMedia(send, share, shareConfig);
                    }
                    // Stored before the activity starts and before the post, so the share is kept
                    // even if posting fails.
                    shareStore.put(share);
                    startShareActivity(activity, targetPackage, send, share.getShareId());
                    // Posted last, after ShareActivity is queued on the main thread, so the
                    // network call does not hold up the chooser. A failure leaves the share for
                    // processPendingShares.
                    submit(share);
                } catch (RuntimeException e) {
                    Log2.logException(e);
                }
            }
        });
    }

    /**
     * Each of these fixed package names sends the intent straight to that app, with no chooser,
     * and counts the app as picked.
     */
    void shareToMessenger(Activity activity, ShareConfig config, String urlPath) {
        share(activity, config, urlPath, "com.facebook.orca", null);
    }

    void shareToTwitter(Activity activity, ShareConfig config, String urlPath) {
        share(activity, config, urlPath, "com.twitter.android", null);
    }

    void shareToMessages(Activity activity, ShareConfig config, String urlPath) {
        share(activity, config, urlPath, "com.google.android.apps.messaging", null);
    }

    void shareToMail(Activity activity, ShareConfig config, String urlPath) {
        share(activity, config, urlPath, "com.google.android.gm", null);
    }

    /**
     * Returns the stored shares that pass the filter (null passes all). In the background, the
     * server's state of each is merged into the store, and the callback, if any, then gets the
     * refreshed list (the stored one when the server can't be reached).
     */
    List<Share> getShares(final Garlador.ShareCallback callback, final Garlador.ShareFilter filter) {
        // Queued on the executor, so the refresh runs after any share tasks already waiting.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshShares();
                } catch (IOException e) {
                    Log2.error(e);
                }
                if (callback != null) {
                    final List<Share> shares = filter(filter);
                    Utils.dispatch(callback, new Runnable() {
                        @Override
                        public void run() {
                            callback.shares(shares);
                        }
                    });
                }
            }
        });
        // Returned at once from the store, so it holds the state before this refresh.
        return filter(filter);
    }

    /** Deletes the stored shares that pass the filter (null passes all). */
    void deleteShares(final Garlador.ShareFilter filter) {
        shareStore.delete(new Garlador.ShareFilter() {
            @Override
            public boolean accept(Share share) {
                return filter == null || filter.accept(share);
            }
        });
    }

    /** Posts the stored shares that have not reached the server. Runs on the startup thread. */
    void processPendingShares() {
        // Each post runs synchronously on the calling thread, one share at a time; shares that
        // fail again stay unsubmitted.
        for (Share share : shareStore.getAll()) {
            if (!share.getSubmitted()) {
                submit(share);
            }
        }
    }

    /** Drops the shares created more than 30 days ago by the Faker's clock. */
    void cleanUpShares() {
        // MAX_SHARE_AGE_MS is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, beyond int range and
        // hence long. A share is dropped when it was created before faker.get() minus that, on the
        // same scale as getTime().
        final long oldest = faker.get() - MAX_SHARE_AGE_MS;
        shareStore.delete(new Garlador.ShareFilter() {
            @Override
            public boolean accept(Share share) {
                // Shares with no creation time are never dropped here.
                return share.getCreatedAt() != null && share.getCreatedAt().getTime() < oldest;
            }
        });
    }

    void runInBackground(Runnable task) {
        executor.execute(task);
    }

    /** Makes the paused recording's GIF now, so the share that usually follows finds it ready. */
    void onRecordingPaused() {
        // Under any other strategy no GIF is sent, so none is made.
        if (sharingStrategy != SharingStrategy.MEDIA) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // makeGif returns null for a missing recording or one with no frames, so
                    // neither needs checking here.
                    makeGif(recorder.getCurrentRecording());
                } catch (RuntimeException e) {
                    Log2.logException(e);
                }
            }
        });
    }

    private List<Share> filter(Garlador.ShareFilter filter) {
        // A new list, so callers may keep or change it without touching the store's list.
        List<Share> shares = new ArrayList<>();
        for (Share share : shareStore.getAll()) {
            if (filter == null || filter.accept(share)) {
                shares.add(share);
            }
        }
        return shares;
    }

    /** Takes state and update time from the server's copy of each stored share. */
    private void refreshShares() throws IOException {
        List<Share> remoteShares = apiClient.getShares();
        for (Share share : shareStore.getAll()) {
            // Matches by share id, comparing every stored share with every remote one; remote
            // shares not in the store are ignored.
            for (Share remote : remoteShares) {
                if (remote.getShareId().equals(share.getShareId())) {
                    share.setState(remote.getState());
                    share.setUpdatedAt(remote.getUpdatedAt());
                    // The server knows this share, so processPendingShares no longer posts it.
                    share.setSubmitted(true);
                    shareStore.put(share);
                }
            }
        }
    }

    /** Posts the share; once the server has it, it is stored as submitted, else kept for later. */
    private void submit(Share share) {
        try {
            apiClient.postShare(share);
            share.setSubmitted(true);
            // Stored again so the submitted flag persists; on IOException the flag stays false.
            shareStore.put(share);
        } catch (IOException e) {
            Log2.warn("Share %s not posted yet: %s", share.getShareId(), e);
        }
    }

    /**
     * Puts the recording's GIF on the send intent, or, when there are no frames or the GIF fails,
     * the fallback image, and marks the share as a fallback. Other apps read the file through
     * ShareFileProvider.
     */
    private void attachMedia(Intent send, Share share, ShareConfig config) {
        // Looks the recording up by the config's recording id, which may load it from disk.
        File media = makeGif(recorder.getRecording(config.getRecordingId()));
        String type = "image/gif";
        if (media == null) {
            // Marked as a fallback even when no fallback image can be made either; then the intent
            // keeps text/plain and no stream.
            share.markGifFallback();
            media = writeFallbackImage(config, share.getShareId());
            type = "image/png";
        }
        if (media != null) {
            // The read grant lets the receiving app open the content URI from the non-exported
            // ShareFileProvider.
            send.setType(type)
                    .putExtra(Intent.EXTRA_STREAM, ShareFileProvider.getUri(context, media))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * The recording's GIF in the share cache, named after its frames (paths and times), so a GIF
     * made before of the same frames is reused. It is written under another name and renamed when
     * complete, so that name only ever shows a whole GIF. Null without frames or when encoding fails.
     */
    private File makeGif(RecordingHandle recording) {
        List<File> frames = recording == null ? null : recording.getFiles();
        if (frames == null || frames.isEmpty()) {
            return null;
        }
        StringBuilder key = new StringBuilder();
        for (File frame : frames) {
            // Path and last-modified time per frame: a frame rewritten on disk changes the key and
            // so the GIF's name.
            key.append(frame.getPath()).append(':').append(frame.lastModified()).append('\n');
        }
        // nameUUIDFromBytes gives the same UUID for the same bytes, so equal frame lists map to
        // one file name.
        File gif = new File(Utils.getShareCacheDir(context),
                UUID.nameUUIDFromBytes(key.toString().getBytes()) + ".gif");
        // A cache hit skips encoding entirely.
        if (gif.exists()) {
            return gif;
        }
        long start = System.nanoTime();
        File part = new File(gif.getPath() + ".part");
        // Both steps must succeed; a failed encode or rename falls through to the cleanup below.
        if (GifEncoder.encode(context, frames, recording.getConfig(), part) && part.renameTo(gif)) {
            Log2.logTiming("GIF of " + frames.size() + " frames", start);
            return gif;
        }
        Log2.warn("GIF encoding failed");
        // Drops the partial file so a later attempt starts from nothing.
        part.delete();
        return null;
    }

    /** The config's fallback image (a resource, else a URL) as a PNG in the share cache, or null. */
    private File writeFallbackImage(ShareConfig config, String shareId) {
        try {
            Bitmap image = Utils.loadImage(context, config.getFallbackImage(), config.getFallbackImageUrl());
            if (image == null) {
                return null;
            }
            // Named per share, so each share writes its own copy even for the same image.
            File file = new File(Utils.getShareCacheDir(context), "fallback-" + shareId + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (IOException e) {
            Log2.error(e);
            return null;
        }
    }

    /**
     * Starts ShareActivity on the main thread with the intent to show: the send intent itself when
     * aimed at one app, else a chooser that reports the picked app to IntentSelectedReceiver
     * (API 22+). Without an activity it starts from the application, in a new task.
     */
    private void startShareActivity(final Activity activity, String targetPackage, Intent send, String shareId) {
        Intent shown;
        if (targetPackage != null) {
            // setPackage limits the send intent to that app; no chooser is built.
            shown = send.setPackage(targetPackage);
            // No chooser reports a pick: the app is picked already. Its activity is not known here.
            setPickedApp(new ComponentName(targetPackage, ""));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Explicit to this app's package, so only its own receivers get the broadcast.
            Intent picked = new Intent(IntentSelectedReceiver.ACTION_SHARE_SELECTED)
                    .setPackage(context.getPackageName());
            // Mutable: the chooser fills in the picked component.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, picked,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // With request code 0 and FLAG_UPDATE_CURRENT every share reuses one PendingIntent;
            // the chooser reports the picked component through its IntentSender.
            shown = Intent.createChooser(send, null, pending.getIntentSender());
        } else {
            // Before API 22 no pick is reported, so a cancelled share counts as dismissed rather
            // than possibly completed.
            shown = Intent.createChooser(send, null);
        }
        final Intent intent = new Intent(context, ShareActivity.class)
                .putExtra("EXTRA_SHARE_INTENT", shown)
                .putExtra("EXTRA_SHARE_ID", shareId);
        if (activity == null) {
            // Starting an activity from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // share calls this from the executor, so the start is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    (activity != null ? activity : context).startActivity(intent);
                } catch (RuntimeException e) {
                    Log2.logException(e);
                }
            }
        });
    }
}
