/*
 * Record.c - JNI side of almetra.MyEnglish.utils.Record.
 *
 * Record.normalize(wavIn, wavOut) reads a 16-bit PCM WAV file (as written
 * by the app's capture code: 44-byte RIFF/WAVE header, format 1, one or two
 * channels, any sample rate), mixes it down to mono (average of channels),
 * resamples it to 16000 Hz with linear interpolation, scales it so that the
 * peak absolute sample reaches full scale (32767), and writes the result as
 * a 16 kHz mono 16-bit PCM WAV with a plain 44-byte header.
 *
 * Returns JNI_TRUE on success, JNI_FALSE if the input cannot be read or is
 * not a supported WAV, or if the output cannot be written. Short or garbage
 * input never crashes; all memory is freed on every path.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libRecord.so Record.c -lm
 */

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OUT_RATE    16000u
#define FULL_SCALE  32767.0
#define HEADER_SIZE 44u
/* RIFF sizes are 32-bit: never read more than this from the input. */
#define MAX_INPUT   0xFFFFFFFFul

static uint16_t rd16(const unsigned char *p)
{
    return (uint16_t)(p[0] | (p[1] << 8));
}

static uint32_t rd32(const unsigned char *p)
{
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) |
           ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static void wr16(unsigned char *p, uint16_t v)
{
    p[0] = (unsigned char)(v & 0xFF);
    p[1] = (unsigned char)(v >> 8);
}

static void wr32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char)(v & 0xFF);
    p[1] = (unsigned char)((v >> 8) & 0xFF);
    p[2] = (unsigned char)((v >> 16) & 0xFF);
    p[3] = (unsigned char)((v >> 24) & 0xFF);
}

/*
 * Reads a whole file into a malloc'ed buffer. Returns NULL on failure;
 * on success *len holds the number of bytes read.
 */
static unsigned char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    size_t cap = 0, n = 0;

    if (f == NULL)
        return NULL;

    for (;;) {
        size_t got;
        if (n == cap) {
            size_t ncap = cap ? cap * 2 : 65536;
            unsigned char *nbuf;
            if (ncap > MAX_INPUT)
                ncap = MAX_INPUT;
            if (ncap <= cap)            /* input too large */
                goto fail;
            nbuf = (unsigned char *)realloc(buf, ncap);
            if (nbuf == NULL)
                goto fail;
            buf = nbuf;
            cap = ncap;
        }
        got = fread(buf + n, 1, cap - n, f);
        n += got;
        if (got == 0) {
            if (ferror(f))
                goto fail;
            break;                      /* EOF */
        }
    }
    fclose(f);
    *len = n;
    if (buf == NULL)                    /* empty file */
        buf = (unsigned char *)malloc(1);
    return buf;

fail:
    fclose(f);
    free(buf);
    return NULL;
}

/*
 * Locates the fmt and data chunks. Handles the plain 44-byte header and,
 * tolerantly, extra chunks before "data". A data size of 0 or one that runs
 * past the end of the file means "the rest of the file".
 * Returns 0 on success, -1 if the input is not a supported WAV.
 */
static int parse_wav(const unsigned char *buf, size_t len,
                     unsigned *channels, uint32_t *rate,
                     size_t *data_off, size_t *data_len)
{
    size_t pos = 12;
    int have_fmt = 0, have_data = 0;

    if (len < 12 || memcmp(buf, "RIFF", 4) != 0 || memcmp(buf + 8, "WAVE", 4) != 0)
        return -1;

    while (pos + 8 <= len) {
        const unsigned char *id = buf + pos;
        uint32_t csize = rd32(buf + pos + 4);
        size_t body = pos + 8;
        size_t avail = len - body;

        if (memcmp(id, "fmt ", 4) == 0) {
            if (csize < 16 || avail < 16)
                return -1;
            if (rd16(buf + body) != 1)                   /* PCM only */
                return -1;
            *channels = rd16(buf + body + 2);
            *rate = rd32(buf + body + 4);
            if (*channels < 1 || *channels > 2 || *rate == 0 ||
                rd16(buf + body + 14) != 16)
                return -1;
            have_fmt = 1;
        } else if (memcmp(id, "data", 4) == 0) {
            *data_off = body;
            if (csize == 0 || (uint64_t)csize > (uint64_t)avail) {
                *data_len = avail;
                have_data = 1;
                break;                  /* size unusable: data runs to EOF */
            }
            *data_len = csize;
            have_data = 1;
            if (have_fmt)
                break;
        }

        /* next chunk (chunks are padded to an even size) */
        {
            uint64_t next = (uint64_t)body + csize + (csize & 1u);
            if (next > (uint64_t)len)
                break;
            pos = (size_t)next;
        }
    }

    return (have_fmt && have_data) ? 0 : -1;
}

static int write_wav(const char *path, const short *samples, uint32_t count)
{
    unsigned char hdr[HEADER_SIZE];
    uint32_t data_bytes = count * 2u;
    unsigned char *out = NULL;
    FILE *f;
    int ok;
    uint32_t i;

    memcpy(hdr, "RIFF", 4);
    wr32(hdr + 4, 36u + data_bytes);
    memcpy(hdr + 8, "WAVE", 4);
    memcpy(hdr + 12, "fmt ", 4);
    wr32(hdr + 16, 16);                 /* fmt chunk size */
    wr16(hdr + 20, 1);                  /* PCM */
    wr16(hdr + 22, 1);                  /* mono */
    wr32(hdr + 24, OUT_RATE);
    wr32(hdr + 28, OUT_RATE * 2u);      /* byte rate */
    wr16(hdr + 32, 2);                  /* block align */
    wr16(hdr + 34, 16);                 /* bits per sample */
    memcpy(hdr + 36, "data", 4);
    wr32(hdr + 40, data_bytes);

    if (count > 0) {
        out = (unsigned char *)malloc(data_bytes);
        if (out == NULL)
            return -1;
        for (i = 0; i < count; i++)
            wr16(out + 2u * i, (uint16_t)samples[i]);
    }

    f = fopen(path, "wb");
    if (f == NULL) {
        free(out);
        return -1;
    }
    ok = fwrite(hdr, 1, HEADER_SIZE, f) == HEADER_SIZE;
    if (ok && count > 0)
        ok = fwrite(out, 1, data_bytes, f) == data_bytes;
    if (fclose(f) != 0)
        ok = 0;
    free(out);
    return ok ? 0 : -1;
}

/* The conversion itself, on plain C strings. Returns 0 on success. */
static int normalize_file(const char *in_path, const char *out_path)
{
    unsigned char *buf;
    size_t len = 0, data_off = 0, data_len = 0;
    unsigned channels = 0;
    uint32_t rate = 0;
    size_t frames, i;
    uint64_t out_n64;
    uint32_t out_n;
    float *mono = NULL, *res = NULL;
    short *pcm = NULL;
    double peak = 0.0, scale;
    int rc = -1;

    buf = read_file(in_path, &len);
    if (buf == NULL)
        return -1;
    if (parse_wav(buf, len, &channels, &rate, &data_off, &data_len) != 0)
        goto done;

    frames = data_len / (2u * channels);     /* drop a trailing partial frame */

    /* output length: duration * 16000 */
    out_n64 = frames == 0 ? 0
            : ((uint64_t)frames * OUT_RATE + rate / 2u) / rate;
    if (frames > 0 && out_n64 == 0)
        out_n64 = 1;
    if (out_n64 > (0xFFFFFFFFull - 36u) / 2u)
        goto done;                           /* would not fit in a RIFF */
    out_n = (uint32_t)out_n64;

    if (frames > 0) {
        /* mix to mono */
        mono = (float *)malloc(frames * sizeof(float));
        if (mono == NULL)
            goto done;
        for (i = 0; i < frames; i++) {
            const unsigned char *p = buf + data_off + i * 2u * channels;
            if (channels == 2)
                mono[i] = ((float)(int16_t)rd16(p) + (float)(int16_t)rd16(p + 2)) * 0.5f;
            else
                mono[i] = (float)(int16_t)rd16(p);
        }
    }
    free(buf);
    buf = NULL;

    if (out_n > 0) {
        double step = (double)rate / (double)OUT_RATE;

        /* resample to 16 kHz by linear interpolation */
        res = (float *)malloc((size_t)out_n * sizeof(float));
        pcm = (short *)malloc((size_t)out_n * sizeof(short));
        if (res == NULL || pcm == NULL)
            goto done;
        for (i = 0; i < out_n; i++) {
            double pos = (double)i * step;
            size_t k = (size_t)pos;
            double frac, v;
            if (k >= frames - 1) {
                v = mono[frames - 1];
            } else {
                frac = pos - (double)k;
                v = mono[k] + (mono[k + 1] - mono[k]) * frac;
            }
            res[i] = (float)v;
            if (fabs(v) > peak)
                peak = fabs(v);
        }

        /* normalize the peak to full scale; silence stays silence */
        scale = peak > 0.0 ? FULL_SCALE / peak : 0.0;
        for (i = 0; i < out_n; i++) {
            double v = floor((double)res[i] * scale + 0.5);
            if (v > FULL_SCALE)
                v = FULL_SCALE;
            if (v < -FULL_SCALE)
                v = -FULL_SCALE;
            pcm[i] = (short)v;
        }
    }

    rc = write_wav(out_path, pcm, out_n);

done:
    free(buf);
    free(mono);
    free(res);
    free(pcm);
    return rc;
}

JNIEXPORT jboolean JNICALL
Java_almetra_MyEnglish_utils_Record_normalize(JNIEnv *env, jclass clazz,
                                              jstring wavIn, jstring wavOut)
{
    const char *in_path, *out_path;
    int rc;

    (void)clazz;
    if (wavIn == NULL || wavOut == NULL)
        return JNI_FALSE;

    in_path = (*env)->GetStringUTFChars(env, wavIn, NULL);
    if (in_path == NULL)
        return JNI_FALSE;                    /* OutOfMemoryError pending */
    out_path = (*env)->GetStringUTFChars(env, wavOut, NULL);
    if (out_path == NULL) {
        (*env)->ReleaseStringUTFChars(env, wavIn, in_path);
        return JNI_FALSE;
    }

    rc = normalize_file(in_path, out_path);

    (*env)->ReleaseStringUTFChars(env, wavOut, out_path);
    (*env)->ReleaseStringUTFChars(env, wavIn, in_path);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}
