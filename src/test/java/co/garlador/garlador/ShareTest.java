/*
 * Runs the share flow of Garlador against a local ApiServer, with Robolectric standing in for the
 * activities and content provider. Each test starts a fresh server, starts the SDK against it, and
 * waits until startup has stored the referral link and learned the "g" URL path. A share starts
 * ShareActivity and hands it the intent to show in EXTRA_SHARE_INTENT. The tests read that intent,
 * open the streamed file through the share provider, and feed results back through
 * finishShareActivity. Share state is checked three ways: through getShares, through the server's
 * records, and through the JSON store file that the library rewrites after each change.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gifshare.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The links asserted below use the host at the start of this token, and restart always passes
     * the same token.
     */
    private static final String TOKEN = "oddman.gifshare.example:k3y:play";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The library keeps shares in this file. Tests poll its text to see when a change has been
     * written.
     */
    private final File storeFile = new File(app.getFilesDir(), "garlador-shares.json");
    private ApiServer server;
    private Activity activity;
    private Intent next;

    @Before
    public void startSdk() throws Exception {
        Garlador.setSharingStrategy(SharingStrategy.MEDIA);
        Garlador.setSharingText("Check this out!");
        // The provider is registered under the authority the library uses, so the EXTRA_STREAM
        // URIs of shares can be opened in head.
        Robolectric.setupContentProvider(ShareFileProvider.class, app.getPackageName() + ".garlador.shares");
        // Port 0 lets the system pick a free port, and restart reads it back with getPort.
        server = ApiServer.start(0);
        restart(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both values come from startup talking to the server. The link texts asserted later
        // depend on them, so no test may share before they arrive.
        waitFor(() -> Utils.getPreferences(app).getString("garlador-referral-link", null) != null
                && Garlador.getInstance().getSharingUrlPath().equals("g"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void shareSendsTheRecordingsGifWithItsLinkThroughTheChooser() throws Exception {
        recordFrames();
        Garlador.share(activity, new ShareConfig().url(Uri.parse("/level/3")));

        // false here means ShareActivity was started from the activity passed to share, not as a
        // new task.
        Intent chooser = shown(false);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Share share = Garlador.getShares(null).get(0);
        assertEquals("image/gif", send.getType());
        assertEquals("GIF8", head(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The text is the sharing text, a space, then the link: the host, the "g" path, the share
        // URL, and _m set to the stored referral link followed by the share id.
        assertEquals("Check this out! https://oddman.gifshare.example/g/level/3?_m="
                + Utils.getPreferences(app).getString("garlador-referral-link", null) + share.getShareId(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(6, share.getShareId().length());
        assertFalse(share.isGifFallback());
        // The share is first stored locally and then submitted to the server in the background.
        // The store file shows the submitted flag once it has been saved.
        waitFor(share::getSubmitted);
        waitFor(() -> read(storeFile).contains("\"isSubmitted\":true"));
        // With the GIF strategy, sharing leaves the recording paused; the direct shares below show
        // the opposite.
        assertPaused(true);
    }

    @Test
    public void escapedCharactersInTheShareUrlStayInItsLink() {
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        Garlador.share(activity, new ShareConfig().url(Uri.parse("/level/a%2Fb?name=a%26b%20c")));

        String text = shown(false).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The encoded %2F, %26 and %20 must stay encoded in the link, or the path and query would
        // split differently. The appended _m parameter is joined with &, since a query is already
        // present.
        assertTrue(text, text.contains("https://oddman.gifshare.example/g/level/a%2Fb?name=a%26b%20c&_m="));
        assertEquals("/level/a%2Fb?name=a%26b%20c", Garlador.getShares(null).get(0).getUrl().toString());
    }

    @Test
    public void withoutFramesTheFallbackImageGoesAndTheShareIsMarked() throws Exception {
        // No frames were recorded, so the fallback drawable is sent instead of a GIF.
        Garlador.share(activity, new ShareConfig().fallbackImage(android.R.drawable.ic_menu_share));

        Intent send = shown(false).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // head reads the first four bytes of the stream, and a PNG opens with 0x89 followed by
        // "PNG".
        assertEquals("\u0089PNG", head(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(Garlador.getShares(null).get(0).isGifFallback());
        waitFor(() -> read(storeFile).contains("\"gifState\":\"fallback\""));
    }

    @Test
    public void sharingTextAndLinkStrategyChangeTheNextShare() throws Exception {
        Garlador.setSharingText("Beat me!");
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        recordFrames();
        Garlador.share(activity);

        Intent send = shown(false).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Beat me!", Garlador.getSharingText());
        assertEquals("text/plain", send.getType());
        // With no query on the default URL, _m opens the query with ?.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Beat me! https://oddman.gifshare.example/g?_m="));
        // The link strategy sends text only, even though frames exist.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(Garlador.getShares(null).get(0).isGifFallback());
    }

    @Test
    public void shareActivitysResultReachesTheListener() {
        List<String> calls = new ArrayList<>();
        Garlador.setShareListener(new Garlador.ShareListener() {
            public void didDismissShare() { calls.add("dismissed"); }
            public void didPossiblyCompleteShare() { calls.add("possibly"); }
            public void didCompleteShare() { calls.add("completed"); }
        });
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        Garlador.share(activity);
        // The one ShareActivity intent is finished three times, and each finish builds a new
        // ShareActivity from it.
        Intent intent = shareActivityIntent(false);

        // RESULT_OK alone reports "completed".
        finishShareActivity(intent, Activity.RESULT_OK);
        // The chosen-component broadcast marks an app as picked, so the cancel that follows
        // reports "possibly". The second cancel, with no pick, reports "dismissed".
        app.sendBroadcast(new Intent(IntentSelectedReceiver.ACTION_SHARE_SELECTED)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.chat", "com.chat.Send")));
        finishShareActivity(intent, Activity.RESULT_CANCELED);
        finishShareActivity(intent, Activity.RESULT_CANCELED);
        // A direct share has no chooser: its app counts as picked.
        Garlador.shareToMessenger(activity);
        // A cancel from a direct share still reports "possibly".
        finishShareActivity(shareActivityIntent(false), Activity.RESULT_CANCELED);

        waitFor(() -> calls.size() == 4);
        assertEquals(List.of("completed", "possibly", "dismissed", "possibly"), calls);
    }

    @Test
    public void directSharesGoStraightToOneAppWithoutPausing() {
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        recordFrames();
        Garlador.shareToMessenger(activity);
        assertEquals("com.facebook.orca", shown(false).getPackage());
        Garlador.shareToTwitter(activity, new ShareConfig());
        assertEquals("com.twitter.android", shown(false).getPackage());
        Garlador.shareToMessages();
        // A call without an activity starts ShareActivity from the application with
        // FLAG_ACTIVITY_NEW_TASK, so shown(true) is expected.
        assertEquals("com.google.android.apps.messaging", shown(true).getPackage());
        Garlador.shareToMail(new ShareConfig());
        Intent mail = shown(true);
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // None of the four direct shares paused the recording.
        assertPaused(false);

        Garlador.share();
        // share() with no activity or config still goes through the chooser, started from the
        // application.
        assertEquals(Intent.ACTION_CHOOSER, shown(true).getAction());
    }

    @Test
    public void getSharesGivesStoredSharesAtOnceAndTheCallbackTheRefreshedOnes() throws Exception {
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        Garlador.share(activity, new ShareConfig().url(Uri.parse("/clicked")));
        Garlador.share(activity);
        // Both shares must be on the server before the deep link, or the click would have no share
        // to open.
        waitFor(() -> Garlador.getShares(null).size() == 2
                && Garlador.getShares(null).stream().allMatch(Share::getSubmitted));
        Share clicked = Garlador.getShares(null, s -> s.getUrl().getPath().equals("/clicked")).get(0);
        // Following the clicked share's own link makes the server record one click for it.
        Garlador.handleDeepLink(clicked.buildShareUri(clicked.getReferralCode(), "oddman.gifshare.example", "g"));
        waitFor(() -> server.getClicks().size() == 1);

        List<List<Share>> answers = new ArrayList<>();
        // The stored list is returned at once, while the callback later gets the list refreshed
        // from the server, where only the clicked share is OPENED.
        List<Share> now = Garlador.getShares(answers::add);
        assertEquals(2, now.size());
        waitFor(() -> answers.size() == 1);
        assertEquals(List.of(clicked.getShareId()), answers.get(0).stream()
                .filter(s -> s.getState() == ShareState.OPENED).map(Share::getShareId).toList());

        Garlador.deleteShares(s -> s.getState() == ShareState.OPENED);
        // Only the share made without a URL is left, and its path is "/".
        assertEquals(List.of("/"), Garlador.getShares(null).stream().map(s -> s.getUrl().getPath()).toList());
    }

    @Test
    public void atStartupPendingSharesArePostedAndOldOnesDropped() throws Exception {
        // With the server down, the new share can't be submitted and stays pending.
        server.stop();
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        Garlador.share(activity);
        // This waits for the share's activity and takes it off the started list.
        shareActivityIntent(false);
        assertFalse(Garlador.getShares(null).get(0).getSubmitted());
        String old = "{\"shareId\":\"old123\",\"url\":\"/\",\"state\":\"sent\",\"isSubmitted\":true,"
                + "\"createdAt\":\"2020-01-01T00:00:00.000Z\",\"data\":{}},";
        // The old entry is put after the first "[" in the store. Its trailing comma keeps the
        // array valid in front of the entry already there.
        Files.writeString(storeFile.toPath(), read(storeFile).replaceFirst("\\[", "[" + old));

        server = ApiServer.start(0);
        restart(server);
        // After the restart, the pending share is posted and the old one is dropped, which leaves
        // one submitted share.
        waitFor(() -> Garlador.getShares(null).size() == 1 && Garlador.getShares(null).get(0).getSubmitted());
    }

    @Test
    public void onRecordingPausedPreparesTheGifThatTheNextShareSends() throws Exception {
        recordFrames();
        Garlador.pauseRecording();
        File cache = Utils.getShareCacheDir(app);
        // Pausing alone writes one GIF into the share cache, and the test waits for it before
        // sharing.
        waitFor(() -> cache.list((dir, name) -> name.endsWith(".gif")).length == 1);
        File gif = cache.listFiles((dir, name) -> name.endsWith(".gif"))[0];
        long made = gif.lastModified();

        Garlador.share(activity);
        Intent send = shown(false).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(gif.getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The share sends that same file, and its unchanged modification time shows it was not
        // written again.
        assertEquals(made, gif.lastModified());
    }

    private void restart(ApiServer to) throws Exception {
        Field instance = Garlador.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance lets start run again, this time against the given server's
        // port.
        instance.set(null, null);
        Garlador.start(app, TOKEN, null, "http://127.0.0.1:" + to.getPort(), null);
    }

    /** Records a view for half a second of the main looper's clock; it goes on until paused. */
    private void recordFrames() {
        View view = new View(app);
        view.setBackgroundColor(Color.RED);
        view.layout(0, 0, 40, 30);
        Garlador.startRecording(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 500 ms of looper time at the recording's rate must give at least 3 frames for the GIF
        // shares to have content.
        assertTrue(Garlador.getNumberOfFrames(null) >= 3);
    }

    /** Whether the frame count stays put while the recording would have taken more frames. */
    private void assertPaused(boolean paused) {
        // 500 ms of looper time is enough for a running recording to add frames, so an unchanged
        // count means paused.
        int frames = Garlador.getNumberOfFrames(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, Garlador.getNumberOfFrames(null) == frames);
    }

    /** The next ShareActivity started, from the application (in a new task) or from the activity. */
    private Intent shareActivityIntent(boolean fromApplication) {
        // next is a field because the lambda can't assign a local. Each call takes the next
        // started activity off the shadow's list.
        waitFor(() -> (next = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fromApplication, (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return next;
    }

    private Intent shown(boolean fromApplication) {
        // The intent that ShareActivity shows travels inside the extra "EXTRA_SHARE_INTENT".
        return shareActivityIntent(fromApplication).getParcelableExtra("EXTRA_SHARE_INTENT");
    }

    private void finishShareActivity(Intent intent, int result) {
        // ShareActivity starts the carried intent when it is set up. That intent is taken back
        // here, and the result is returned as if it came from it.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Intent chooser = shadowOf(shareActivity).getNextStartedActivity();
        shadowOf(shareActivity).receiveResult(chooser, result, null);
        // The idle runs the listener calls that the result posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Left open: closing the provider's ParcelFileDescriptor here needs java.io opened to Robolectric. */
    private String head(Uri uri) throws Exception {
        InputStream in = app.getContentResolver().openInputStream(uri);
        return new String(in.readNBytes(4), "ISO-8859-1");
    }

    /** Unchecked, so that waitFor can read the store until the library has written what it must hold. */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // 10 s of real time is allowed, and each pass runs main-looper tasks posted by background
        // work before sleeping 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, because BooleanSupplier
                // callers can't throw checked exceptions.
                throw new AssertionError(e);
            }
        }
    }
}
