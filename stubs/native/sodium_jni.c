/*
 * Stand-in for "sodiumjni", the JNI glue library of libsodium-jni 2.0.2
 * (org.libsodium.jni.SodiumJNI), which the served jar does not carry for this machine.
 * Only the natives the ble code reaches (through Sodium and SodiumJNI) and NaCl.sodium()'s
 * sodium_init are here; each hands on to the system libsodium (Debian's libsodium-dev).
 */
#include <jni.h>
#include <string.h>
#include <sodium.h>

#define JNI(name) JNICALL Java_org_libsodium_jni_SodiumJNI_##name

static unsigned char *bytes(JNIEnv *env, jbyteArray a)
{
    return a ? (unsigned char *)(*env)->GetByteArrayElements(env, a, NULL) : NULL;
}

/* mode 0 copies back (output arrays), JNI_ABORT drops the copy (input arrays) */
static void release(JNIEnv *env, jbyteArray a, unsigned char *p, jint mode)
{
    if (a && p)
        (*env)->ReleaseByteArrayElements(env, a, (jbyte *)p, mode);
}

JNIEXPORT jint JNI(sodium_1init)(JNIEnv *env, jclass cls)
{
    return sodium_init();
}

JNIEXPORT void JNI(randombytes)(JNIEnv *env, jclass cls, jbyteArray buf, jint size)
{
    unsigned char *b = bytes(env, buf);
    randombytes_buf(b, (size_t)size);
    release(env, buf, b, 0);
}

JNIEXPORT jint JNI(crypto_1box_1secretkeybytes)(JNIEnv *env, jclass cls)
{
    return (jint)crypto_box_secretkeybytes();
}

JNIEXPORT jint JNI(crypto_1box_1publickeybytes)(JNIEnv *env, jclass cls)
{
    return (jint)crypto_box_publickeybytes();
}

JNIEXPORT jint JNI(crypto_1box_1macbytes)(JNIEnv *env, jclass cls)
{
    return (jint)crypto_box_macbytes();
}

JNIEXPORT jint JNI(crypto_1scalarmult_1bytes)(JNIEnv *env, jclass cls)
{
    return (jint)crypto_scalarmult_bytes();
}

JNIEXPORT jint JNI(crypto_1scalarmult_1base)(JNIEnv *env, jclass cls, jbyteArray q, jbyteArray n)
{
    unsigned char *qp = bytes(env, q), *np = bytes(env, n);
    int rc = crypto_scalarmult_base(qp, np);
    release(env, n, np, JNI_ABORT);
    release(env, q, qp, 0);
    return rc;
}

JNIEXPORT jint JNI(crypto_1scalarmult)(JNIEnv *env, jclass cls, jbyteArray q, jbyteArray n, jbyteArray p)
{
    unsigned char *qp = bytes(env, q), *np = bytes(env, n), *pp = bytes(env, p);
    int rc = crypto_scalarmult(qp, np, pp);
    release(env, p, pp, JNI_ABORT);
    release(env, n, np, JNI_ABORT);
    release(env, q, qp, 0);
    return rc;
}

JNIEXPORT jint JNI(crypto_1generichash_1bytes)(JNIEnv *env, jclass cls)
{
    return (jint)crypto_generichash_bytes();
}

JNIEXPORT jint JNI(crypto_1generichash_1statebytes)(JNIEnv *env, jclass cls)
{
    return (jint)crypto_generichash_statebytes();
}

/*
 * The hash state must be 64-byte aligned, which a Java array is not: it is worked on in an
 * aligned copy and written back to the caller's array. A too short array throws
 * ArrayIndexOutOfBoundsException.
 */
JNIEXPORT jint JNI(crypto_1generichash_1init)(JNIEnv *env, jclass cls, jbyteArray state, jbyteArray key, jint keylen, jint outlen)
{
    crypto_generichash_state st;
    unsigned char *k = bytes(env, key);
    int rc = crypto_generichash_init(&st, keylen ? k : NULL, (size_t)keylen, (size_t)outlen);
    release(env, key, k, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, state, 0, sizeof st, (const jbyte *)&st);
    return rc;
}

JNIEXPORT jint JNI(crypto_1generichash_1update)(JNIEnv *env, jclass cls, jbyteArray state, jbyteArray in, jint inlen)
{
    crypto_generichash_state st;
    unsigned char *i;
    int rc;
    (*env)->GetByteArrayRegion(env, state, 0, sizeof st, (jbyte *)&st);
    if ((*env)->ExceptionCheck(env))
        return -1;
    i = bytes(env, in);
    rc = crypto_generichash_update(&st, i, (unsigned long long)inlen);
    release(env, in, i, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, state, 0, sizeof st, (const jbyte *)&st);
    return rc;
}

JNIEXPORT jint JNI(crypto_1generichash_1final)(JNIEnv *env, jclass cls, jbyteArray state, jbyteArray out, jint outlen)
{
    crypto_generichash_state st;
    unsigned char *o;
    int rc;
    (*env)->GetByteArrayRegion(env, state, 0, sizeof st, (jbyte *)&st);
    if ((*env)->ExceptionCheck(env))
        return -1;
    o = bytes(env, out);
    rc = crypto_generichash_final(&st, o, (size_t)outlen);
    release(env, out, o, 0);
    (*env)->SetByteArrayRegion(env, state, 0, sizeof st, (const jbyte *)&st);
    return rc;
}

JNIEXPORT jint JNI(crypto_1secretbox_1easy)(JNIEnv *env, jclass cls, jbyteArray c, jbyteArray m, jint mlen, jbyteArray n, jbyteArray k)
{
    unsigned char *cp = bytes(env, c), *mp = bytes(env, m), *np = bytes(env, n), *kp = bytes(env, k);
    int rc = crypto_secretbox_easy(cp, mp, (unsigned long long)mlen, np, kp);
    release(env, k, kp, JNI_ABORT);
    release(env, n, np, JNI_ABORT);
    release(env, m, mp, JNI_ABORT);
    release(env, c, cp, 0);
    return rc;
}

JNIEXPORT jint JNI(crypto_1secretbox_1open_1easy)(JNIEnv *env, jclass cls, jbyteArray m, jbyteArray c, jint clen, jbyteArray n, jbyteArray k)
{
    unsigned char *mp = bytes(env, m), *cp = bytes(env, c), *np = bytes(env, n), *kp = bytes(env, k);
    int rc = crypto_secretbox_open_easy(mp, cp, (unsigned long long)clen, np, kp);
    release(env, k, kp, JNI_ABORT);
    release(env, n, np, JNI_ABORT);
    release(env, c, cp, JNI_ABORT);
    release(env, m, mp, 0);
    return rc;
}
