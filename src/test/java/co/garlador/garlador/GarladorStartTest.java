/*
 * Checks Garlador.start on its own, with no server answering: what start() builds, the caches it
 * empties, and the link it takes from a starting activity. It also checks that a bad token leaves
 * the SDK unstarted, with public calls returning empty results except registerScoreChange.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarladorStartTest {
    private static final String TOKEN = "oddman.gifshare.example:k3y:play";

    private final Application app = RuntimeEnvironment.getApplication();
    private String unreachableUrl;

    @Before
    public void resetSdk() throws Exception {
        // Dropped before each test, because start() keeps a static instance across tests.
        Field instance = Garlador.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Binds a free port and closes it at the end of the try, so unless something else takes
        // it, nothing listens there and every request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachableUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void startBuildsTheSdkAndEmptiesTheCaches() throws Exception {
        File share = touch(new File(Utils.getShareCacheDir(app), "old.gif"));
        File scratch = touch(new File(Utils.getRecordingCacheDir(app), "scratch"));
        // A file in a subfolder shows the recordings folder is emptied recursively.
        File recording = touch(new File(Utils.getRecordingsDir(app), "old/frame-0.gif"));

        // No listener and a server that never answers, so the cache clean-up happens without any
        // session.
        Garlador.start(app, TOKEN, null, unreachableUrl, null);

        assertNotNull(Garlador.getInstance());
        assertNotNull(ShareListenerHandler.getInstance());
        // With no server answer, the sharing path comes from the token's last part.
        assertEquals("play", Garlador.getInstance().getSharingUrlPath());
        // Polled, as the caches are emptied off the calling thread.
        waitFor(() -> !share.exists() && !scratch.exists() && !recording.exists());
    }

    @Test
    public void startFromAnActivityHandlesTheLinkThatOpenedIt() {
        List<Event> events = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://oddman.gifshare.example/play/level/3?_m=abcdefghXY12"));
        // get() creates the activity without running its lifecycle, so only start() can see its
        // intent.
        Activity activity = Robolectric.buildActivity(Activity.class, intent).get();

        Garlador.start(activity, TOKEN, events::addAll, unreachableUrl, null);

        waitFor(() -> {
            // Idles the main looper on each poll so tasks the SDK posts there can run.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                return !events.isEmpty();
            }
        });
        assertEquals(EventType.LINK_CLICKED, events.get(0).type);
        assertEquals("/level/3", events.get(0).getUrl());
        // The first eight characters of _m are the sharer's user id.
        assertEquals("abcdefgh", events.get(0).getReferralCode().getUserId());
    }

    @Test
    public void aBadTokenLeavesTheSdkUnstartedAndCallsOnlyLog() {
        // An empty token, and one with no colon-separated key or path.
        Garlador.start(app, "");
        Garlador.start(app, "no-key-or-path");
        assertNull(Garlador.getInstance());

        View view = new View(app);
        Garlador.startRecording(view);
        Garlador.captureFrame(view);
        Garlador.stopRecording();
        Garlador.share();
        Garlador.shareToMail();
        Garlador.deleteShares(null);
        // With no SDK, queries return empty or null results instead of throwing.
        assertTrue(Garlador.getShares(null).isEmpty());
        assertNull(Garlador.getPreviewDataForRecording("default"));
        assertNull(Garlador.renderPreviewOfGif());
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://example.com/")));
        try {
            Garlador.registerScoreChange(1);
            fail("registerScoreChange is left to throw");
        } catch (NullPointerException expected) {
            // the one call that Garlador does not guard
        }
    }

    private static File touch(File file) throws IOException {
        // The parent may already exist from an earlier test, so either case passes.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        assertTrue(file.createNewFile());
        return file;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // A ten-second limit polled every 20 ms; unlike await in DeepLinkTest, it does not idle
        // the main looper itself.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
