package co.garlador.garlador;

/** SKELETON: filled by the native work. */
public enum GifColorTable {
    ANALYZED,
    FIXED
}
