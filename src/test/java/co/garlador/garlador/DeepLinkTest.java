/*
 * Drives the SDK end to end through Garlador's static API against an ApiServer on a local port.
 * Each test starts with no SDK instance, no kept deep link and no pending identity reset, all
 * cleared by reflection. Tests then use Robolectric activities to bring the app to the foreground,
 * after which they expect a session. Results are checked through the events the listener collects,
 * the SDK's preferences and what the server recorded. await() polls because the SDK's work runs on
 * its own threads and on the main looper.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import gifshare.ApiServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Sessions, deep links and server events, through Garlador against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Host, key and sharing path, separated by colons; the links below use the same host and the
     * path play.
     */
    private static final String TOKEN = "oddman.gifshare.example:k3y:play";
    /**
     * Its _m value is the user id abcdefgh followed by the share id share1, as linkRules shows.
     */
    private static final String LINK = "https://oddman.gifshare.example/play/level/3?x=1&_m=abcdefghshare1";

    private ApiServer server;
    private Application app;
    private final List<Event> events = new CopyOnWriteArrayList<>();
    /**
     * Names of the threads the listener ran on, checked in
     * openedSharesGiveEventsToClickerAndSharer.
     */
    private final List<String> threads = new CopyOnWriteArrayList<>();
    private final Garlador.OnEventsReceivedListener listener = received -> {
        events.addAll(received);
        threads.add(Thread.currentThread().getName());
    };

    @Before
    public void setUp() throws Exception {
        newSdk();
        // Cleared so a resetIdentity call made in an earlier test does not carry over into this
        // one.
        Field reset = Garlador.class.getDeclaredField("identityResetPending");
        reset.setAccessible(true);
        reset.set(null, false);
        // Port 0 lets the system pick a free port, which getPort() reads back.
        server = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Forgets the Garlador instance, so the next start builds a new SDK in this process. */
    private static void newSdk() throws Exception {
        // Both fields are static, so without this every test would share the first test's SDK and
        // any link kept before start.
        for (String name : new String[] {"instance", "pendingDeepLink"}) {
            Field field = Garlador.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void start() {
        // Points the SDK at the local server.
        Garlador.start(app, TOKEN, listener, "http://127.0.0.1:" + server.getPort(), null);
    }

    private SharedPreferences prefs() {
        return Utils.getPreferences(app);
    }

    private String code() {
        // The SDK stores this user's referral code under this key once a session answers.
        return prefs().getString("garlador-referral-link", null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, running the main looper's queued tasks
        // each round so main-thread posts make progress.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void firstActivityStartOpensASession() throws Exception {
        start();
        Robolectric.buildActivity(Activity.class).setup();
        // Waits for both values the session leaves in the preferences.
        await(() -> code() != null && prefs().contains("garlador-local-time-offset"));
        // A referral code's user part is eight characters, the same split ReferralCodeFactory
        // makes in linkRules.
        assertEquals(8, code().length());
        assertEquals(server.sharingUrlPath, Garlador.getInstance().getSharingUrlPath());
    }

    @Test
    public void aStartAfterTheActivityStartedStillOpensTheNextSession() throws Exception {
        ActivityController<Activity> running = Robolectric.buildActivity(Activity.class).setup();
        start();
        running.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> code() != null);
    }

    @Test
    public void handleDeepLinkGivesALinkClickedEventAndReportsTheClick() throws Exception {
        assertFalse(Garlador.handleDeepLink(null));
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://oddman.gifshare.example/play/level/3?x=1")));
        // Returns false while no SDK exists, yet the link is kept and becomes the first of the two
        // events once start() runs.
        assertFalse(Garlador.handleDeepLink(Uri.parse(LINK)));  // before start: kept
        start();
        assertTrue(Garlador.handleDeepLink(Uri.parse(LINK)));
        // One event comes from the kept link and one from the link handled after start.
        await(() -> events.size() == 2);
        for (Event event : events) {
            assertEquals(EventType.LINK_CLICKED, event.type);
            assertEquals("/level/3?x=1", event.getUrl());
            assertEquals("abcdefghshare1", event.getReferralCode().toString());
        }
        // Clicks are sent once the session has answered with this user's code.
        Robolectric.buildActivity(Activity.class).setup();
        // Both clicks, the kept one included, reach the server with the path after play and the
        // full referral code.
        await(() -> server.getClicks().size() == 2);
        assertEquals(Map.of("url", "/level/3?x=1", "referralCode", "abcdefghshare1"), server.getClicks().get(0));
    }

    @Test
    public void linksComeFromActivityIntentsOnceAndFromInstallReferrers() throws Exception {
        start();
        ActivityController<Activity> activity =
                Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
        // Stopping and restarting the same activity must not report its intent's link a second
        // time.
        activity.pause().stop().start().resume();
        // The install-referrer broadcast; its referrer carries a Garlador link, which gives the
        // second event.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "https://oddman.gifshare.example/play/bonus?_m=abcdefghshare2"));
        await(() -> events.size() == 2 && events.get(1).getUrl().equals("/bonus"));
        assertEquals("/level/3?x=1", events.get(0).getUrl());
    }

    @Test
    public void openedSharesGiveEventsToClickerAndSharer() throws Exception {
        // The sharer, through its own client, has a share on the server.
        ReferralCodeFactory codes = new ReferralCodeFactory(prefs());
        // A separate client acting as another user; it shares these preferences and so the same
        // user-id key.
        ApiClient sharer = new ApiClient("oddman.gifshare.example", "k3y", new IdentityStore(app), null,
                "test", "1", "http://127.0.0.1:" + server.getPort(), null, Utils.createGson(app, codes));
        // Feeds the server's code to the factory, so createForNewShare below builds on the
        // sharer's user id.
        sharer.addListener((ApiClient.ReferralLinkListener) codes::setReferralLink);
        sharer.openSession();
        Share share = new Share(Uri.parse("/level/3?x=1"), null);
        share.setReferralCode(codes.createForNewShare());
        sharer.postShare(share);
        // Saved so the sharer's identity can be put back later, after resetIdentity gives the SDK
        // a new user.
        String sharerId = prefs().getString("garlador-user-id", null);

        // A new user clicks the share's link.
        Garlador.resetIdentity();
        start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(Garlador.handleDeepLink(share.buildShareUri(share.getReferralCode(), "oddman.gifshare.example", "play")));
        // Two events: the link click, then the opened share.
        await(() -> events.size() == 2);
        Event received = events.get(1);
        assertEquals(EventType.RECEIVED_SHARE_OPENED, received.type);
        assertTrue(received.isFirstSession());
        // The receiver's id equals this user's stored code, which the first session's answer
        // wrote.
        assertEquals(code(), received.getReceiverUserId());
        assertEquals(share.getShareId(), received.getShare().getShareId());

        // The sharer's next session hears of it, once.
        prefs().edit().putString("garlador-user-id", sharerId).commit();
        activity.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> events.size() == 3);
        Event sent = events.get(2);
        assertEquals(EventType.SENT_SHARE_OPENED, sent.type);
        assertEquals(share.getReferralCode().getUserId(), sent.getSenderUserId());
        assertEquals(ShareState.OPENED, sent.getShare().getState());
        // Every delivery, to both users, happened on the SDK's listener thread rather than the
        // main thread.
        for (String thread : threads) {
            assertEquals("OnEventsReceivedListener", thread);
        }
    }

    @Test
    public void submitDebugDataSendsTheLoggedEvents() throws Exception {
        // Debug mode is turned off again below, as it is static state that later tests would
        // inherit.
        Garlador.setDebug(true);
        start();
        Garlador.handleDeepLink(Uri.parse(LINK));
        Garlador.startRecording(new View(app));
        Garlador.registerScoreChange(1);  // a "latest" recording: only a message
        Garlador.submitDebugData("customer-1");
        await(() -> !server.getDebugEvents("customer-1").isEmpty());
        Garlador.setDebug(false);
        // The server holds parsed JSON, in which the number 1 arrives as a Double.
        assertTrue(server.getDebugEvents("customer-1").stream().anyMatch(event -> Double.valueOf(1).equals(((Map<?, ?>) event).get("notification"))));
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream().anyMatch(log -> log.msg.endsWith("strategy (was latest)")));
    }

    @Test
    public void resetIdentityGivesTheNextSdkANewUser() throws Exception {
        start();
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> code() != null);
        String first = code();
        Garlador.resetIdentity();
        // The instance is dropped so the reset applies to a freshly built SDK.
        newSdk();
        start();
        Robolectric.buildActivity(Activity.class).setup();
        // A different code shows the session ran as a new user.
        await(() -> code() != null && !code().equals(first));
    }

    @Test
    public void withTheServerDownClicksAreKeptForTheNextStart() throws Exception {
        start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await(() -> code() != null);
        // The server is stopped after the first session, so the click below can only be stored.
        server.stop();
        assertTrue(Garlador.handleDeepLink(Uri.parse(LINK)));
        activity.pause().stop().start();  // a new session, which fails
        // Waits both for the failed session's log line and for the click to be written to the
        // preferences.
        await(() -> ShadowLog.getLogsForTag("Garlador").stream().anyMatch(log -> log.msg.startsWith("Could not open a session"))
                && prefs().getString("garlador-pending-clicks", "").contains("abcdefghshare1"));

        server = ApiServer.start(0);
        newSdk();
        start();  // the code is known, so the startup tasks run at once
        // The kept click reaches the new server exactly once, and the preferences key is then
        // removed.
        await(() -> server.getClicks().size() == 1 && !prefs().contains("garlador-pending-clicks"));
    }

    @Test
    public void startupTasksRunOnceWhenTheCodeIsKnown() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        StartupTracker tracker = new StartupTracker(app, runs::incrementAndGet);
        // Nothing is stored under the referral key, so start() finds no code either and nothing
        // runs.
        tracker.onReferralLinkReceived("abcdefgh");  // before start(), and not stored: ignored
        tracker.start();
        // The sleeps give a stray run on the startup thread time to show up before counting.
        Thread.sleep(100);
        assertEquals(0, runs.get());
        // Two codes arrive after start(), and the atomic flag allows only one run.
        tracker.onReferralLinkReceived("abcdefgh");
        tracker.onReferralLinkReceived("abcdefgh");
        await(() -> runs.get() == 1);
        Thread.sleep(100);
        assertEquals(1, runs.get());
    }

    @Test
    public void linkRules() {
        assertTrue(Utils.isGarladorUri(Uri.parse(LINK)));
        assertFalse(Utils.isGarladorUri(Uri.parse("https://oddman.gifshare.example/play/level/3?x=1")));
        assertFalse(Utils.isGarladorUri(Uri.parse("mailto:a@b.example?_m=abcdefgh")));
        assertTrue(Utils.isGarladorReferrer(LINK));
        assertFalse(Utils.isGarladorReferrer("utm_source=google-play"));
        assertFalse(Utils.isGarladorReferrer(null));

        ReferralCodeFactory codes = new ReferralCodeFactory(prefs());
        // Fourteen characters split into an eight-character user id, with the rest as the share
        // id.
        ReferralCode code = codes.create("abcdefghshare1");
        assertEquals("abcdefgh", code.getUserId());
        assertEquals("share1", code.getShareId());
        assertEquals("", codes.create("abcdefgh").getShareId());
        // Seven characters are too short for a user id and give null.
        assertNull(codes.create("abcdefg"));
        assertNull(codes.create(null));
        // Before the server's code is known, a new share's code comes from the preferences.
        prefs().edit().putString("garlador-referral-link", "abcdefgh").commit();
        ReferralCode fresh = codes.createForNewShare();
        // Equal hash codes tie the fresh code to one parsed from the stored user id plus its share
        // id.
        assertEquals(codes.create("abcdefgh" + fresh.getShareId()).hashCode(), fresh.hashCode());

        // The path segment play and the _m parameter are stripped, while other query parameters,
        // fragments and percent-encoding stay; the http link keeps /play, unlike the https ones.
        assertEquals("/p?x=1", linkUrl("https://h/play/p?_m=abcdefgh1&x=1"));
        assertEquals("/p?x=1#f", linkUrl("https://h/play/p?x=1&_m=abcdefgh1#f"));
        assertEquals("/", linkUrl("https://h/play?_m=abcdefgh1"));
        assertEquals("/play/p", linkUrl("http://h/play/p?_m=abcdefgh1"));
        assertEquals("/a%20b/c%2Fd?q=a%26b#x%23y", linkUrl("https://h/play/a%20b/c%2Fd?q=a%26b&_m=abcdefgh1#x%23y"));
    }

    private String linkUrl(String link) {
        return Event.createLinkInfo(Uri.parse(link), new ReferralCodeFactory(prefs())).url;
    }
}
