/*
 * Stand-in for libmidnight_llama.so, the on-device language-model engine behind
 * com.renvotro.midnightmessenger.personalai.LlamaNative. The real engine (a GGUF model
 * runtime) can't be had here; this library only lets the app's load / generate / cancel /
 * free path run. It is no language model.
 *
 * nativeLoad accepts a readable file that starts with the GGUF magic and returns a handle.
 * nativeGenerate reads the ChatML prompt's user turn and answers with the text the person
 * wrote there: after "What I've started typing: " or "What I want to say: " when the turn
 * has them, else the whole turn (an edit request gets its draft back unchanged), cut to
 * maxTokens words. temperature and seed are accepted and not used. nativeCancel stops a
 * running generation between words.
 *
 * Build (host library for tests and the JVM):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       stubs/llama/llama_stub.c -o <dir on java.library.path>/libmidnight_llama.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    volatile int cancelled;
    int context_tokens;
} model_t;

JNIEXPORT void JNICALL
Java_com_renvotro_midnightmessenger_personalai_LlamaNative_nativeInit(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}

JNIEXPORT jlong JNICALL
Java_com_renvotro_midnightmessenger_personalai_LlamaNative_nativeLoad(
    JNIEnv *env, jclass cls, jstring jpath, jint context_tokens, jint threads) {
    (void) cls; (void) threads;
    if (jpath == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return 0;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (f == NULL) return 0;
    char magic[4] = {0};
    size_t got = fread(magic, 1, 4, f);
    fclose(f);
    if (got != 4 || memcmp(magic, "GGUF", 4) != 0) return 0;
    model_t *m = calloc(1, sizeof *m);
    if (m == NULL) return 0;
    m->context_tokens = context_tokens;
    return (jlong) (intptr_t) m;
}

/* The user turn of a ChatML prompt: between "<|im_start|>user\n" and the next "<|im_end|>". */
static const char *user_turn(const char *prompt, size_t *len) {
    const char *open = "<|im_start|>user\n";
    const char *start = strstr(prompt, open);
    if (start == NULL) { *len = strlen(prompt); return prompt; }
    start += strlen(open);
    const char *end = strstr(start, "<|im_end|>");
    *len = end == NULL ? strlen(start) : (size_t) (end - start);
    return start;
}

/* The rest of the line after [label] inside text[0..len), or NULL. */
static const char *after_label(const char *text, size_t len, const char *label, size_t *out_len) {
    size_t l = strlen(label);
    for (size_t i = 0; i + l <= len; i++) {
        if ((i == 0 || text[i - 1] == '\n') && memcmp(text + i, label, l) == 0) {
            const char *v = text + i + l;
            size_t n = 0;
            while (v + n < text + len && v[n] != '\n') n++;
            *out_len = n;
            return n > 0 ? v : NULL;
        }
    }
    return NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvotro_midnightmessenger_personalai_LlamaNative_nativeGenerate(
    JNIEnv *env, jclass cls, jlong handle, jbyteArray jprompt, jint max_tokens, jfloat temperature, jint seed) {
    (void) cls; (void) temperature; (void) seed;
    model_t *m = (model_t *) (intptr_t) handle;
    if (m == NULL || jprompt == NULL) return NULL;
    m->cancelled = 0;
    jsize n = (*env)->GetArrayLength(env, jprompt);
    char *prompt = malloc((size_t) n + 1);
    if (prompt == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, jprompt, 0, n, (jbyte *) prompt);
    prompt[n] = 0;

    size_t turn_len, text_len;
    const char *turn = user_turn(prompt, &turn_len);
    const char *text = after_label(turn, turn_len, "What I've started typing: ", &text_len);
    if (text == NULL) text = after_label(turn, turn_len, "What I want to say: ", &text_len);
    if (text == NULL) { text = turn; text_len = turn_len; }

    /* Copy word by word, up to max_tokens words, stopping when cancelled. */
    char *out = malloc(text_len + 1);
    size_t used = 0;
    int words = 0, in_word = 0;
    for (size_t i = 0; out != NULL && i < text_len && !m->cancelled; i++) {
        char c = text[i];
        int space = c == ' ' || c == '\n' || c == '\t' || c == '\r';
        if (!space && !in_word) {
            if (words >= max_tokens) break;
            words++;
        }
        in_word = !space;
        out[used++] = c;
    }
    while (used > 0 && (out[used - 1] == ' ' || out[used - 1] == '\n' || out[used - 1] == '\t' || out[used - 1] == '\r')) used--;
    jbyteArray result = NULL;
    if (out != NULL && !m->cancelled) {
        result = (*env)->NewByteArray(env, (jsize) used);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (const jbyte *) out);
    }
    if (out != NULL) { memset(out, 0, used); free(out); }
    memset(prompt, 0, (size_t) n);
    free(prompt);
    return result;
}

JNIEXPORT void JNICALL
Java_com_renvotro_midnightmessenger_personalai_LlamaNative_nativeCancel(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    model_t *m = (model_t *) (intptr_t) handle;
    if (m != NULL) m->cancelled = 1;
}

JNIEXPORT void JNICALL
Java_com_renvotro_midnightmessenger_personalai_LlamaNative_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    free((model_t *) (intptr_t) handle);
}
