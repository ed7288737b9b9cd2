package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide entry point of the SDK. Public calls are static and go through the single instance
 * built by start(); most of them catch RuntimeException and log it instead of throwing into the
 * host app.
 */
public class Garlador
        implements ApiClient.ReferralLinkListener,
        ApiClient.SharingUrlPathListener,
        ApiClient.EventsListener {

    /**
     * Volatile so the double-checked creation in start() hands other threads a fully constructed
     * instance.
     */
    private static volatile Garlador instance;

    private final ApiClient apiClient;
    private final ReferralCodeFactory referralCodeFactory;
    private final RecordingManager recorder;
    private final DeepLinkHandler deepLinkHandler;
    private final Faker faker;
    private final ShareManager shareManager;
    private final LinkNotifier linkNotifier;
    private final StartupTracker startupTracker;
    private ReferralCode referralCode;
    private final SharedPreferences prefs;
    private final OnEventsReceivedListener eventsListener;
    private OnUserIdReceivedListener userIdListener;
    private final Object lock = new Object();
    private Context appContext;

    /**
     * Holds a Garlador link that arrived before start(). A later link replaces an earlier one, so
     * only the last is handled.
     */
    private static Uri pendingDeepLink;
    /**
     * Set by resetIdentity() and read only in the constructor. It is not persisted, so it does not
     * survive the process.
     */
    private static boolean identityResetPending;

    private final String defaultSharingUrlPath;

    public interface OnEventsReceivedListener extends AsyncListener {
        void onEventsReceived(List<Event> events);
    }

    public interface OnUserIdReceivedListener extends AsyncListener {
        void onUserIdReceived(String userId);
    }

    public interface ShareCallback extends AsyncListener {
        void shares(List<Share> shares);
    }

    public interface ShareFilter {
        boolean accept(Share share);
    }

    public interface ShareListener extends AsyncListener {
        void didDismissShare();
        void didPossiblyCompleteShare();
        void didCompleteShare();
    }

    public enum CaptureMethod {
        VIEW,
        OPENGL
    }

    /**
     * Builds every component once. Order matters: the preferences and referral code factory come
     * first because the Gson and share manager use them, and the identity store must be reset
     * before the ApiClient receives it.
     */
    private Garlador(Context context,
                     String publicToken,
                     OnEventsReceivedListener eventsListener,
                     String remoteShareServiceUrl,
                     String remoteServiceAdditionalPathSegments) {
        Log2.setPackageName(context.getPackageName());
        Log2.initialize();
        PublicToken token = PublicToken.parse(publicToken);
        this.defaultSharingUrlPath = token.getDefaultSharingUrlPath();

        appContext = context.getApplicationContext();
        Log2.setContext(appContext);
        prefs = Utils.getPreferences(context);
        referralCodeFactory = new ReferralCodeFactory(prefs);

        Gson gson = Utils.createGson(appContext, referralCodeFactory);

        ThumbnailCache thumbnailCache = new ThumbnailCache(appContext,
                gson);
        recorder = new RecordingManager(appContext, thumbnailCache);
        IdentityStore identityStore = new IdentityStore(context);

        // Consumed here, before the ApiClient below is built with this store, so its first
        // requests already use the reset identity. Cleared so a later construction does not reset
        // again.
        if (identityResetPending) {
            identityStore.reset();
            identityResetPending = false;
        }

        // Restores the last stored offset to server time, or 0 when none was stored yet.
        ServerClock.setLocalTimeOffset(prefs.getLong("garlador-local-time-offset", 0));

        String packageName = appContext.getPackageName();
        // Sent to the API when the package cannot be looked up.
        String packageVersion = "NA";
        try {
            packageVersion = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) { }

        apiClient = new ApiClient(
                token.getIdentifier(),
                token.getKey(),
                identityStore,
                "https://api.gifshare.example",
                packageName,
                packageVersion,
                remoteShareServiceUrl,
                remoteServiceAdditionalPathSegments,
                gson);
        apiClient.addListener((ApiClient.SharingUrlPathListener)this);
        apiClient.addListener((ApiClient.EventsListener)this);
        apiClient.addListener((ApiClient.ReferralLinkListener)this);
        Log2.setApiClient(apiClient);
        deepLinkHandler = new DeepLinkHandler(
                context,
                apiClient,
                gson);
        faker = new DefaultFaker();

        shareManager = new ShareManager(appContext,
                referralCodeFactory,
                thumbnailCache,
                recorder,
                apiClient,
                gson,
                ShareStore.create(context, gson),
                faker);

        // The dispatch executor is created only when there is a listener to call.
        if (eventsListener != null) {
            OnEventsReceivedListener.executor.set(Utils.createExecutor("OnEventsReceivedListener"));
        }
        this.eventsListener = eventsListener;
        // On startup, pending shares are processed before old shares are cleaned up, and pending
        // deep links are handled last.
        startupTracker = new StartupTracker(appContext, new StartupTracker.Callback() {
            @Override
            public void onStartup() {
                shareManager.processPendingShares();
                shareManager.cleanUpShares();
                deepLinkHandler.processPendingLinks();
            }
        });
        apiClient.addListener(startupTracker);
        linkNotifier = new LinkNotifier(appContext,
                deepLinkHandler,
                recorder,
                faker);
        // The cast requires getApplicationContext() to return the Application; otherwise it throws
        // ClassCastException.
        GarladorLifeCycleCallbacks callbacks =
                new GarladorLifeCycleCallbacks(linkNotifier);
        ((Application)appContext).registerActivityLifecycleCallbacks(callbacks);
        // An Activity passed to start() is already past create, start and resume, so these
        // callbacks are replayed by hand. Registration alone would only report later lifecycle
        // changes.
        if (context instanceof Activity) {
            Activity main = (Activity)context;
            callbacks.onActivityCreated(main, null);
            callbacks.onActivityStarted(main);
            callbacks.onActivityResumed(main);
        }

        // Without a version name the sharing callback keeps the version it already has.
        String version = getAppVersionName(context);
        if (version != null) {
            SharingCallback.setAppVersion(version);
        }

        // The share-selected receiver is only registered from API 22 (LOLLIPOP_MR1) on; older
        // versions never get this broadcast here. From API 33 on it is not exported: the chooser
        // sends the pick through the app's own PendingIntent.
        IntentSelectedReceiver receiver = new IntentSelectedReceiver(shareManager);
        IntentFilter filter = new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            appContext.registerReceiver(receiver, filter);
        }

        // Installed last, after the deep link handler and share manager it wraps exist.
        ShareListenerHandler.setInstance(new ShareListenerHandler(
                deepLinkHandler,
                shareManager,
                faker));
    }

    /**
     * Runs once, after the instance is published and outside the class lock, so threads waiting in
     * start() are not held up by it.
     */
    private void scheduleStartupTasks() {
        startupTracker.start();

        apiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                Utils.cleanUp(Utils.getShareCacheDir(appContext));
            }
        });

        // Recordings from earlier sessions are deleted unless keeping completed recordings was
        // requested. The recording cache directory is cleaned either way.
        shareManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (!RecordingManager.isKeepingCompletedRecordings()) {
                    Utils.deleteRecordings(appContext.getApplicationContext());
                }

                Utils.cleanUp(Utils.getRecordingCacheDir(appContext));
            }
        });
    }

    /**
     * Returns null when the package cannot be found, and callers must handle that.
     */
    private String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
            return null;
        }
    }

    /**
     * Starts Garlador.
     *
     * @param context the context where Garlador is initialized, usually the current Application
     * or Activity.
     * @param publicToken the public token of the app.
     *
     * @see Garlador#start(Context, String, OnEventsReceivedListener)
     */
    public static void start(Context context, String publicToken) {
        // Starts without an events listener.
        start(context, publicToken, null);
    }

    /**
     * Starts Garlador.
     *
     * @param context the context where Garlador is initialized, usually the current Application
     * or Activity.
     * @param publicToken the public token of the app.
     * @param eventsListener a listener that is called with lists of events.
     * See {@link Event} for information about these types of events.
     *
     * @see Garlador#start(Context, String)
     */
    public static void start(Context context, String publicToken, OnEventsReceivedListener eventsListener) {
        // Starts without a remote share service URL or extra path segments.
        start(context, publicToken, eventsListener, null, null);
    }

    /**
     * May be called repeatedly. Only the first call constructs the instance and schedules the
     * startup tasks, but every call handles a deep link saved by handleDeepLink() before start().
     */
    public static void start(final Context context,
                             String publicToken,
                             final OnEventsReceivedListener eventsListener,
                             String remoteShareServiceUrl,
                             final String remoteServiceAdditionalPathSegments) {
        long startTime = System.nanoTime();
        try {
            if (instance == null) {
                // Decided inside the lock but acted on outside it, so the startup tasks run
                // exactly once and without holding Garlador.class.
                boolean shouldScheduleStartupTasks = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        instance = new Garlador(
                                context,
                                publicToken,
                                eventsListener,
                                remoteShareServiceUrl,
                                remoteServiceAdditionalPathSegments);
                        shouldScheduleStartupTasks = true;
                    }
                }
                if (shouldScheduleStartupTasks) {
                    instance.scheduleStartupTasks();
                }
            }
            // Once the instance exists, handleDeepLink processes the link instead of saving it
            // again; the field is cleared afterwards.
            Uri deepLink = pendingDeepLink;
            if (deepLink != null) {
                handleDeepLink(deepLink);
                pendingDeepLink = null;
            }
            Log2.log("start", startTime);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        }
    }


    /**
     * Passes an incoming deep link to Garlador. A link that arrives before start() is kept
     * and handled when start() is called.
     *
     * @param deepLink the deep link that just arrived.
     *
     * @return whether or not the deep link was processed
     */
    public static boolean handleDeepLink(Uri deepLink) {
        long startTime = System.nanoTime();

        if (deepLink == null) {
            return false;
        }
        try {
            if (!Utils.isGarladorUri(deepLink)) {
                Log.d("Garlador", String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", deepLink.toString()));
                return false;
            }

            // Before start() the link is saved and false is returned, so false does not mean the
            // link was dropped.
            if (instance == null) {
                pendingDeepLink = deepLink;
                Log2.debug("Saving pre-start() url for later");
                return false;
            }

            Event.LinkInfo info = Event.createLinkInfo(deepLink, instance.referralCodeFactory);
            Event event = new Event(EventType.LINK_CLICKED, false, info);
            // The clicked link's referral code becomes the current one. The cast expects the
            // "referralCode" entry of the event data to be a ReferralCode or null.
            instance.referralCode = (ReferralCode)event.getData().get("referralCode");
            instance.linkNotifier.onLinkClicked(deepLink, true);
            // Delivered the same way as server events, so the listener also receives link clicks.
            instance.dispatchEvents(Collections.singletonList(event));
            Log2.log("handleDeepLink", startTime);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
            return false;
        }
        return true;
    }

    /**
     * Starts a recording of the given view.
     *
     * @param source The view to use as input source.
     *
     * @see #startRecording(View, RecordingConfig)
     * @see #stopRecording
     */

    public static void startRecording(View source) {
        startRecording(source, null);
    }

    /**
     * Starts a recording of the given view.
     *
     * @param source The view to use as input source.
     * @param config configuration for this recording. Pass <code>null</code> to use Garlador defaults.
     *
     * @see #startRecording(View)
     * @see #stopRecording
     * @see RecordingConfig
     */

    public static void startRecording(View source, RecordingConfig config) {
        long startTime = System.nanoTime();
        try {
            // Before start() the instance is null. The resulting NullPointerException is a
            // RuntimeException, so it is only logged; the other wrapped calls behave the same way.
            instance.recorder.startRecording(source, config);
            Log2.log("startRecording", startTime);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        }
    }

    /**
     * Stops the currently running Garlador recording.
     */
    public static void stopRecording() {
        long startTime = System.nanoTime();
        try {
            instance.recorder.stopRecording();
            // The share manager is told about the pause only from API 26 on, above N_MR1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                instance.shareManager.onRecordingPaused();
            }
            Log2.log("stopRecording", startTime);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        }
    }

    /**
     * Registers a score change of 1 for the current recording.
     */
    public static void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Register a change in score, which will be used for highlighting this play session.
     *
     * @param scoreDelta signed integer describing the change you want to register.
     * Positive for good things, negative for bad things.
     */
    public static void registerScoreChange(int scoreDelta) {
        long startTime = System.nanoTime();
        // Unlike the other recording calls, there is no catch here, so an exception reaches the
        // caller.
        instance.recorder.registerScoreChange(scoreDelta);
        Log2.log("registerScoreChange", startTime);
    }


    /**
     * Renders the *default* recording into a GifImageView.
     * For other recordings, use {@link #renderPreviewOfGif(String)} instead.
     * @return A <code>GifImageView</code> which can be added to your layout and shown to the player
     * or null on error.
     */
    public static GifImageView renderPreviewOfGif() {
       return renderPreviewOfGif("default");
    }

    /**
     * Renders the preview of the given recording into a GifImageView.
     * The recording is paused first.
     * @param recordingName the recording to render.
     * @return A <code>GifImageView</code> which can be added to your layout and shown to the player
     * or null on error.
     */
    public static GifImageView renderPreviewOfGif(String recordingName) {
        // Pauses the recording first, even when building the preview later fails.
        pauseRecording();
        long startTime = System.nanoTime();
        try {
            PreviewData previewData = getPreviewDataForRecording(recordingName);
            // Null only when Garlador is not started.
            if (previewData == null) {
               return null;
            }
            String[] framePaths = previewData.getFramePaths();
            int lastFrameDelayMs = previewData.getLastFrameDelayMs();
            int fps = previewData.getPlaybackFrameRate();

            GifImageView gifImage = new GifImageView(instance.appContext);
            for (int i = 0; i < framePaths.length; i++) {
                // Every frame but the last lasts 1000 / fps ms, truncated. For example, 10 fps
                // gives 100 ms and 30 fps gives 33 ms. The last frame uses the last frame delay
                // instead. An empty frame list yields a view with no frames.
                int delayMs = (i == framePaths.length - 1) ? lastFrameDelayMs : 1000 / fps;
                gifImage.addFrame(new File(framePaths[i]), delayMs);
            }

            Log2.log("renderPreviewOfGif", startTime);
            return gifImage;
        } catch (RuntimeException e) {
            Log2.logException(e);
            return null;
        }
    }

    /**
     * Return the number of frames for the given recording.
     * @param recordingName the recording to check
     *                      frame count for, or null for the default recording.
     * @return the number of frames.
     */
    public static int getNumberOfFrames(String recordingName) {
        // Null selects the recording named "default".
        recordingName = recordingName != null ? recordingName : "default";
        return instance.recorder.getNumberOfFrames(recordingName);
    }

    /**
     * The frame rate of the given recording.
     * @param recordingName the recording, or null for the default recording.
     * @return the frame rate used.
     */
    public static int getFrameRate(String recordingName) {
        recordingName = recordingName != null ? recordingName : "default";
        return instance.recorder.getFrameRate(recordingName);
    }

    /**
     * Data with recording info and frames used for render.
     * @return PreviewData with frames and relevant metadata, or null if Garlador is not started
     */
    public static PreviewData getPreviewDataForRecording(String recordingName) {
        Log2.beginEvent("preview");
        try {
            Garlador garlador = getInstance();
            if (garlador == null) {
                return null;
            }
            return garlador.recorder.getPreviewData(recordingName, garlador.faker.get());
        } catch (RuntimeException exception) {
            Log2.logException(exception);
            // On error an empty preview is returned instead of null, with no frames, 10 fps and a
            // 1000 ms last frame delay. Null still means Garlador is not started.
            return new PreviewData(new String[]{}, 10, 1000);
        } finally {
            // Closes the "preview" event opened above on every path.
            Log2.endEvent();
        }
    }

    /**
     * Gets the default maximum number of frames of a recording.
     * For details, see {@link RecordingConfig}.
     * @return the maximum number of frames.
     */
    public static int getMaxFrames() {
        return RecordingConfig.getDefaultMaxFrames();
    }

    /**
     * Sets the default maximum number of frames of a recording.
     * @param maxFrames the new number of frames.
     */
    public static void setMaxFrames(int maxFrames) {
        RecordingConfig.setDefaultMaxFrames(maxFrames);
    }

    /**
     * The default frame rate that Garlador is recording with.
     * @return the frame rate used.
     */
    public static int getFrameRate() {
        return RecordingConfig.getDefaultFrameRate();
    }

    /**
     * Specify the default frame rate of recordings.
     * @param frameRate the new frame rate.
     */
    public static void setFrameRate(int frameRate) {
        RecordingConfig.setDefaultFrameRate(frameRate);
    }

    /**
     * The default playback frame rate.
     * @return the playback frame rate
     */
    public static int getPlaybackFrameRate() {
        return RecordingConfig.getDefaultPlaybackFrameRate();
    }

    /**
     * Specify the default playback frame rate.
     * @param playbackFrameRate the new frame rate.
     */
    public static void setPlaybackFrameRate(int playbackFrameRate) {
        RecordingConfig.setDefaultPlaybackFrameRate(playbackFrameRate);
    }

    /**
     * Returns the delay the last frame will have in previews and
     * generated GIFs.
     * @return the delay in ms.
     */
    public static int getLastFrameDelay() {
        return RecordingConfig.getDefaultLastFrameDelay();
    }

    /**
     * Specify the delay the last frame will have in previews and
     * generated GIFs.
     * @param ms the new delay.
     */
    public static void setLastFrameDelay(int ms) {
        RecordingConfig.setDefaultLastFrameDelay(ms);
    }

    /**
     * The overlay image Garlador should apply on the last frame.
     *
     * @param resourceId a resource id to a drawable
     */
    public static void setLastFrameOverlay(int resourceId) {
        RecordingConfig.setDefaultLastFrameOverlay(resourceId);
    }

    /**
     * The overlay image Garlador should apply on the last frame.
     *
     * @param url an URL specifying where to find an image to use
     */
    public static void setLastFrameOverlay(String url) {
        RecordingConfig.setDefaultLastFrameOverlayUrl(url);
    }

    /**
     * A value describing what part of a recording is its peak.
     *
     * @return a value between 0 and 1. 0 for first frame, 1 for last frame.
     */
    public static double getPeakLocation() {
        return RecordingConfig.getDefaultPeakLocation();
    }

    /**
     * A value describing what part of a recording is its peak.
     *
     * @param peakLocation a value between 0 and 1. 0 for first frame, 1 for last frame.
     */
    public static void setPeakLocation(double peakLocation) {
        RecordingConfig.setDefaultPeakLocation(peakLocation);
    }

    /**
     * Sets whether to keep completed recordings on disk.
     * <strong> Recordings may contain sensitive data.</strong>
     *
     * @param shouldKeep Whether or not completed recordings should be kept on disk.
     */
    public static void setKeepCompletedRecordings(boolean shouldKeep) {
        RecordingManager.setKeepCompletedRecordings(shouldKeep);
    }


    /**
     * Captures a single frame from the provided view
     * and adds it to the recording.
     *
     * @param source The view to capture and add to the recording.
     */
    public static void captureFrame(View source) {
        captureFrame(source, null);
    }

    /**
     * Captures a single frame from the provided view
     * and adds it to the recording.
     *
     * @param source The view to capture and add to the recording.
     * @param config configuration for this recording. Pass <code>null</code> to use Garlador defaults.
     */
    public static void captureFrame(View source, RecordingConfig config) {
        long startTime = System.nanoTime();
        try {
            instance.recorder.captureFrame(source, config);
            Log2.log("captureFrame", startTime);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        }
    }

    /**
     * Temporarily pauses the ongoing recording
     */
    public static void pauseRecording() {
        long startTime = System.nanoTime();
        try {
            instance.recorder.pauseRecording();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                instance.shareManager.onRecordingPaused();
            }
            Log2.log("pauseRecording", startTime);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        }
    }

    /**
     * Deletes the given recording.
     * PreviewData should not be used after calling this method.
     */
    public static void deleteRecording(String recordingName) {
        long startTime = System.nanoTime();
        try {
            instance.recorder.deleteRecording(recordingName);
            Log2.log("deleteRecording", startTime);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        }
    }

    /**
     * The text to be displayed when sharing your creations
     *
     * @return the sharing text
     */
    public static String getSharingText() {
        return ShareManager.getSharingText();
    }

    /**
     * Sets the text to be displayed when sharing your creations
     *
     * @param sharingTemplate the share text.
     */
    public static void setSharingText(String sharingTemplate) {
        ShareManager.setSharingText(sharingTemplate);
    }

    /**
     * Sets the strategy for how to share.
     *
     * @param sharingStrategy The strategy to set
     */
    public static void setSharingStrategy(SharingStrategy sharingStrategy) {
        ShareManager.setSharingStrategy(sharingStrategy);
    }

    /**
     * Sets the strategy for how to create GIF color tables.
     *
     * @param colorTable The color table to use
     */
    public static void setGifColorTable(GifColorTable colorTable) {
        // Static field, so the table applies to every GIF encoded afterwards in this process.
        GifEncoder.colorTable = colorTable;
    }

    /* package */ static void applyCaptureSource(CaptureSource captureSource) {
        RecordingConfig.setDefaultCaptureSource(captureSource);
    }

    /* package */ static void shareInternal(Activity currentActivity,
                                            ShareConfig shareConfig,
                                            Bundle backEndConfig) {
        Log2.beginEvent("share");
        try {
            instance.recorder.pauseRecording();
            instance.shareManager.share(
                    currentActivity,
                    shareConfig,
                    instance.getSharingUrlPath(),
                    null,
                    backEndConfig);
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        } finally {
            Log2.endEvent();
        }
    }

    /**
     * Pauses the recording and opens a share menu for it.
     *
     * @deprecated Use {@link #share(Activity)} instead.
     */
    @Deprecated
    public static void share() {
        shareInternal(null, null, null);
    }

    /**
     * Pauses the recording and opens a share menu for it.
     *
     * @param currentActivity the current activity. May be null.
     */
    public static void share(Activity currentActivity) {
        shareInternal(currentActivity, null, null);
    }

    /**
     * Pauses the recording and opens a share menu for it.
     *
     * @param shareConfig to configure the share from this recording.
     * @deprecated Use {@link #share(Activity, ShareConfig)} instead.
     */
    @Deprecated
    public static void share(ShareConfig shareConfig) {
        shareInternal(null, shareConfig, null);
    }

    /**
     * Pauses the recording and opens a share menu for it.
     *
     * @param currentActivity the current activity. May be null.
     * @param shareConfig to configure the share from this recording.
     */
    public static void share(Activity currentActivity, ShareConfig shareConfig) {
        shareInternal(currentActivity, shareConfig, null);
    }

    /**
     * Initiates a direct share to Messenger.
     *
     * @deprecated Use {@link #shareToMessenger(Activity)} instead.
     */
    @Deprecated
    public static void shareToMessenger() {
        shareToMessenger(null, null);
    }

    /**
     * Initiates a direct share to Messenger.
     *
     * @param currentActivity the current activity. May be null.
     */
    public static void shareToMessenger(Activity currentActivity) {
        shareToMessenger(currentActivity, null);
    }

    /**
     * Initiates a direct share to Twitter.
     *
     * @deprecated Use {@link #shareToTwitter(Activity)} instead.
     */
    @Deprecated
    public static void shareToTwitter() {
        shareToTwitter(null, null);
    }

    /**
     * Initiates a direct share to Twitter.
     *
     * @param currentActivity the current activity. May be null.
     */
    public static void shareToTwitter(Activity currentActivity) {
        shareToTwitter(currentActivity, null);
    }

    /**
     * Initiates a direct share to the Messages app.
     *
     * @deprecated Use {@link #shareToMessages(Activity)} instead.
     */
    @Deprecated
    public static void shareToMessages() {
        shareToMessages(null, null);
    }

    /**
     * Initiates a direct share to the Messages app.
     *
     * @param currentActivity the current activity. May be null.
     */
    public static void shareToMessages(Activity currentActivity) {
        shareToMessages(currentActivity, null);
    }

    /**
     * Initiates a direct share to Mail.
     *
     * @deprecated Use {@link #shareToMail(Activity)} instead.
     */
    @Deprecated
    public static void shareToMail() {
        shareToMail(null, null);
    }

    /**
     * Initiates a direct share to Mail.
     *
     * @param currentActivity the current activity. May be null.
     */
    public static void shareToMail(Activity currentActivity) {
        shareToMail(currentActivity, null);
    }

    /**
     * Initiates a direct share to Messenger.
     *
     * @param shareConfig to configure the share from this recording.
     * @deprecated Use {@link #shareToMessenger(Activity, ShareConfig)} instead.
     */
    @Deprecated
    public static void shareToMessenger(ShareConfig shareConfig) {
        shareToMessenger(null, shareConfig);
    }

    /**
     * Initiates a direct share to Messenger.
     *
     * @param currentActivity the current activity. May be null.
     * @param shareConfig to configure the share from this recording.
     */
    public static void shareToMessenger(Activity currentActivity, ShareConfig shareConfig) {
        // The direct shares do not pause the recording, unlike share().
        Log2.beginEvent("share");
        try {
            instance.shareManager.shareToMessenger(
                    currentActivity, shareConfig, instance.getSharingUrlPath());
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        } finally {
            Log2.endEvent();
        }
    }

    /**
     * Initiates a direct share to Twitter.
     *
     * @param shareConfig to configure the share from this recording.
     * @deprecated Use {@link #shareToTwitter(Activity, ShareConfig)} instead.
     */
    @Deprecated
    public static void shareToTwitter(ShareConfig shareConfig) {
        shareToTwitter(null, shareConfig);
    }

    /**
     * Initiates a direct share to Twitter.
     *
     * @param currentActivity the current activity. May be null.
     * @param shareConfig to configure the share from this recording.
     */
    public static void shareToTwitter(Activity currentActivity, ShareConfig shareConfig) {
        Log2.beginEvent("share");
        try {
            instance.shareManager.shareToTwitter(
                    currentActivity, shareConfig, instance.getSharingUrlPath());
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        } finally {
            Log2.endEvent();
        }
    }

    /**
     * Initiates a direct share to the Messages app.
     *
     * @param shareConfig to configure the share from this recording.
     * @deprecated Use {@link #shareToMessages(Activity, ShareConfig)} instead.
     */
    @Deprecated
    public static void shareToMessages(ShareConfig shareConfig) {
        shareToMessages(null, shareConfig);
    }

    /**
     * Initiates a direct share to the Messages app.
     *
     * @param currentActivity the current activity. May be null.
     * @param shareConfig to configure the share from this recording.
     */
    public static void shareToMessages(Activity currentActivity, ShareConfig shareConfig) {
        Log2.beginEvent("share");

        try {
            instance.shareManager.shareToMessages(
                    currentActivity, shareConfig, instance.getSharingUrlPath());
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        } finally {
            Log2.endEvent();
        }
    }

    /**
     * Initiates a direct share to Mail.
     *
     * @param shareConfig to configure the share from this recording.
     * @deprecated Use {@link #shareToMail(Activity, ShareConfig)} instead.
     */
    @Deprecated
    public static void shareToMail(ShareConfig shareConfig) {
        shareToMail(null, shareConfig);
    }

    /**
     * Initiates a direct share to Mail.
     *
     * @param currentActivity the current activity. May be null.
     * @param shareConfig to configure the share from this recording.
     */
    public static void shareToMail(Activity currentActivity, ShareConfig shareConfig) {
        Log2.beginEvent("share");
        try {
            instance.shareManager.shareToMail(
                    currentActivity, shareConfig, instance.getSharingUrlPath());
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        } finally {
            Log2.endEvent();
        }
    }

    /**
     * Returns all {@link Share}s for the current device.
     *
     * @param callback to listen for {@link Share} lists. May be null.
     * @return A list of {@link Share}.
     */
    public static List<Share> getShares(ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Returns the {@link Share}s for the current device that pass the filter.
     *
     * @param callback to listen for {@link Share} lists. May be null.
     * @return A list of {@link Share}, or an empty list on error.
     */
    public static List<Share> getShares(ShareCallback callback, ShareFilter filter) {
        long startTime = System.nanoTime();
        try {
            // A callback executor is created only when there is a callback to call.
            if (callback != null) {
                ShareCallback.executor.set(Utils.createExecutor("ShareCallback"));
            }
            List<Share> result = instance.shareManager.getShares(callback, filter);
            Log2.log("getShares", startTime);
            return result;
        } catch (RuntimeException exception) {
            Log2.logException(exception);
        }
        // Errors, including a call before start(), give a new empty list rather than null.
        return new ArrayList<>();
    }

    /**
     * Deletes the {@link Share}s that pass the filter.
     */
    public static void deleteShares(ShareFilter filter) {
        long startTime = System.nanoTime();
        try {
            instance.shareManager.deleteShares(filter);
            Log2.log("deleteShares", startTime);
        } catch (RuntimeException e) {
            Log2.logException(e);
        }
    }



    /**
     * Listen to whether the user shared or not.
     *
     * @param listener A listener to get calls back if the user shared or not.
     */
    public static void setShareListener(ShareListener listener) {
        // When no handler is installed, the listener is not stored, and no later call picks it up.
        ShareListenerHandler handler = ShareListenerHandler.getInstance();
        if (handler != null) {
            handler.setShareListener(listener);
        }
    }

    /* package */ String getSharingUrlPath() {
        // A path received from the server overrides the default from the public token. It is kept
        // in preferences, so it survives restarts.
        return prefs.getString("garlador-sharing-URL-path", defaultSharingUrlPath);
    }

    /* package */ void saveSharingUrlPath(String path) {
        // apply() writes to disk asynchronously, but the in-memory preferences return the new
        // value at once.
        prefs.edit().putString("garlador-sharing-URL-path", path).apply();
    }

    /**
     * Resets the identity of this instance. Takes effect the next time Garlador is created.
     */
    public static void resetIdentity() {
        // Only read in the constructor, which start() runs once per process.
        identityResetPending = true;
    }

    /* package */ static void setSharingCallback(SharingCallback sharingCallback) {
        instance.deepLinkHandler.setSharingCallback(sharingCallback);
    }

    @Override
    public void onSharingUrlPathChanged(String path) {
        saveSharingUrlPath(path);
    }

    /**
     * Logs one debug event per received event, then hands the whole list to the listener in a
     * single call through Utils.dispatch. It is used for both server events and clicked links.
     */
    @Override
    public void dispatchEvents(final List<Event> events) {
        boolean hasListener = eventsListener != null;

        for (Event event : events) {
            Log2.log("notification", 1);
            Log2.log("type", event.type.toString());
            Log2.log("createdAt", Utils.formatDate(event.getCreatedAt()));
            Log2.log("isFirstSession", event.isFirstSession());
            Log2.log("url", event.getUrl());
            ReferralCode code = event.getReferralCode();
            if (code != null) {
                Log2.log("referralCode", code.toString());
            }
            Log2.log("senderUserId", event.getSenderUserId());
            Log2.log("receiverUserId", event.getReceiverUserId());
            Log2.log("hasListener", hasListener);
            Log2.endEvent();
        }

        if (eventsListener != null) {
            Utils.dispatch(eventsListener, new Runnable() {
                @Override
                public void run() {
                    eventsListener.onEventsReceived(events);
                }
            });
        }
    }

    @Override
    public void onReferralLinkReceived(final String link) {
        // The link is kept both in the referral code factory and in preferences.
        referralCodeFactory.setReferralLink(link);
        prefs.edit().putString("garlador-referral-link", link).apply();

        // The same lock guards the check here and the call and clear in the dispatched task. The
        // listener is cleared after its first call, so it is a one-shot listener.
        synchronized (lock) {
            if (userIdListener != null) {
                Utils.dispatch(userIdListener, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            userIdListener.onUserIdReceived(link);
                            userIdListener = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Set the method by which Garlador should capture pixels from your game.
     * Use {@link CaptureMethod#OPENGL} for OpenGL games and {@link CaptureMethod#VIEW}
     * to capture views.
     *
     * @param captureMethod the method to use.
     */
    public static void setCaptureMethod(CaptureMethod captureMethod) {
        // captureMethod must not be null, because a switch on a null enum throws
        // NullPointerException. Each call installs a new capture source.
        switch(captureMethod) {
            case OPENGL:
                Garlador.applyCaptureSource(new OpenGLScreenCapture());
                break;
            case VIEW:
                Garlador.applyCaptureSource(new ViewScreenCapture());
                break;
        }
    }

    /* package */ static Garlador getInstance() {
        return instance;
    }

    public static void setDebug(boolean debug) {
        Log2.setDebug(debug);
    }

    public static void submitDebugData(String customerId) {
        Log2.submitDebugData(customerId);
    }

    /**
     * Forwarded to native code unchanged.
     */
    public static void initCapture(int width, int height, String orientation) {
        JNI.initCapture(width, height, orientation);
    }

    public static void initRenderThread() {
        JNI.initRenderThread();
    }

    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }

}
