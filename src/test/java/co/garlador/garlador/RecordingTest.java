/*
 * Drives the recording API of Garlador end to end on Robolectric's paused main looper. Each test
 * gets a freshly started SDK and a 100x80 view whose left and right halves differ in colour, so
 * crops and frame contents can be checked pixel by pixel. idle advances the looper's fake clock
 * and runs the capture timers due in that span. waitFor polls in real time for work that finishes
 * off the test thread. The tests then read frame files back through getPreviewDataForRecording to
 * check counts, file names, sizes and colours. The static defaults a test changes are put back
 * after every test.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Paint blue = new Paint();
    /** 100x80: red (its background), with a blue right half. */
    private final View view = new View(app) {
        @Override
        protected void onDraw(Canvas canvas) {
            // The background covers the whole view before onDraw runs, so only x 50 to 100 turns
            // blue and x 0 to 49 stays red.
            canvas.drawRect(50, 0, 100, 80, blue);
        }
    };

    @Before
    public void startSdk() throws Exception {
        // Kept while starting, so the start's clean-up can't race the test's recordings.
        restartSdk(true);
        blue.setColor(Color.BLUE);
        // Without layout the view would be 0x0, and a capture would have nothing to draw.
        view.setBackgroundColor(Color.RED);
        view.layout(0, 0, 100, 80);
    }

    @After
    public void restoreSettings() {
        // The other tests share these static settings.
        RecordingConfig.resetDefaults();
        Garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        RecordingManager.setKeepCompletedRecordings(false);
    }

    private void restartSdk(boolean keepRecordings) throws Exception {
        // Clearing the static instance through reflection makes the next Garlador.start behave as
        // a first start.
        Field instance = Garlador.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // This is set before start, because the start's clean-up decides whether earlier
        // recordings survive; the restart with false at the end of keptRecordingsOutliveTheSdk...
        // shows them removed.
        RecordingManager.setKeepCompletedRecordings(keepRecordings);
        // A local port where nothing listens, so the session opened by an activity stays here.
        try (ServerSocket closed = new ServerSocket(0)) {
            Garlador.start(app, "oddman.gifshare.example:k3y:play", null, "http://127.0.0.1:" + closed.getLocalPort(), null);
        }
    }

    @Test
    public void startRecordingTakesAFrameEveryIntervalUntilPaused() {
        Garlador.startRecording(view);
        // At the default rate of 10 frames a second, 1000 ms of looper time gives 10 ticks and so
        // 10 frames.
        idle(1000);
        assertEquals(10, Garlador.getNumberOfFrames(null));
        assertEquals(10, Garlador.getFrameRate(null));
        Garlador.pauseRecording();
        idle(1000);
        assertEquals(10, Garlador.getNumberOfFrames(null));
        // A manual capture adds a frame even while paused; idle(0) runs the posted work so the
        // count is 11.
        Garlador.captureFrame(view);
        idle(0);
        assertEquals(11, Garlador.getNumberOfFrames(null));
    }

    @Test
    public void startRecordingWithAConfigTakesItsRateAndCrop() {
        // The crop 40..90 by 10..50 gives a 50x40 frame. Frame pixel (9, 39) is view pixel (49,
        // 49), which is red, and (10, 0) is (50, 10), the first blue column.
        Garlador.startRecording(view, new RecordingConfig().id("crop").frameRate(4).cropRect(new Rect(40, 10, 90, 50)));
        idle(1000);
        // The second second of idling shows that stop ends the timer: the count stays at the 4
        // frames taken at rate 4.
        Garlador.stopRecording();
        idle(1000);
        assertEquals(4, Garlador.getNumberOfFrames("crop"));
        assertEquals(4, Garlador.getFrameRate("crop"));
        Bitmap frame = BitmapFactory.decodeFile(paths("crop")[3]);
        assertEquals(50, frame.getWidth());
        assertEquals(40, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(9, 39));
        assertEquals(Color.BLUE, frame.getPixel(10, 0));
    }

    @Test
    public void aFullBufferKeepsTheFramesItsStrategyChooses() {
        RecordingConfig latest = new RecordingConfig().id("latest").maxFrames(3);
        for (int i = 0; i < 5; i++) {
            // The latest strategy with room for 3 drops the oldest of the 5 captures, which leaves
            // 2, 3 and 4.
            Garlador.captureFrame(view, latest);
        }
        // Only the highlight strategy counts the score.
        Garlador.registerScoreChange(5);
        // Ticks 0-4 fill it; it keeps 0, 2, 4 and takes every 2nd tick, then keeps 0, 4, 8 ...
        Garlador.startRecording(view, new RecordingConfig().id("timelapse").maxFrames(4).overflowStrategy("timelapse"));
        // 2000 ms at the default 10 frames a second gives the timelapse recording 20 ticks.
        idle(2000);
        Garlador.pauseRecording();
        RecordingConfig spaced = new RecordingConfig().id("spaced").maxFrames(4).overflowStrategy("timelapse");
        RecordingConfig forced = new RecordingConfig().id("forced").maxFrames(4).overflowStrategy("timelapse").forceAdd(true);
        // The two configs differ only in forceAdd, and they get the same captures in the same
        // order. idle(0) lets each pair's writes finish before the next pair.
        for (int i = 0; i < 7; i++) {
            Garlador.captureFrame(view, spaced);
            Garlador.captureFrame(view, forced);
            idle(0);
        }
        RecordingConfig highlight = new RecordingConfig().id("highlight").maxFrames(5).peakLocation(0.5).overflowStrategy("highlight");
        for (int i = 0; i < 13; i++) {
            // The score rises just before the 8th capture, so that capture, frame 7, becomes the
            // peak. With peakLocation 0.5 and 5 frames, the peak stays at index 2, with frames 5,
            // 6 and 8, 9 on each side.
            if (i == 7) {
                Garlador.registerScoreChange(5);
            }
            Garlador.captureFrame(view, highlight);
            idle(0);
        }
        // One more drain, so that work posted by the last captures has finished before the file
        // lists are read.
        idle(0);
        assertEquals("[2.gif, 3.gif, 4.gif]", names("latest"));
        // Frames 0, 6 and 8: ticks 0, 8 and 16.
        assertEquals("[0.gif, 6.gif, 8.gif]", names("timelapse"));
        // Fed frame by frame, it keeps its spacing (ticks 0, 2, 4, 6); force-added, it takes all.
        assertEquals("[0.gif, 2.gif, 4.gif, 5.gif]", names("spaced"));
        assertEquals("[0.gif, 4.gif, 6.gif]", names("forced"));
        // The newest frames stay until the score rises at frame 7, which then stays in the middle.
        assertEquals("[5.gif, 6.gif, 7.gif, 8.gif, 9.gif]", names("highlight"));
    }

    @Test
    public void deleteRecordingRemovesItAndItsFilesAndStopsItsTimer() {
        Garlador.startRecording(view);
        // 100 ms gives the default recording one frame. The separate "other" recording shows that
        // deleting one recording leaves the rest alone.
        idle(100);
        Garlador.captureFrame(view, new RecordingConfig().id("other"));
        idle(0);
        File frame = new File(paths("default")[0]);
        assertTrue(frame.isFile());
        Garlador.deleteRecording("default");
        // 500 ms would have given 5 more frames if the timer were still running, so a count of 0
        // shows the timer stopped as well.
        idle(500);
        assertEquals(0, Garlador.getNumberOfFrames(null));
        assertEquals(0, paths("default").length);
        // The frame's parent is the recording's own directory, and it is removed along with the
        // files.
        assertFalse(frame.getParentFile().exists());
    }

    @Test
    public void keptRecordingsOutliveTheSdkAndOthersGoAtTheNextStart() throws Exception {
        Garlador.startRecording(view, new RecordingConfig().id("kept").maxFrames(4).overflowStrategy("timelapse").cropRect(new Rect(0, 0, 60, 60)));
        idle(500);
        // Saved is the running recording, not the one captured last.
        Garlador.captureFrame(view, new RecordingConfig().id("other"));
        Garlador.stopRecording();
        idle(0);
        // The paths are taken before the restart, so they can be compared with what the new SDK
        // instance finds.
        String[] kept = paths("kept");
        restartSdk(true);
        assertArrayEquals(kept, paths("kept"));
        // It goes on from its saved state: its 5 frames became 3, and it takes every 2nd tick.
        Garlador.startRecording(view, new RecordingConfig().id("kept"));
        idle(200);
        assertEquals("[0.gif, 2.gif, 4.gif, 5.gif]", names("kept"));

        restartSdk(false);
        // Restarting without keeping drops the recording from the SDK at once, but its files go
        // later, so their removal is polled.
        assertEquals(0, Garlador.getNumberOfFrames("kept"));
        waitFor(() -> !new File(kept[0]).exists());
    }

    @Test
    public void previewDataListsTheFramesWithThePlaybackSettings() {
        // A recording not made yet has no frames and the defaults' settings.
        PreviewData none = Garlador.getPreviewDataForRecording("preview");
        assertEquals(0, none.getFramePaths().length);
        // With no config for "preview" yet, the values come from the defaults: 12 frames a second
        // for playback and a last frame of 1000 ms.
        assertEquals(12, none.getPlaybackFrameRate());
        assertEquals(1000, none.getLastFrameDelayMs());
        assertEquals(0, Garlador.renderPreviewOfGif("preview").getNumberOfFrames());
        RecordingConfig config = new RecordingConfig().id("preview").frameRate(5).playbackFrameRate(8).lastFrameDelay(0);
        for (int i = 0; i < 3; i++) {
            Garlador.captureFrame(view, config);
        }
        idle(0);
        PreviewData preview = Garlador.getPreviewDataForRecording("preview");
        assertEquals("[0.gif, 1.gif, 2.gif]", names("preview"));
        assertEquals(8, preview.getPlaybackFrameRate());
        // With lastFrameDelay(0) the reported delay is 200, which equals one capture interval at
        // frameRate 5 (1000 / 5).
        assertEquals(200, preview.getLastFrameDelayMs());
    }

    @Test
    public void renderPreviewOfGifPausesAndPlaysTheFrames() throws Exception {
        Garlador.startRecording(view, new RecordingConfig().lastFrameDelay(500));
        // Each 100 ms tick captures the colour set after the tick before it, so the frames are
        // red, green and blue. Black is set after the last capture and never recorded, because
        // rendering the preview pauses the recording.
        for (int colour : new int[] {Color.GREEN, Color.BLUE, Color.BLACK}) {
            idle(100);
            view.setBackgroundColor(colour);
        }
        GifImageView gif = Garlador.renderPreviewOfGif();
        idle(1000);
        assertEquals(3, Garlador.getNumberOfFrames(null));
        assertEquals(3, gif.getNumberOfFrames());
        // Before start, the view shows the first frame, red, once it has loaded.
        waitFor(() -> shownColour(gif) == Color.RED);
        waitFor(() -> nextFrame(gif) != null);
        gif.start();
        idle(0);
        assertEquals(Color.GREEN, shownColour(gif));
        // Green lasts 1000 / 12 ms, blue (the last frame) 500 ms.
        showsAfter(gif, 83, Color.BLUE);
        showsAfter(gif, 500, Color.RED);
        // Focus lost and regained within a frame: one chain of swaps goes on at the frames' pace.
        waitFor(() -> nextFrame(gif) != null);
        idle(40);
        gif.onWindowFocusChanged(false);
        gif.onWindowFocusChanged(true);
        idle(0);
        // Only 40 of red's 83 ms had passed, yet green shows at once after focus returns instead
        // of after the rest of red's time.
        assertEquals(Color.GREEN, shownColour(gif));
        showsAfter(gif, 83, Color.BLUE);
    }

    /**
     * The timing starts once the next frame is queued. The colour must hold for ms - 1 and change
     * on the very next millisecond, so a delay that is off by one either way fails.
     */
    private static void showsAfter(GifImageView gif, int ms, int colour) throws Exception {
        waitFor(() -> nextFrame(gif) != null);
        int shown = shownColour(gif);
        idle(ms - 1);
        assertEquals(shown, shownColour(gif));
        idle(1);
        assertEquals(colour, shownColour(gif));
    }

    private static Object nextFrame(GifImageView gif) throws Exception {
        // The private nextDrawable field is read through reflection. A non-null value is used as
        // the sign that a swap is pending.
        Field next = GifImageView.class.getDeclaredField("nextDrawable");
        next.setAccessible(true);
        return next.get(gif);
    }

    @Test
    public void defaultsApplyToRecordingsMadeAfterwards() {
        Garlador.setMaxFrames(3);
        Garlador.setFrameRate(5);
        Garlador.setPlaybackFrameRate(7);
        Garlador.setLastFrameDelay(300);
        Garlador.setPeakLocation(0.5);
        Garlador.startRecording(view);
        // At 5 frames a second, 1000 ms gives 5 ticks, but the default maximum of 3 caps the
        // count.
        idle(1000);
        assertEquals(3, Garlador.getNumberOfFrames(null));
        assertEquals(5, Garlador.getFrameRate(null));
        assertEquals(7, Garlador.getPreviewDataForRecording("default").getPlaybackFrameRate());
        assertEquals(300, Garlador.getPreviewDataForRecording("default").getLastFrameDelayMs());
        // A config built after setPeakLocation takes the new default.
        assertEquals(0.5, new RecordingConfig().getPeakLocation(), 0);
    }

    @Test
    public void openGlCaptureRecordsTheGameFramesUntilViewsAreBack() throws Exception {
        Garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGL);
        Garlador.initCapture(64, 48, "portrait");
        // In OpenGL mode, each notifyRenderComplete gives the 64x48 capture set up above a chance
        // to take a frame at the recording's pace.
        Garlador.initRenderThread();
        Garlador.startRecording(view);
        for (int i = 0; i < 3; i++) {
            idle(100);
            Garlador.notifyRenderComplete();
        }
        // The GL frames are saved off the main thread, so their count is polled instead of read
        // after an idle.
        waitFor(() -> Garlador.getNumberOfFrames(null) == 3);
        assertEquals(64, BitmapFactory.decodeFile(paths("default")[2]).getWidth());
        Garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        idle(100);
        // After switching back to views, the next tick records the view itself, which makes frame
        // 3 red at (0, 0).
        assertEquals(Color.RED, BitmapFactory.decodeFile(paths("default")[3]).getPixel(0, 0));
    }

    @Test
    public void goingToTheBackgroundPausesTheRecording() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Garlador.startRecording(view);
        idle(200);
        // Pausing the activity after two frames, at 200 ms, stops the timer, so another second
        // adds nothing.
        activity.pause();
        idle(1000);
        assertEquals(2, Garlador.getNumberOfFrames(null));
    }

    private static int shownColour(GifImageView gif) {
        BitmapDrawable drawable = (BitmapDrawable) gif.getDrawable();
        // 0 stands for "nothing shown", and it never equals the opaque colours asserted here.
        return drawable == null ? 0 : drawable.getBitmap().getPixel(0, 0);
    }

    private static String[] paths(String id) {
        return Garlador.getPreviewDataForRecording(id).getFramePaths();
    }

    private static String names(String id) {
        List<String> names = new ArrayList<>();
        for (String path : paths(id)) {
            names.add(new File(path).getName());
        }
        return names.toString();
    }

    private static void idle(long ms) {
        // This advances the main looper's fake clock only, and runs the tasks that fall due within
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Real time is used here, since the awaited work may run on other threads. Each pass runs
        // what they posted to the main looper, and the wait fails after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
