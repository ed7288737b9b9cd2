/*
 * The native library: a GIF89a encoder for recordings (initializeGif, analyzeGifFrame, addGifFrame,
 * persistGif), frame files (saveFrame, saveFrameFlip: one-image GIFs) and the debug log that routes
 * native messages to JNI.log. Pixels arrive as RGBA bytes, rows top to bottom.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The frame size for saveFrame/saveFrameFlip: the capture source sets it with
 * JNI.initializeScreenCapture(width, height) of its FrameBuffer (a game's OpenGL capture: initCapture). */
int capture_width, capture_height;

static JavaVM *vm;
static jclass jni_class;
static jmethodID log_method;
static volatile int debug;

/* Colours are counted and looked up on 5 bits per channel. */
#define BINS 32768
#define BIN(p) ((((p)[0] >> 3) << 10) | (((p)[1] >> 3) << 5) | ((p)[2] >> 3))
#define HSIZE 5003

/* One GIF being written. A frame file gets its own; recordings share `recording`. */
struct gif {
    FILE *file;
    int width, height, frames, expected, failed;
    int loop;                           /* a recording plays forever; a frame file has one image */
    int colors;                         /* palette entries; 0 until the first image is added */
    unsigned char palette[256][3];
    unsigned int count[BINS];           /* histogram of the analysed frames */
    unsigned long long sum[BINS][3];    /* colour sums per bin, so the table keeps true colours */
    short nearest[BINS];                /* palette index + 1 for a bin, 0 until looked up */
    int keys[HSIZE];                    /* LZW dictionary: (prefix << 8 | byte) -> code */
    short codes[HSIZE];
    unsigned long bits;
    int nbits, blocklen;
    unsigned char block[255];
};

static struct gif recording;

/* Sends a message to JNI.log on the current thread, only in debug mode. */
static void debug_log(const char *format, ...) {
    JNIEnv *env;
    char message[256];
    va_list args;
    if (!debug || !vm || (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return;
    }
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticVoidMethod(env, jni_class, log_method, text);
    (*env)->DeleteLocalRef(env, text);
}

static void put16(struct gif *g, int value) {
    fputc(value & 0xff, g->file);
    fputc((value >> 8) & 0xff, g->file);
}

static void analyze(struct gif *g, const unsigned char *rgba, int pixels) {
    int i, bin;
    for (i = 0; i < pixels; i++, rgba += 4) {
        bin = BIN(rgba);
        g->count[bin]++;
        g->sum[bin][0] += rgba[0];
        g->sum[bin][1] += rgba[1];
        g->sum[bin][2] += rgba[2];
    }
}

/* The most common colours of the analysed frames, or with none analysed a fixed 3-3-2 bit table. */
static void make_palette(struct gif *g) {
    int i, best, bin;
    for (g->colors = 0; g->colors < 256; g->colors++) {
        best = -1;
        for (bin = 0; bin < BINS; bin++) {
            if (g->count[bin] && (best < 0 || g->count[bin] > g->count[best])) {
                best = bin;
            }
        }
        if (best < 0) {
            break;
        }
        for (i = 0; i < 3; i++) {
            g->palette[g->colors][i] = (unsigned char) (g->sum[best][i] / g->count[best]);
        }
        g->count[best] = 0;
    }
    if (g->colors == 0) {
        for (i = 0; i < 256; i++) {
            g->palette[i][0] = (unsigned char) ((i >> 5) * 255 / 7);
            g->palette[i][1] = (unsigned char) (((i >> 2) & 7) * 255 / 7);
            g->palette[i][2] = (unsigned char) ((i & 3) * 255 / 3);
        }
        g->colors = 256;
    }
    /* Unused entries stay black: the table is always written with 256 entries. */
}

/* Index of the palette colour closest to the pixel, looked up once per bin. */
static int quantize(struct gif *g, const unsigned char *p) {
    int bin = BIN(p), i, c, d, dist, best = 0, best_dist = 1 << 30;
    if (g->nearest[bin]) {
        return g->nearest[bin] - 1;
    }
    for (i = 0; i < g->colors; i++) {
        for (dist = 0, c = 0; c < 3; c++) {
            d = p[c] - g->palette[i][c];
            dist += d * d;
        }
        if (dist < best_dist) {
            best_dist = dist;
            best = i;
        }
    }
    g->nearest[bin] = (short) (best + 1);
    return best;
}

/* Header, logical screen, the global colour table (256 entries, 8 bits) and, to loop, the
 * NETSCAPE2.0 application extension with a loop count of 0 (forever). */
static void write_header(struct gif *g) {
    fwrite("GIF89a", 1, 6, g->file);
    put16(g, g->width);
    put16(g, g->height);
    fputc(0xf7, g->file);
    fputc(0, g->file);
    fputc(0, g->file);
    fwrite(g->palette, 1, sizeof g->palette, g->file);
    if (g->loop) {
        fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, g->file);
    }
}

/* Image data goes out in sub-blocks of at most 255 bytes. */
static void put_byte(struct gif *g, int value) {
    g->block[g->blocklen++] = (unsigned char) value;
    if (g->blocklen == 255) {
        fputc(255, g->file);
        fwrite(g->block, 1, 255, g->file);
        g->blocklen = 0;
    }
}

static void put_code(struct gif *g, int code, int size) {
    g->bits |= (unsigned long) code << g->nbits;
    for (g->nbits += size; g->nbits >= 8; g->nbits -= 8) {
        put_byte(g, g->bits & 0xff);
        g->bits >>= 8;
    }
}

/* LZW with 8-bit codes: clear 256, end 257. Codes grow when the next one to assign needs a bit more,
 * and a full dictionary (4096) is cleared. */
static void lzw(struct gif *g, const unsigned char *index, int pixels) {
    int i, h, key, next = 258, size = 9, prefix = index[0];
    memset(g->keys, -1, sizeof g->keys);
    g->bits = 0;
    g->nbits = g->blocklen = 0;
    fputc(8, g->file);
    put_code(g, 256, size);
    for (i = 1; i < pixels; i++) {
        key = (prefix << 8) | index[i];
        for (h = key % HSIZE; g->keys[h] >= 0 && g->keys[h] != key; h = (h + 1) % HSIZE) {
        }
        if (g->keys[h] == key) {
            prefix = g->codes[h];
            continue;
        }
        put_code(g, prefix, size);
        if (next < 4096) {
            if (next == 1 << size) {
                size++;
            }
            g->keys[h] = key;
            g->codes[h] = (short) next++;
        } else {
            put_code(g, 256, size);
            memset(g->keys, -1, sizeof g->keys);
            next = 258;
            size = 9;
        }
        prefix = index[i];
    }
    put_code(g, prefix, size);
    /* The decoder counts a code for the last one too, so it may read the end code a bit wider. */
    if (next < 4096 && next == 1 << size) {
        size++;
    }
    put_code(g, 257, size);
    if (g->nbits > 0) {
        put_byte(g, g->bits & 0xff);
    }
    if (g->blocklen > 0) {
        fputc(g->blocklen, g->file);
        fwrite(g->block, 1, g->blocklen, g->file);
    }
    fputc(0, g->file);
}

/* Writes one image: the table is fixed (and the header written) with the first image. */
static void add_frame(struct gif *g, const unsigned char *rgba, int length, int delay_ms) {
    int i, pixels = g->width * g->height;
    unsigned char *index;
    if (!g->file || length < pixels * 4 || pixels == 0) {
        debug_log("GIF frame of %d bytes does not fit %dx%d", length, g->width, g->height);
        g->failed = 1;
        return;
    }
    if (!g->colors) {
        make_palette(g);
        write_header(g);
    }
    index = malloc(pixels);
    if (!index) {
        g->failed = 1;
        return;
    }
    for (i = 0; i < pixels; i++) {
        index[i] = (unsigned char) quantize(g, rgba + i * 4);
    }
    /* Graphics control extension: the delay in centiseconds, no transparency. */
    fwrite("\x21\xf9\x04\x00", 1, 4, g->file);
    put16(g, (delay_ms + 5) / 10);
    fwrite("\x00\x00", 1, 2, g->file);
    fputc(0x2c, g->file);
    put16(g, 0);
    put16(g, 0);
    put16(g, g->width);
    put16(g, g->height);
    fputc(0, g->file);
    lzw(g, index, pixels);
    free(index);
    g->frames++;
}

/* Writes the trailer and closes the file; true when every write went through. */
static int finish(struct gif *g) {
    int ok;
    if (!g->file) {
        return 0;
    }
    fputc(0x3b, g->file);
    ok = !ferror(g->file) && !g->failed;
    ok = fclose(g->file) == 0 && ok;
    g->file = NULL;
    return ok;
}

static int open_gif(struct gif *g, const char *name, int width, int height) {
    memset(g, 0, sizeof *g);
    g->width = width;
    g->height = height;
    g->file = fopen(name, "wb");
    if (!g->file) {
        debug_log("Could not open %s", name);
    }
    return g->file != NULL;
}

/* One frame as a one-image GIF, its table analysed from the frame itself; no file when it fails. */
static void save_frame(JNIEnv *env, const unsigned char *rgba, int length, int width, int height,
                       jstring path, int delay_ms) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    struct gif *g = malloc(sizeof *g);
    if (g && open_gif(g, name, width, height)) {
        if (length >= width * height * 4) {
            analyze(g, rgba, width * height);
        }
        add_frame(g, rgba, length, delay_ms);
        if (!finish(g)) {
            debug_log("Could not write the frame file %s", name);
            remove(name);
        }
    }
    free(g);
    (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeGif(JNIEnv *env, jclass clazz, jint width, jint height, jstring path, jint frames) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (recording.file) {
        fclose(recording.file);
    }
    open_gif(&recording, name, width, height);
    recording.expected = frames;
    recording.loop = 1;
    (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1analyzeGifFrame(JNIEnv *env, jclass clazz, jbyteArray rgbaData) {
    jbyte *rgba = (*env)->GetByteArrayElements(env, rgbaData, NULL);
    analyze(&recording, (unsigned char *) rgba, (*env)->GetArrayLength(env, rgbaData) / 4);
    (*env)->ReleaseByteArrayElements(env, rgbaData, rgba, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1addGifFrame(JNIEnv *env, jclass clazz, jbyteArray rgbaData, jint frameDelay) {
    jbyte *rgba = (*env)->GetByteArrayElements(env, rgbaData, NULL);
    add_frame(&recording, (unsigned char *) rgba, (*env)->GetArrayLength(env, rgbaData), frameDelay);
    (*env)->ReleaseByteArrayElements(env, rgbaData, rgba, JNI_ABORT);
}

/* Complete once every announced frame is in and the file is written. */
JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1persistGif(JNIEnv *env, jclass clazz) {
    int added = recording.frames, expected = recording.expected;
    int ok = finish(&recording) && added == expected;
    debug_log("GIF with %d of %d frames %s", added, expected, ok ? "written" : "failed");
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1saveFrame(JNIEnv *env, jclass clazz, jbyteArray rgbaData, jstring path, jint frameDelay) {
    jbyte *rgba = (*env)->GetByteArrayElements(env, rgbaData, NULL);
    save_frame(env, (unsigned char *) rgba, (*env)->GetArrayLength(env, rgbaData),
               capture_width, capture_height, path, frameDelay);
    (*env)->ReleaseByteArrayElements(env, rgbaData, rgba, JNI_ABORT);
}

/* A GL read-back: rows come bottom-up, and each 2x2 block is averaged unless noDownscale. */
JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1saveFrameFlip(JNIEnv *env, jclass clazz, jbyteArray rgbaData, jstring path, jint frameDelay, jboolean noDownscale) {
    int w = capture_width, h = capture_height, s = noDownscale ? 1 : 2;
    int ow = w / s, oh = h / s, x, y, c, dx, dy, sum;
    unsigned char *out, *in;
    jbyte *rgba;
    if ((*env)->GetArrayLength(env, rgbaData) < w * h * 4 || !(out = malloc(ow * oh * 4))) {
        debug_log("Frame does not fit %dx%d", w, h);
        return;
    }
    rgba = (*env)->GetByteArrayElements(env, rgbaData, NULL);
    in = (unsigned char *) rgba;
    for (y = 0; y < oh; y++) {
        for (x = 0; x < ow; x++) {
            for (c = 0; c < 4; c++) {
                for (sum = 0, dy = 0; dy < s; dy++) {
                    for (dx = 0; dx < s; dx++) {
                        sum += in[((h - 1 - (y * s + dy)) * w + x * s + dx) * 4 + c];
                    }
                }
                out[(y * ow + x) * 4 + c] = (unsigned char) (sum / (s * s));
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, rgbaData, rgba, JNI_ABORT);
    save_frame(env, out, ow * oh * 4, ow, oh, path, frameDelay);
    free(out);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebugLogger(JNIEnv *env, jclass clazz) {
    if (!jni_class) {
        log_method = (*env)->GetStaticMethodID(env, clazz, "log", "(Ljava/lang/String;)V");
        jni_class = (*env)->NewGlobalRef(env, clazz);
        (*env)->GetJavaVM(env, &vm);
    }
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebug(JNIEnv *env, jclass clazz, jboolean isDebug) {
    debug = isDebug;
}
