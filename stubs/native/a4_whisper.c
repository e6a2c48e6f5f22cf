/*
 * Stand-in for the native library a4_whisper (whisper.cpp speech recognition and a CTranslate2 +
 * SentencePiece en->ru translator behind tv.aldaria.foundation.ui.LocalWhisperBridge), which no
 * registry serves. It checks the model files the way a loader would; it has no engine and hears no
 * words, but answers from its input: transcribe gives one segment for each stretch of the 16 kHz
 * samples whose level rises above silence (pauses of up to 0.3 s joined), timed from the samples in ms,
 * with a text made of the stretch's length and peak ("sound 3.0 s, peak 30%"); silence gives "[]".
 * translate gives back the text it is given. See README.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define BRIDGE(name) Java_tv_aldaria_foundation_ui_LocalWhisperBridge_##name

static volatile int aborted;

static void fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type) (*env)->ThrowNew(env, type, message);
}

static jbyteArray bytes(JNIEnv *env, const char *text) {
    jsize size = (jsize) strlen(text);
    jbyteArray out = (*env)->NewByteArray(env, size);
    if (out && size) (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *) text);
    return out;
}

static int is_file(const char *path) {
    struct stat info;
    return stat(path, &info) == 0 && S_ISREG(info.st_mode) && info.st_size > 0;
}

/* Opens a ggml model: the file must start with the ggml magic and whisper's 80 mel bins. */
JNIEXPORT jlong JNICALL BRIDGE(create)(JNIEnv *env, jobject self, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    int32_t header[12] = {0};
    FILE *file = fopen(path, "rb");
    size_t read = file ? fread(header, sizeof(int32_t), 12, file) : 0;
    if (file) fclose(file);
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (read != 12 || header[0] != 0x67676d6c || header[10] != 80) {
        fail(env, "whisper: not a ggml model");
        return 0;
    }
    int32_t *model = malloc(sizeof(header));
    memcpy(model, header, sizeof(header));
    aborted = 0;
    return (jlong) (intptr_t) model;
}

JNIEXPORT void JNICALL BRIDGE(release)(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT void JNICALL BRIDGE(abort)(JNIEnv *env, jobject self) {
    aborted = 1;
}

#define WINDOW 160 /* 10 ms of 16 kHz samples */
#define PAUSE 30    /* quiet windows that end a stretch */
#define SILENCE 0.01 /* RMS level of a window, of full scale */

/* Measures the level of each 10 ms window: a stretch of windows above SILENCE is one segment. */
JNIEXPORT jbyteArray JNICALL BRIDGE(transcribe)(JNIEnv *env, jobject self, jlong handle, jfloatArray samples, jstring language) {
    if (!handle) {
        fail(env, "whisper: no model");
        return NULL;
    }
    jsize windows = (*env)->GetArrayLength(env, samples) / WINDOW;
    float *pcm = (*env)->GetFloatArrayElements(env, samples, NULL);
    /* Every segment but the last is followed by more than PAUSE windows; 96 bytes hold one. */
    char *json = malloc((size_t) (windows / (PAUSE + 1) + 1) * 96 + 3), *end = json;
    int first = -1, last = -1;
    float peak = 0;
    *end++ = '[';
    for (int w = 0; w <= windows; w++) {
        double power = 0;
        float top = 0;
        for (int i = 0; w < windows && i < WINDOW; i++) {
            float sample = pcm[w * WINDOW + i], size = sample < 0 ? -sample : sample;
            power += sample * sample;
            if (size > top) top = size;
        }
        if (w < windows && power / WINDOW > SILENCE * SILENCE) {
            if (first < 0) first = w, peak = 0;
            if (top > peak) peak = top;
            last = w;
        } else if (first >= 0 && (w == windows || w - last > PAUSE)) {
            int length = (last + 1 - first) * WINDOW;
            end += sprintf(end, "%s{\"start\":%d,\"end\":%d,\"text\":\"sound %d.%d s, peak %d%%\"}",
                end[-1] == '[' ? "" : ",", first * WINDOW / 16, (last + 1) * WINDOW / 16,
                length / 16000, length / 1600 % 10, (int) (peak * 100 + .5f));
            first = -1;
        }
    }
    strcpy(end, "]");
    (*env)->ReleaseFloatArrayElements(env, samples, pcm, JNI_ABORT);
    jbyteArray out = bytes(env, json);
    free(json);
    return out;
}

/* The translator needs the CTranslate2 model folder and the SentencePiece tokenizer. */
JNIEXPORT jlong JNICALL BRIDGE(createTranslator)(JNIEnv *env, jobject self, jstring modelDir, jstring tokenizerPath) {
    const char *dir = (*env)->GetStringUTFChars(env, modelDir, NULL);
    const char *tokenizer = (*env)->GetStringUTFChars(env, tokenizerPath, NULL);
    char model[4096];
    snprintf(model, sizeof(model), "%s/model.bin", dir);
    int ok = is_file(model) && is_file(tokenizer);
    (*env)->ReleaseStringUTFChars(env, modelDir, dir);
    (*env)->ReleaseStringUTFChars(env, tokenizerPath, tokenizer);
    if (!ok) {
        fail(env, "translator: model.bin or sentencepiece.model missing");
        return 0;
    }
    return (jlong) (intptr_t) calloc(1, 1);
}

JNIEXPORT void JNICALL BRIDGE(releaseTranslator)(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}

/* No translation model: the text comes back as given. */
JNIEXPORT jbyteArray JNICALL BRIDGE(translate)(JNIEnv *env, jobject self, jlong handle, jbyteArray utf8) {
    return utf8;
}

JNIEXPORT jstring JNICALL BRIDGE(nativeAbi)(JNIEnv *env, jobject self) {
#if defined(__x86_64__)
    return (*env)->NewStringUTF(env, "stand-in x86_64");
#elif defined(__aarch64__)
    return (*env)->NewStringUTF(env, "stand-in arm64-v8a");
#else
    return (*env)->NewStringUTF(env, "stand-in");
#endif
}
