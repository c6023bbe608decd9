/*
 * Stand-in for libmidnight_bergamot.so, the on-device translation engine (Bergamot/Marian)
 * behind com.renvotro.midnightmessenger.translate.BergamotNative. The real engine can't be had
 * here; this library lets the app's open / translate / close path run. It translates nothing.
 *
 * nativeOpen checks that the model, shortlist and vocabulary files are readable, non-empty
 * files and returns a handle for them (0 when one is missing). nativeTranslate answers null,
 * which the app reports as "translation unavailable". nativeClose frees the handle.
 *
 * Build (host library for tests and the JVM):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       stubs/bergamot/bergamot_stub.c -o <dir on java.library.path>/libmidnight_bergamot.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/stat.h>

typedef struct {
    int files;
} engine_t;

/* A readable, non-empty regular file. */
static int usable_file(JNIEnv *env, jstring jpath) {
    if (jpath == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return 0;
    struct stat st;
    int ok = stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok;
}

JNIEXPORT jlong JNICALL
Java_com_renvotro_midnightmessenger_translate_BergamotNative_nativeOpen(
    JNIEnv *env, jclass cls, jstring model, jstring shortlist, jstring src_vocab, jstring trg_vocab) {
    (void) cls;
    if (!usable_file(env, model) || !usable_file(env, shortlist) ||
        !usable_file(env, src_vocab) || !usable_file(env, trg_vocab)) return 0;
    engine_t *engine = calloc(1, sizeof(engine_t));
    if (engine == NULL) return 0;
    engine->files = 4;
    return (jlong) (intptr_t) engine;
}

JNIEXPORT jobjectArray JNICALL
Java_com_renvotro_midnightmessenger_translate_BergamotNative_nativeTranslate(
    JNIEnv *env, jclass cls, jlong handle, jobjectArray texts) {
    (void) env; (void) cls; (void) handle; (void) texts;
    /* No translation model runs here. */
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_renvotro_midnightmessenger_translate_BergamotNative_nativeClose(
    JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    free((void *) (intptr_t) handle);
}
