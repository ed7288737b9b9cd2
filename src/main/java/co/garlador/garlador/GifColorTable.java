package co.garlador.garlador;

/**
 * How the GIF encoder makes the colour table of a shared GIF. Garlador.setGifColorTable picks one.
 */
public enum GifColorTable {
    /** The most common colours of the recording's frames: true colours, one more pass over the frames. */
    ANALYZED,
    /** A fixed table of 256 colours spread evenly (3 bits red, 3 green, 2 blue): faster, coarser. */
    FIXED
}
