/*
 * Stand-in for the native library a4_whisper (whisper.cpp speech recognition and a CTranslate2 +
 * SentencePiece en->ru translator behind tv.aldaria.foundation.ui.LocalWhisperBridge), which no
 * registry serves. It checks the model files the way a loader would and lets the code run; it has
 * no engine: transcribe finds no speech ("[]") and translate returns nothing. See README.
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

/* No recognition engine: every block of 16 kHz mono samples yields no phrase. */
JNIEXPORT jbyteArray JNICALL BRIDGE(transcribe)(JNIEnv *env, jobject self, jlong handle, jfloatArray samples, jstring language) {
    if (!handle) {
        fail(env, "whisper: no model");
        return NULL;
    }
    return bytes(env, "[]");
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

JNIEXPORT jbyteArray JNICALL BRIDGE(translate)(JNIEnv *env, jobject self, jlong handle, jbyteArray utf8) {
    return bytes(env, "");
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
