/*
 * Stand-in for libidev_enc, the native crypto library behind com.cyritro.enc.EncryptUtil's
 * native methods (System.loadLibrary("idev_enc")). The original can't be had; this is the
 * project's own JNI library, written from the Java callers (enc.KeyPairStore, enc.SecurePrefs,
 * transport.PairingSession/EncryptionLayer/SrpClient/CryptoUtils/PairingKeyStore,
 * iot.protocol.Crypto), doing the cryptography with libsodium (ChaCha20-Poly1305, Ed25519,
 * X25519) and OpenSSL's libcrypto (SRP-6a big numbers, SHA-512).
 *
 * Contracts (argument positions as the callers pass them; the Java parameter names of seal,
 * seal_nonce8, ed25519Sign and ed25519SignOpen do not match what is passed):
 *  aeadEncrypt(key32, plain, nonce, ad)        IETF ChaCha20-Poly1305 -> cipher || 16-byte tag
 *  seal(key32, plain, nonce)                   the same with empty ad
 *  aeadChacha20Poly1305Open(key32, enc, encLen, nonce, ad)  opens enc[0..encLen) -> plain, or null
 *    The IETF nonce is 12 bytes; a shorter one (the callers pass 8 bytes or none) is right-aligned
 *    after zero bytes: 8-byte n -> 00 00 00 00 || n; empty -> twelve zero bytes.
 *  seal_nonce8 / aeadChacha20Poly1305Open_nonce8: the same with the original (draft-agl)
 *    construction and its 8-byte nonce (a shorter nonce is right-aligned after zero bytes).
 *  ed25519PublicKey(seed32) -> pk32; ed25519Sign(msg, seed32, pk32) -> detached 64-byte signature
 *    (null if pk does not belong to seed); ed25519SignOpen(msg, pk32, sig64) -> 0 valid, -1 not.
 *  curveDonna(scalar32, point32 | null) -> X25519(scalar, point or base point 9), 32 bytes, as
 *    curve25519-donna: the scalar is clamped, a low-order point gives 32 zero bytes.
 *  SRP-6a client (group code 9 = RFC 5054 3072-bit group, g = 5, H = SHA-512), see srp_* below.
 * Every method returns null (int: -1 / 0, boolean: false) on a null argument or a bad length.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <sodium.h>
#include <openssl/bn.h>
#include <openssl/evp.h>

static volatile int logging = 0;

#define LOG(...) do { if (logging) { fprintf(stderr, "idev_enc: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm; (void) reserved;
    if (sodium_init() < 0) return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* ---- byte array helpers ---- */

typedef struct { unsigned char *p; jsize n; int ok; } bytes;

/* Copies a Java byte[] (first max(0,limit) bytes if limit >= 0); ok = 0 for null. */
static bytes get_bytes(JNIEnv *env, jbyteArray a, jint limit)
{
    bytes b = { NULL, 0, 0 };
    if (a == NULL) return b;
    b.n = (*env)->GetArrayLength(env, a);
    if (limit >= 0) {
        if (limit > b.n) return b;
        b.n = limit;
    }
    b.p = malloc(b.n ? (size_t) b.n : 1);
    if (b.p == NULL) return b;
    (*env)->GetByteArrayRegion(env, a, 0, b.n, (jbyte *) b.p);
    b.ok = 1;
    return b;
}

static void free_bytes(bytes *b)
{
    if (b->p) { sodium_memzero(b->p, b->n ? (size_t) b->n : 1); free(b->p); }
    b->p = NULL;
}

static jbyteArray new_array(JNIEnv *env, const unsigned char *p, size_t n)
{
    jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
    if (out != NULL && n > 0) (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) p);
    return out;
}

/* Right-aligns a nonce of at most size bytes after zero bytes; 0 if it is too long or null. */
static int pad_nonce(unsigned char *out, size_t size, const bytes *nonce)
{
    if (!nonce->ok || (size_t) nonce->n > size) return 0;
    memset(out, 0, size);
    memcpy(out + size - nonce->n, nonce->p, nonce->n);
    return 1;
}

/* ---- ChaCha20-Poly1305 ---- */

static jbyteArray aead_seal(JNIEnv *env, int ietf, jbyteArray key, jbyteArray plain,
                            jbyteArray nonce, jbyteArray ad)
{
    jbyteArray out = NULL;
    unsigned char npub[12];
    size_t nsize = ietf ? 12 : 8;
    bytes k = get_bytes(env, key, -1), m = get_bytes(env, plain, -1);
    bytes n = get_bytes(env, nonce, -1), a = get_bytes(env, ad, -1);
    if (ad == NULL) a.ok = 1;   /* no associated data */
    if (!k.ok || k.n != 32 || !m.ok || !a.ok || !pad_nonce(npub, nsize, &n)) {
        LOG("seal: bad arguments");
        goto done;
    }
    unsigned char *c = malloc((size_t) m.n + 16);
    unsigned long long clen = 0;
    if (c == NULL) goto done;
    if (ietf)
        crypto_aead_chacha20poly1305_ietf_encrypt(c, &clen, m.p, m.n, a.p, a.n, NULL, npub, k.p);
    else
        crypto_aead_chacha20poly1305_encrypt(c, &clen, m.p, m.n, a.p, a.n, NULL, npub, k.p);
    out = new_array(env, c, (size_t) clen);
    free(c);
done:
    free_bytes(&k); free_bytes(&m); free_bytes(&n); free_bytes(&a);
    return out;
}

static jbyteArray aead_open(JNIEnv *env, int ietf, jbyteArray key, jbyteArray enc, jint encLen,
                            jbyteArray nonce, jbyteArray ad)
{
    jbyteArray out = NULL;
    unsigned char npub[12];
    size_t nsize = ietf ? 12 : 8;
    bytes k = get_bytes(env, key, -1), c = get_bytes(env, enc, encLen < 0 ? 0 : encLen);
    bytes n = get_bytes(env, nonce, -1), a = get_bytes(env, ad, -1);
    if (ad == NULL) a.ok = 1;
    if (!k.ok || k.n != 32 || !c.ok || encLen < 16 || !a.ok || !pad_nonce(npub, nsize, &n)) {
        LOG("open: bad arguments");
        goto done;
    }
    unsigned char *m = malloc((size_t) c.n);
    unsigned long long mlen = 0;
    int rc;
    if (m == NULL) goto done;
    if (ietf)
        rc = crypto_aead_chacha20poly1305_ietf_decrypt(m, &mlen, NULL, c.p, c.n, a.p, a.n, npub, k.p);
    else
        rc = crypto_aead_chacha20poly1305_decrypt(m, &mlen, NULL, c.p, c.n, a.p, a.n, npub, k.p);
    if (rc == 0) out = new_array(env, m, (size_t) mlen);
    else LOG("open: authentication failed");
    sodium_memzero(m, (size_t) c.n);
    free(m);
done:
    free_bytes(&k); free_bytes(&c); free_bytes(&n); free_bytes(&a);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_aeadEncrypt(JNIEnv *env, jclass cls,
        jbyteArray key, jbyteArray plain, jbyteArray nonce, jbyteArray ad)
{ (void) cls; return aead_seal(env, 1, key, plain, nonce, ad); }

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_seal(JNIEnv *env, jclass cls,
        jbyteArray key, jbyteArray plain, jbyteArray nonce)
{ (void) cls; return aead_seal(env, 1, key, plain, nonce, NULL); }

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_aeadChacha20Poly1305Open(JNIEnv *env,
        jclass cls, jbyteArray key, jbyteArray enc, jint encLen, jbyteArray nonce, jbyteArray ad)
{ (void) cls; return aead_open(env, 1, key, enc, encLen, nonce, ad); }

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_seal_1nonce8(JNIEnv *env, jclass cls,
        jbyteArray key, jbyteArray plain, jbyteArray nonce)
{ (void) cls; return aead_seal(env, 0, key, plain, nonce, NULL); }

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_aeadChacha20Poly1305Open_1nonce8(
        JNIEnv *env, jclass cls, jbyteArray key, jbyteArray enc, jint encLen, jbyteArray nonce,
        jbyteArray ad)
{ (void) cls; return aead_open(env, 0, key, enc, encLen, nonce, ad); }

/* ---- Ed25519 and X25519 ---- */

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_ed25519PublicKey(JNIEnv *env,
        jclass cls, jbyteArray seed)
{
    (void) cls;
    jbyteArray out = NULL;
    unsigned char pk[32], sk[64];
    bytes s = get_bytes(env, seed, -1);
    if (s.ok && s.n == 32 && crypto_sign_seed_keypair(pk, sk, s.p) == 0) out = new_array(env, pk, 32);
    else LOG("ed25519PublicKey: bad seed");
    sodium_memzero(sk, sizeof sk);
    free_bytes(&s);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_ed25519Sign(JNIEnv *env, jclass cls,
        jbyteArray message, jbyteArray seed, jbyteArray publicKey)
{
    (void) cls;
    jbyteArray out = NULL;
    unsigned char pk[32], sk[64], sig[64];
    bytes m = get_bytes(env, message, -1), s = get_bytes(env, seed, -1), p = get_bytes(env, publicKey, -1);
    if (!m.ok || !s.ok || s.n != 32 || crypto_sign_seed_keypair(pk, sk, s.p) != 0) {
        LOG("ed25519Sign: bad arguments");
    } else if (p.ok && (p.n != 32 || sodium_memcmp(p.p, pk, 32) != 0)) {
        LOG("ed25519Sign: public key does not belong to the private key");
    } else if (crypto_sign_detached(sig, NULL, m.p, m.n, sk) == 0) {
        out = new_array(env, sig, 64);
    }
    sodium_memzero(sk, sizeof sk);
    free_bytes(&m); free_bytes(&s); free_bytes(&p);
    return out;
}

JNIEXPORT jint JNICALL Java_com_cyritro_enc_EncryptUtil_ed25519SignOpen(JNIEnv *env, jclass cls,
        jbyteArray message, jbyteArray publicKey, jbyteArray signature)
{
    (void) cls;
    jint rc = -1;
    bytes m = get_bytes(env, message, -1), p = get_bytes(env, publicKey, -1), s = get_bytes(env, signature, -1);
    if (m.ok && p.ok && p.n == 32 && s.ok && s.n == 64)
        rc = crypto_sign_verify_detached(s.p, m.p, m.n, p.p) == 0 ? 0 : -1;
    if (rc != 0) LOG("ed25519SignOpen: signature refused");
    free_bytes(&m); free_bytes(&p); free_bytes(&s);
    return rc;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_curveDonna(JNIEnv *env, jclass cls,
        jbyteArray scalar, jbyteArray point)
{
    (void) cls;
    jbyteArray out = NULL;
    unsigned char q[32];
    bytes k = get_bytes(env, scalar, -1), p = get_bytes(env, point, -1);
    if (!k.ok || k.n != 32 || (point != NULL && (!p.ok || p.n != 32))) {
        LOG("curveDonna: bad arguments");
    } else {
        memset(q, 0, sizeof q);
        if (point == NULL) crypto_scalarmult_base(q, k.p);
        else if (crypto_scalarmult(q, k.p, p.p) != 0) memset(q, 0, sizeof q);   /* low order */
        out = new_array(env, q, 32);
        sodium_memzero(q, sizeof q);
    }
    free_bytes(&k); free_bytes(&p);
    return out;
}

JNIEXPORT void JNICALL Java_com_cyritro_enc_EncryptUtil_setLoggingEnabled(JNIEnv *env, jclass cls,
        jboolean enable)
{
    (void) env; (void) cls;
    logging = enable ? 1 : 0;
}

/* ---- SRP-6a client ----
 * Group code 9: N = the RFC 5054 3072-bit prime (the same prime as RFC 3526 group 15), g = 5,
 * H = SHA-512, L = 384 (bytes of N), PAD(X) = X big-endian left-padded with zeros to L bytes:
 *   x = H(salt | H(I | ":" | P))          I, P as UTF-8
 *   k = H(N | PAD(g))                     A = g^a mod N, a = 256 random bits, sent as PAD(A)
 *   u = H(PAD(A) | PAD(B))                S = (B - k*g^x)^(a + u*x) mod N
 *   K = H(PAD(S))  (computeKey's result)  M1 = H(PAD(A) | PAD(B) | PAD(S))  (respond's result)
 *   M2 = H(PAD(A) | PAD(M1) | PAD(S))     (verify compares it as an unsigned integer)
 * These are Bouncy Castle's SRP6Client/SRP6Server formulas, so a detector can use SRP6Server.
 */

#define SRP_GROUP 9
#define SRP_L 384
#define SRP_H 64

typedef struct {
    unsigned char *user, *pass, *salt;
    size_t ulen, plen, slen;
    int group;                              /* 0 until setParams succeeds */
    BIGNUM *a;                              /* private value, set by genPub */
    unsigned char A[SRP_L];
    int have_key;
    unsigned char K[SRP_H], M1[SRP_H], M2[SRP_H];
} srp_client;

static srp_client *client(jlong handle) { return (srp_client *) (intptr_t) handle; }

/* Java String -> UTF-8 bytes (String.getBytes("UTF-8")), malloc'ed. */
static unsigned char *utf8(JNIEnv *env, jstring s, size_t *len)
{
    if (s == NULL) return NULL;
    jclass sc = (*env)->GetObjectClass(env, s);
    jmethodID mid = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    if (mid == NULL || cs == NULL) return NULL;
    jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, mid, cs);
    if ((*env)->ExceptionCheck(env) || arr == NULL) return NULL;
    bytes b = get_bytes(env, arr, -1);
    *len = (size_t) b.n;
    return b.p;
}

static void replace(unsigned char **field, size_t *flen, unsigned char *value, size_t vlen)
{
    if (*field) { sodium_memzero(*field, *flen); free(*field); }
    *field = value;
    *flen = vlen;
}

static int pad(const BIGNUM *x, unsigned char out[SRP_L]) { return BN_bn2binpad(x, out, SRP_L) == SRP_L; }

/* H(parts...) with SHA-512 into out[64]. */
static int sha512(unsigned char out[SRP_H], int count, ...)
{
    va_list ap;
    int ok;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    ok = ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sha512(), NULL);
    va_start(ap, count);
    for (int i = 0; i < count; i++) {
        const unsigned char *p = va_arg(ap, const unsigned char *);
        size_t n = va_arg(ap, size_t);
        if (ok) ok = EVP_DigestUpdate(ctx, p, n);
    }
    va_end(ap);
    if (ok) ok = EVP_DigestFinal_ex(ctx, out, NULL);
    EVP_MD_CTX_free(ctx);
    return ok;
}

JNIEXPORT jlong JNICALL Java_com_cyritro_enc_EncryptUtil_newClient(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return (jlong) (intptr_t) calloc(1, sizeof(srp_client));
}

JNIEXPORT void JNICALL Java_com_cyritro_enc_EncryptUtil_setUsername(JNIEnv *env, jclass cls,
        jlong handle, jstring name)
{
    (void) cls;
    srp_client *c = client(handle);
    size_t n = 0;
    if (c == NULL) return;
    unsigned char *v = utf8(env, name, &n);
    replace(&c->user, &c->ulen, v, n);
    c->have_key = 0;
}

JNIEXPORT void JNICALL Java_com_cyritro_enc_EncryptUtil_setAuthPassword(JNIEnv *env, jclass cls,
        jlong handle, jstring password)
{
    (void) cls;
    srp_client *c = client(handle);
    size_t n = 0;
    if (c == NULL) return;
    unsigned char *v = utf8(env, password, &n);
    replace(&c->pass, &c->plen, v, n);
    c->have_key = 0;
}

/* Selects the group by its code and takes the salt; returns the code (9), or 0 on failure. */
JNIEXPORT jint JNICALL Java_com_cyritro_enc_EncryptUtil_setParams(JNIEnv *env, jclass cls,
        jlong handle, jint code, jbyteArray salt)
{
    (void) cls;
    srp_client *c = client(handle);
    if (c == NULL) return 0;
    c->group = 0;
    c->have_key = 0;
    bytes s = get_bytes(env, salt, -1);
    if (code != SRP_GROUP || !s.ok || s.n == 0) {
        LOG("setParams: unknown group %d or no salt", (int) code);
        free_bytes(&s);
        return 0;
    }
    replace(&c->salt, &c->slen, s.p, (size_t) s.n);
    c->group = code;
    return code;
}

static BIGNUM *group_N(void) { return BN_get_rfc3526_prime_3072(NULL); }

/* Draws a and returns PAD(A) (384 bytes); null unless mode is the code setParams returned. */
JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_genPub(JNIEnv *env, jclass cls,
        jlong handle, jint mode)
{
    (void) cls;
    srp_client *c = client(handle);
    jbyteArray out = NULL;
    if (c == NULL || c->group == 0 || mode != c->group) { LOG("genPub: no group"); return NULL; }
    unsigned char r[32];
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *N = group_N(), *g = BN_new(), *A = BN_new();
    randombytes_buf(r, sizeof r);
    BN_clear_free(c->a);
    c->a = BN_bin2bn(r, sizeof r, NULL);
    sodium_memzero(r, sizeof r);
    c->have_key = 0;
    if (ctx && N && g && A && c->a && BN_set_word(g, 5) && BN_mod_exp(A, g, c->a, N, ctx) && pad(A, c->A))
        out = new_array(env, c->A, SRP_L);
    BN_CTX_free(ctx); BN_free(N); BN_free(g); BN_free(A);
    return out;
}

/* Takes the server's B; computes S and returns K = H(PAD(S)) (64 bytes), or null. */
JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_computeKey(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray serverB, jint code)
{
    (void) cls;
    srp_client *c = client(handle);
    jbyteArray out = NULL;
    if (c == NULL || c->group == 0 || code != c->group || c->a == NULL || c->user == NULL || c->pass == NULL) {
        LOG("computeKey: client not ready");
        return NULL;
    }
    c->have_key = 0;
    bytes b = get_bytes(env, serverB, -1);
    unsigned char Bp[SRP_L], Sp[SRP_L], gp[SRP_L], Np[SRP_L], M1p[SRP_L], h[SRP_H];
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *N = group_N(), *g = BN_new(), *B = NULL, *k = NULL, *u = NULL, *x = NULL;
    BIGNUM *t = BN_new(), *e = BN_new(), *S = BN_new();
    int ok = b.ok && b.n > 0 && ctx && N && g && t && e && S && BN_set_word(g, 5)
        && (B = BN_bin2bn(b.p, b.n, NULL)) != NULL
        && BN_num_bytes(B) <= SRP_L && BN_mod(t, B, N, ctx) && !BN_is_zero(t)   /* B % N != 0 */
        && pad(B, Bp) && pad(N, Np) && pad(g, gp)
        /* k = H(N | PAD(g)) */
        && sha512(h, 2, Np, (size_t) SRP_L, gp, (size_t) SRP_L) && (k = BN_bin2bn(h, SRP_H, NULL)) != NULL
        /* u = H(PAD(A) | PAD(B)) */
        && sha512(h, 2, c->A, (size_t) SRP_L, Bp, (size_t) SRP_L) && (u = BN_bin2bn(h, SRP_H, NULL)) != NULL
        && !BN_is_zero(u)
        /* x = H(salt | H(I | ":" | P)) */
        && sha512(h, 3, c->user, c->ulen, (const unsigned char *) ":", (size_t) 1, c->pass, c->plen)
        && sha512(h, 2, c->salt, c->slen, h, (size_t) SRP_H) && (x = BN_bin2bn(h, SRP_H, NULL)) != NULL
        /* S = (B - k * g^x) ^ (a + u * x) mod N */
        && BN_mod_exp(t, g, x, N, ctx) && BN_mod_mul(t, k, t, N, ctx) && BN_mod_sub(t, B, t, N, ctx)
        && BN_mul(e, u, x, ctx) && BN_add(e, e, c->a) && BN_mod_exp(S, t, e, N, ctx) && pad(S, Sp)
        /* K = H(PAD(S)); M1 = H(PAD(A) | PAD(B) | PAD(S)); M2 = H(PAD(A) | PAD(M1) | PAD(S)) */
        && sha512(c->K, 1, Sp, (size_t) SRP_L)
        && sha512(c->M1, 3, c->A, (size_t) SRP_L, Bp, (size_t) SRP_L, Sp, (size_t) SRP_L);
    if (ok) {
        memset(M1p, 0, SRP_L);
        memcpy(M1p + SRP_L - SRP_H, c->M1, SRP_H);
        ok = sha512(c->M2, 3, c->A, (size_t) SRP_L, M1p, (size_t) SRP_L, Sp, (size_t) SRP_L);
    }
    if (ok) {
        c->have_key = 1;
        out = new_array(env, c->K, SRP_H);
    } else {
        LOG("computeKey: bad server value");
    }
    sodium_memzero(Sp, sizeof Sp); sodium_memzero(h, sizeof h);
    BN_CTX_free(ctx); BN_free(N); BN_free(g); BN_free(B); BN_free(k); BN_free(u);
    BN_clear_free(x); BN_clear_free(t); BN_clear_free(e); BN_clear_free(S);
    free_bytes(&b);
    return out;
}

/* Returns the client proof M1 (64 bytes) once computeKey succeeded, else null. */
JNIEXPORT jbyteArray JNICALL Java_com_cyritro_enc_EncryptUtil_respond(JNIEnv *env, jclass cls,
        jlong handle, jint code)
{
    (void) cls;
    srp_client *c = client(handle);
    if (c == NULL || !c->have_key || code != c->group) { LOG("respond: no key"); return NULL; }
    return new_array(env, c->M1, SRP_H);
}

/* True when the server proof, read as an unsigned big-endian integer, equals M2. */
JNIEXPORT jboolean JNICALL Java_com_cyritro_enc_EncryptUtil_verify(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray serverProof)
{
    (void) cls;
    srp_client *c = client(handle);
    if (c == NULL || !c->have_key) { LOG("verify: no key"); return JNI_FALSE; }
    bytes p = get_bytes(env, serverProof, -1);
    jboolean ok = JNI_FALSE;
    if (p.ok) {
        jsize lead = 0;
        while (lead < p.n && p.p[lead] == 0) lead++;
        unsigned char got[SRP_H];
        if (p.n - lead <= SRP_H) {
            memset(got, 0, SRP_H);
            memcpy(got + SRP_H - (p.n - lead), p.p + lead, (size_t) (p.n - lead));
            ok = sodium_memcmp(got, c->M2, SRP_H) == 0 ? JNI_TRUE : JNI_FALSE;
        }
    }
    if (!ok) LOG("verify: server proof refused");
    free_bytes(&p);
    return ok;
}
