/*
 * Stand-in for libmidnight_sskr.so: the JNI functions that
 * com.renvotro.midnightmessenger.signalpilot.SskrNative declares, written for this project.
 *
 * It does the real work of SSKR (Sharded Secret Key Reconstruction) with a single group:
 * Shamir secret sharing over GF(2^8) (the AES field, x^8 + x^4 + x^3 + x + 1) in the layout
 * of the published SSKR format: the polynomial passes through the secret at x = 255 and
 * through a check value at x = 254 whose first 4 bytes are HMAC-SHA256(key = its other
 * bytes, message = secret); the first threshold - 2 shares are random, the rest interpolated.
 * Each shard is 5 metadata bytes (identifier[2], group threshold/count = 0, member
 * threshold - 1, member index) followed by the share value.
 *
 * All randomness comes from the pool the caller hands in (SecureRandom bytes), in order:
 * the 2-byte identifier, then the random shares, then the check value's random bytes.
 *
 * Build (host library for tests and the JVM):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       stubs/sskr/sskr.c -o <dir on java.library.path>/libmidnight_sskr.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SHARDS 16
#define MIN_SECRET 16
#define MAX_SECRET 32
#define META 5
#define SECRET_X 255
#define DIGEST_X 254

/* ---------------------------------------------------------------- GF(256) */

static uint8_t gf_exp[510];
static uint8_t gf_log[256];
static int gf_ready = 0;

static void gf_init(void) {
    if (gf_ready) return;
    uint8_t x = 1;
    for (int i = 0; i < 255; i++) {
        gf_exp[i] = x;
        gf_log[x] = (uint8_t) i;
        /* multiply by the generator 3: x*2 ^ x, reduced by 0x11B */
        uint8_t twice = (uint8_t) ((x << 1) ^ ((x & 0x80) ? 0x1B : 0));
        x = (uint8_t) (twice ^ x);
    }
    for (int i = 255; i < 510; i++) gf_exp[i] = gf_exp[i - 255];
    gf_ready = 1;
}

static uint8_t gf_mul(uint8_t a, uint8_t b) {
    if (a == 0 || b == 0) return 0;
    return gf_exp[gf_log[a] + gf_log[b]];
}

static uint8_t gf_div(uint8_t a, uint8_t b) {
    if (a == 0) return 0;
    return gf_exp[(gf_log[a] + 255 - gf_log[b]) % 255];
}

/* The polynomial through (xs[i], ys[i]), i < n, evaluated at x, byte by byte. */
static int interpolate(int n, const uint8_t *xs, const uint8_t *const *ys, size_t len, uint8_t x, uint8_t *out) {
    for (int i = 0; i < n; i++) {
        if (xs[i] == x) { memcpy(out, ys[i], len); return 0; }
        for (int j = i + 1; j < n; j++) if (xs[i] == xs[j]) return -1;
    }
    memset(out, 0, len);
    for (int i = 0; i < n; i++) {
        uint8_t basis = 1;
        for (int j = 0; j < n; j++) {
            if (j == i) continue;
            basis = gf_mul(basis, gf_div((uint8_t) (x ^ xs[j]), (uint8_t) (xs[i] ^ xs[j])));
        }
        for (size_t k = 0; k < len; k++) out[k] ^= gf_mul(ys[i][k], basis);
    }
    return 0;
}

/* ---------------------------------------------------------------- SHA-256 / HMAC */

typedef struct { uint32_t h[8]; uint8_t buf[64]; uint64_t bits; size_t fill; } sha256_t;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2,
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_t *s, const uint8_t *p) {
    uint32_t w[64];
    for (int i = 0; i < 16; i++)
        w[i] = ((uint32_t) p[4 * i] << 24) | ((uint32_t) p[4 * i + 1] << 16) | ((uint32_t) p[4 * i + 2] << 8) | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = s->h[0], b = s->h[1], c = s->h[2], d = s->h[3], e = s->h[4], f = s->h[5], g = s->h[6], h = s->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d;
    s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha256_init(sha256_t *s) {
    static const uint32_t H0[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19,
    };
    memcpy(s->h, H0, sizeof H0);
    s->bits = 0;
    s->fill = 0;
}

static void sha256_update(sha256_t *s, const uint8_t *p, size_t n) {
    s->bits += (uint64_t) n * 8;
    while (n > 0) {
        size_t take = 64 - s->fill < n ? 64 - s->fill : n;
        memcpy(s->buf + s->fill, p, take);
        s->fill += take; p += take; n -= take;
        if (s->fill == 64) { sha256_block(s, s->buf); s->fill = 0; }
    }
}

static void sha256_final(sha256_t *s, uint8_t out[32]) {
    uint64_t bits = s->bits;
    uint8_t pad = 0x80, zero = 0, len[8];
    sha256_update(s, &pad, 1);
    while (s->fill != 56) sha256_update(s, &zero, 1);
    for (int i = 0; i < 8; i++) len[i] = (uint8_t) (bits >> (56 - 8 * i));
    sha256_update(s, len, 8);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = (uint8_t) (s->h[i] >> 24); out[4 * i + 1] = (uint8_t) (s->h[i] >> 16);
        out[4 * i + 2] = (uint8_t) (s->h[i] >> 8); out[4 * i + 3] = (uint8_t) s->h[i];
    }
    memset(s, 0, sizeof *s);
}

/* HMAC-SHA256 with a key of at most 64 bytes (the check value's random part is at most 28). */
static void hmac_sha256(const uint8_t *key, size_t key_len, const uint8_t *msg, size_t msg_len, uint8_t out[32]) {
    uint8_t k[64] = {0}, pad[64], inner[32];
    memcpy(k, key, key_len);
    sha256_t s;
    for (int i = 0; i < 64; i++) pad[i] = (uint8_t) (k[i] ^ 0x36);
    sha256_init(&s); sha256_update(&s, pad, 64); sha256_update(&s, msg, msg_len); sha256_final(&s, inner);
    for (int i = 0; i < 64; i++) pad[i] = (uint8_t) (k[i] ^ 0x5c);
    sha256_init(&s); sha256_update(&s, pad, 64); sha256_update(&s, inner, 32); sha256_final(&s, out);
    memset(k, 0, sizeof k); memset(pad, 0, sizeof pad); memset(inner, 0, sizeof inner);
}

/* The check value's first 4 bytes: HMAC-SHA256 keyed by its remaining bytes, over the secret. */
static void check_digest(const uint8_t *random, size_t random_len, const uint8_t *secret, size_t len, uint8_t out[4]) {
    uint8_t mac[32];
    hmac_sha256(random, random_len, secret, len, mac);
    memcpy(out, mac, 4);
    memset(mac, 0, sizeof mac);
}

/* ---------------------------------------------------------------- Shamir split / recover */

typedef struct { const uint8_t *bytes; size_t len; size_t used; } pool_t;

static int take(pool_t *pool, uint8_t *out, size_t n) {
    if (pool->used + n > pool->len) return -1;
    memcpy(out, pool->bytes + pool->used, n);
    pool->used += n;
    return 0;
}

/* count shares of len bytes each into out (count * len), any threshold of which recover secret. */
static int split_secret(int threshold, int count, const uint8_t *secret, size_t len, uint8_t *out, pool_t *pool) {
    if (threshold == 1) {
        for (int i = 0; i < count; i++) memcpy(out + i * len, secret, len);
        return 0;
    }
    uint8_t xs[MAX_SHARDS];
    const uint8_t *ys[MAX_SHARDS];
    uint8_t digest[MAX_SECRET];
    int n = 0;
    for (int i = 0; i < threshold - 2; i++, n++) {
        if (take(pool, out + i * len, len) != 0) return -1;
        xs[n] = (uint8_t) i;
        ys[n] = out + i * len;
    }
    if (take(pool, digest + 4, len - 4) != 0) return -1;
    check_digest(digest + 4, len - 4, secret, len, digest);
    xs[n] = DIGEST_X; ys[n] = digest; n++;
    xs[n] = SECRET_X; ys[n] = secret; n++;
    int rc = 0;
    for (int i = threshold - 2; i < count && rc == 0; i++)
        rc = interpolate(n, xs, ys, len, (uint8_t) i, out + i * len);
    memset(digest, 0, sizeof digest);
    return rc;
}

/* The secret from threshold shares (xs = member indexes); -1 when they don't combine. */
static int recover_secret(int threshold, const uint8_t *xs, const uint8_t *const *ys, size_t len, uint8_t *secret) {
    if (threshold == 1) { memcpy(secret, ys[0], len); return 0; }
    uint8_t digest[MAX_SECRET], check[4];
    if (interpolate(threshold, xs, ys, len, DIGEST_X, digest) != 0) return -1;
    if (interpolate(threshold, xs, ys, len, SECRET_X, secret) != 0) return -1;
    check_digest(digest + 4, len - 4, secret, len, check);
    int ok = memcmp(check, digest, 4) == 0;
    memset(digest, 0, sizeof digest);
    return ok ? 0 : -1;
}

/* ---------------------------------------------------------------- JNI */

static void throw_illegal(JNIEnv *env, const char *message) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvotro_midnightmessenger_signalpilot_SskrNative_generate(
    JNIEnv *env, jclass cls, jbyteArray jsecret, jint threshold, jint count, jbyteArray jpool) {
    (void) cls;
    gf_init();
    if (jsecret == NULL || jpool == NULL) { throw_illegal(env, "missing input"); return NULL; }
    jsize len = (*env)->GetArrayLength(env, jsecret);
    if (len < MIN_SECRET || len > MAX_SECRET || len % 2 != 0) { throw_illegal(env, "secret length"); return NULL; }
    if (count < 1 || count > MAX_SHARDS || threshold < 1 || threshold > count) { throw_illegal(env, "threshold or count"); return NULL; }

    jsize pool_len = (*env)->GetArrayLength(env, jpool);
    uint8_t *pool_bytes = malloc((size_t) pool_len);
    uint8_t secret[MAX_SECRET];
    uint8_t values[MAX_SHARDS * MAX_SECRET];
    size_t shard_len = (size_t) len + META;
    size_t total = shard_len * (size_t) count;
    uint8_t *shards = malloc(total);
    if (pool_bytes == NULL || shards == NULL) { free(pool_bytes); free(shards); throw_illegal(env, "out of memory"); return NULL; }
    (*env)->GetByteArrayRegion(env, jpool, 0, pool_len, (jbyte *) pool_bytes);
    (*env)->GetByteArrayRegion(env, jsecret, 0, len, (jbyte *) secret);
    pool_t pool = { pool_bytes, (size_t) pool_len, 0 };

    uint8_t id[2];
    int rc = take(&pool, id, 2);
    if (rc == 0) rc = split_secret(threshold, count, secret, (size_t) len, values, &pool);
    jbyteArray result = NULL;
    if (rc == 0) {
        for (int i = 0; i < count; i++) {
            uint8_t *s = shards + (size_t) i * shard_len;
            s[0] = id[0];
            s[1] = id[1];
            s[2] = 0;                                   /* group threshold - 1 = 0, group count - 1 = 0 */
            s[3] = (uint8_t) ((threshold - 1) & 0x0F);  /* group index 0, member threshold - 1 */
            s[4] = (uint8_t) (i & 0x0F);                /* member index */
            memcpy(s + META, values + (size_t) i * len, (size_t) len);
        }
        result = (*env)->NewByteArray(env, (jsize) total);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) total, (const jbyte *) shards);
    } else {
        throw_illegal(env, "random pool too small");
    }
    memset(secret, 0, sizeof secret);
    memset(values, 0, sizeof values);
    memset(shards, 0, total);
    memset(pool_bytes, 0, (size_t) pool_len);
    free(shards);
    free(pool_bytes);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvotro_midnightmessenger_signalpilot_SskrNative_combine(JNIEnv *env, jclass cls, jobjectArray jshards) {
    (void) cls;
    gf_init();
    if (jshards == NULL) { throw_illegal(env, "missing shards"); return NULL; }
    jsize n = (*env)->GetArrayLength(env, jshards);
    if (n < 1 || n > MAX_SHARDS) { throw_illegal(env, "shard count"); return NULL; }

    uint8_t shards[MAX_SHARDS][META + MAX_SECRET];
    size_t shard_len = 0;
    const char *problem = NULL;
    for (jsize i = 0; i < n && problem == NULL; i++) {
        jbyteArray a = (jbyteArray) (*env)->GetObjectArrayElement(env, jshards, i);
        if (a == NULL) { problem = "missing shard"; break; }
        jsize l = (*env)->GetArrayLength(env, a);
        if (i == 0) shard_len = (size_t) l;
        if ((size_t) l != shard_len || l < META + MIN_SECRET || l > META + MAX_SECRET || (l - META) % 2 != 0) problem = "shard size";
        else (*env)->GetByteArrayRegion(env, a, 0, l, (jbyte *) shards[i]);
        (*env)->DeleteLocalRef(env, a);
    }
    size_t len = shard_len - META;
    int threshold = 0;
    uint8_t xs[MAX_SHARDS];
    const uint8_t *ys[MAX_SHARDS];
    if (problem == NULL) {
        threshold = (shards[0][3] & 0x0F) + 1;
        for (jsize i = 0; i < n && problem == NULL; i++) {
            const uint8_t *s = shards[i];
            if (s[0] != shards[0][0] || s[1] != shards[0][1] || s[3] != shards[0][3]) problem = "shards come from different splits";
            else if (s[2] != 0 || (s[3] & 0xF0) != 0 || (s[4] & 0xF0) != 0) problem = "not a single-group shard";
            xs[i] = (uint8_t) (s[4] & 0x0F);
            ys[i] = s + META;
            for (jsize j = 0; j < i; j++) if (xs[j] == xs[i]) problem = "duplicate shard";
        }
        if (problem == NULL && n < threshold) problem = "not enough shards";
    }
    jbyteArray result = NULL;
    if (problem == NULL) {
        uint8_t secret[MAX_SECRET];
        if (recover_secret(threshold, xs, ys, len, secret) != 0) {
            problem = "shards do not combine";
        } else {
            result = (*env)->NewByteArray(env, (jsize) len);
            if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) secret);
        }
        memset(secret, 0, sizeof secret);
    }
    memset(shards, 0, sizeof shards);
    if (problem != NULL) throw_illegal(env, problem);
    return result;
}
