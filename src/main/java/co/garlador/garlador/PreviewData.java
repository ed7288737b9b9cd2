package co.garlador.garlador;

/**
 * Frames and playback settings of a recording, as returned by
 * <code>Garlador.getPreviewDataForRecording</code>.
 */
public class PreviewData {

    private final String[] framePaths;
    private final int playbackFrameRate;
    private final int lastFrameDelayMs;


    /* package */ PreviewData(String[] framePaths, int playbackFrameRate, int lastFrameDelayMs) {
        // renderPreviewOfGif turns playbackFrameRate into a per-frame delay of 1000 / rate ms, and
        // uses lastFrameDelayMs for the final frame only.
        this.framePaths = framePaths;
        this.playbackFrameRate = playbackFrameRate;
        this.lastFrameDelayMs = lastFrameDelayMs;
    }

    /**
     * Returns all frame paths of this recording.
     * @return all frame paths.
     */
    public String[] getFramePaths() {
        // Returns the stored array itself, so changes made by the caller show up here.
        return framePaths;
    }

    /**
     * The frame rate at which the frames should be played back.
     * @return the playback frame rate.
     */
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    /**
     * The delay the last frame will have.
     * @return the delay of the last frame in ms.
     */
    public int getLastFrameDelayMs() {
        return lastFrameDelayMs;
    }
}
