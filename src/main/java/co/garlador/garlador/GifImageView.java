/*
 * Plays a list of image files as animation frames, each held on screen for its own delay. Decoding
 * runs on frameHandler, which reads the next frame into one of two reused bitmaps and publishes it
 * as nextDrawable under drawableLock. On the main thread, swapTask moves nextDrawable into
 * currentDrawable, shows it, reposts itself after that frame's delay, and queues the decode of the
 * frame after it. File paths and delays sit in parallel lists guarded by framesLock. Adding the
 * first frame sizes the bitmaps, shows frame 0 and preloads frame 1. start and stop only flip the
 * playing flag and kick off the swap chain.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ImageView} that plays a sequence of frame image files, each shown for its own delay
 */
public class GifImageView extends ImageView implements Animatable {

    /**
     * advanceFrameTask runs only on frameHandler and decodes a frame. swapTask runs only on
     * mainHandler and puts it on screen.
     */
    private final Runnable advanceFrameTask = new FrameAdvancer();
    private final Runnable swapTask = new FrameSwapper();
    /**
     * Index of the frame currently on screen. showNextFrame advances it modulo the frame count.
     */
    private final AtomicInteger frameIndex = new AtomicInteger(0);
    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean repeatEnabled = new AtomicBoolean(true);
    private final Handler frameHandler = Utils.createHandler("GifImageViewFrameLoader");
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * frameDelays.get(i) is how long frame i stays visible, so it must keep the same indices as
     * frameFiles. addFrame grows both lists together under framesLock.
     */
    private final List<Integer> frameDelays = new ArrayList<>();
    private final Object framesLock = new Object();
    private final List<File> frameFiles = new ArrayList<>();
    private final Object drawableLock = new Object();
    private final Handler mainHandler;

    /**
     * Handoff slots. loadFrame fills nextDrawable, and each swap moves it to currentDrawable and
     * resets it to null.
     */
    private Drawable currentDrawable;
    private Drawable nextDrawable;
    /**
     * Set when focus is lost, to whether playback was running, so that regaining focus restarts
     * only a view that had been playing.
     */
    private boolean resumeOnFocus = false;

    /**
     * Two bitmaps that frames are decoded into alternately. They and useFirstBitmap are touched
     * only by allocateBitmaps and loadFrame, which both run on frameHandler.
     */
    private Bitmap bitmapA;
    private Bitmap bitmapB;
    private boolean useFirstBitmap = true;

    public GifImageView(final Context context) {
        super(context);
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void start() {
        long start = System.nanoTime();
        try {
            // With no frames, the modulo in showNextFrame would divide by zero, so playback is
            // refused here.
            if (getNumberOfFrames() == 0) {
                Log2.error("No frames to show");
                return;
            }
            playing.set(true);
            // Playback resumes from the current frameIndex, which is not reset to 0. A swap still
            // posted from before a stop is dropped, so only one chain of swaps runs.
            mainHandler.removeCallbacks(swapTask);
            mainHandler.post(swapTask);
            Log2.logTiming("GifImageView.start", start);
        } catch (RuntimeException ex) {
            Log2.logException(ex);
        }
    }

    @Override
    public void stop() {
        long start = System.nanoTime();
        try {
            if (!playing.get()) {
                return;
            }
            // Clearing the flag is all stop does. A swap already posted still runs, but
            // showNextFrame then returns at once and posts nothing, which ends the chain.
            playing.set(false);
            Log2.logTiming("GifImageView.stop", start);
        } catch (RuntimeException ex) {
            Log2.logException(ex);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (resumeOnFocus) {
                start();
            }
        } else {
            resumeOnFocus = playing.get();
            stop();
        }
    }

    public int getNumberOfFrames() {
        synchronized (framesLock) {
            return frameFiles.size();
        }
    }

    public void destroy() {
        long start = System.nanoTime();
        try {
            stop();
            frameHandler.removeCallbacks(null);
            // After the frame looper quits, decodes posted to frameHandler no longer run.
            frameHandler.getLooper().quitSafely();
            Log2.logTiming("GifImageView.destroy", start);
        } catch (RuntimeException ex) {
            Log2.logException(ex);
        }
    }

    private void showNextFrame() {
        if (!playing.get()) {
            return;
        }

        // currentDrawable is null when no new frame was prepared before this swap (a failed decode
        // or nothing queued). The previous frame then stays on screen.
        if (currentDrawable != null) {
            setImageDrawable(currentDrawable);
        }
        // With 3 frames and frameIndex 2, incrementAndGet gives 3 and 3 % 3 = 0, so playback
        // wraps. set stores the wrapped value so the counter never grows past the frame count.
        int frameToShow = frameIndex.incrementAndGet() % getNumberOfFrames();
        frameIndex.set(frameToShow);
        // With repeat off, the last frame queued no decode, so this swap showed nothing new.
        // Playback ends with the last frame still on screen.
        if (frameToShow == 0 && !repeatEnabled.get()) {
            playing.set(false);
            return;
        }
        int frameDelay;
        synchronized (framesLock) {
            frameDelay = frameDelays.get(frameToShow);
        }
        // The delay belongs to the frame just shown, so each frame stays visible for its own delay
        // before the next swap.
        mainHandler.postDelayed(swapTask, frameDelay);
        frameToShow++;

        // Queue up the next frame if needed
        if (frameToShow < getNumberOfFrames() || repeatEnabled.get()) {
            frameHandler.post(advanceFrameTask);
        }
    }

    private void loadFrame(final int frame) {
        long start = System.nanoTime();
        try {
            // The target alternates only after a decode succeeds, so a failed decode never moves it
            // onto the bitmap that is on screen.
            decodeOptions.inBitmap = useFirstBitmap ? bitmapA : bitmapB;

            String filePath;
            synchronized (framesLock) {
                filePath = frameFiles.get(frame).getPath();
            }

            // With inBitmap set, the decode writes into that bitmap. The other bitmap still backs
            // the drawable on screen, so the visible frame is not overwritten.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, decodeOptions);
            if(bitmap == null) {
                Log2.debug("Unable to decode frame, skipping");
                Log2.logTiming("GifImageView.loadFileBytesUnsuccessful", start);
                return;
            }
            useFirstBitmap = !useFirstBitmap;
            Drawable nextDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
            synchronized (drawableLock) {
                this.nextDrawable = nextDrawable;
            }
            Log2.logTiming("GifImageView.loadFileBytes", start);
        } catch (RuntimeException ex) {
            Log2.logException(ex);
        }
    }

    public void setRepeat(boolean repeat) {
        repeatEnabled.set(repeat);
    }
    
    /**
     * Allocation and the first decode go on frameHandler's queue ahead of any decode that start
     * later posts, so no frame is decoded before the bitmaps exist.
     */
    private void scheduleBitmapSetup(final BitmapFactory.Options options) {
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                allocateBitmaps(options);
                prepareFirstFrame();
            }
        });
    }

    private void prepareFirstFrame() {
        loadFrame(0);
        // Frame 1 must not be decoded into nextDrawable until the main thread has taken frame 0
        // from it. Otherwise frame 0 would be replaced before it was ever shown.
        final CountDownLatch firstFrameLatch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (drawableLock) {
                        currentDrawable = nextDrawable;
                        nextDrawable = null;
                        firstFrameLatch.countDown();
                    }
                    setImageDrawable(currentDrawable);
                } catch (RuntimeException ex) {
                    Log2.logException(ex);
                }
            }
        });
        try {
            // The result of the wait is ignored. After two seconds without the main thread, frame
            // 1 is loaded anyway.
            firstFrameLatch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log2.error("Interrupted while waiting for first frame to be displayed");
            Thread.currentThread().interrupt();
            return;
        }
        // Counted only now: the frames after frame 0 are added on the main thread, which has
        // finished adding them once it has taken frame 0.
        if (getNumberOfFrames() > 1) {
            // This decode targets the second bitmap, so frame 0 in the first one stays intact
            // while displayed.
            loadFrame(1);
        }
    }

    void addFrame(File file, int delay) {
        BitmapFactory.Options options = null;
        // Only the first frame is probed. Its dimensions size both bitmaps for every later frame.
        if (getNumberOfFrames() == 0) {
            // If we don't have any frames yet and this appears to be corrupt, bail out
            options = readFrameDimensions(file);
            // A failed bounds decode leaves outWidth and outHeight at -1. Zero-sized images are
            // rejected as well.
            if (options.outHeight < 1 || options.outWidth < 1) {
                Log2.warn("Unable to decode frame from %s, ignoring", file.getAbsolutePath());
                return;
            }
        }

        synchronized (framesLock) {
            frameFiles.add(file);
            frameDelays.add(delay);
        }

        if (options != null) {
            scheduleBitmapSetup(options);
        }
    }

    private void allocateBitmaps(BitmapFactory.Options options) {
        // Create two (2) bitmaps of the correct size to ping-pong frames into
        bitmapA = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.RGB_565);
        bitmapB = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.RGB_565);

        decodeOptions.inBitmap = bitmapA; // Will be swapped after first frame
        // Each frame is decoded at half width and half height into the full-size bitmaps. A
        // 400x300 file becomes 200x150.
        decodeOptions.inSampleSize = 2;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    @Override
    public boolean isRunning() {
        return playing.get();
    }

    private static BitmapFactory.Options readFrameDimensions(File file) {
        long start = System.nanoTime();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        Log2.logTiming("GifImageView.getFrameDimensions", start);
        return options;
    }

    private class FrameAdvancer implements Runnable {
        @Override
        public void run() {
            // Loads the frame after the one on screen. With 3 frames and frameIndex 2, this is (1
            // + 2) % 3 = 0.
            loadFrame((1 + frameIndex.get()) % getNumberOfFrames());
        }
    }

    private class FrameSwapper implements Runnable {
        @Override
        public void run() {
            try {
                synchronized (drawableLock) {
                    // Taking nextDrawable and nulling it means each decoded frame is shown at most
                    // once.
                    currentDrawable = nextDrawable;
                    nextDrawable = null;
                }
                showNextFrame();
            } catch (RuntimeException ex) {
                Log2.logException(ex);
            }
        }
    }


}
