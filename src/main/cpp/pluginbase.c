/* Natives of com.calbetor.lib.base.NetWorkHelper: XOR with the library's key, Base64 of it for strings. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[] = "Xq7#pL2v!Rk9&mT4";
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void xor_key(jbyte *b, jsize n) {
    for (jsize i = 0; i < n; i++) b[i] ^= KEY[i % (sizeof(KEY) - 1)];
}

static jbyteArray xor_array(JNIEnv *env, jbyteArray a) {
    if (a == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    jbyteArray r = (*env)->NewByteArray(env, n);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    xor_key(b, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, b);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_calbetor_lib_base_NetWorkHelper_log2(JNIEnv *env, jclass c, jbyteArray a) {
    return xor_array(env, a);
}

JNIEXPORT jbyteArray JNICALL Java_com_calbetor_lib_base_NetWorkHelper_log3(JNIEnv *env, jclass c, jbyteArray a) {
    return xor_array(env, a);
}

/* log: UTF-8 bytes of the text, XORed, as Base64 */
JNIEXPORT jstring JNICALL Java_com_calbetor_lib_base_NetWorkHelper_log(JNIEnv *env, jclass c, jstring s) {
    if (s == NULL) return NULL;
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jbyteArray a = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B"),
                                            (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *b = malloc(n + 1);
    char *o = malloc(4 * (n / 3 + 1) + 1), *p = o;
    (*env)->GetByteArrayRegion(env, a, 0, n, b);
    xor_key(b, n);
    for (jsize i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) b[i] << 16 | (i + 1 < n ? (unsigned char) b[i + 1] << 8 : 0) | (i + 2 < n ? (unsigned char) b[i + 2] : 0);
        *p++ = B64[v >> 18];
        *p++ = B64[v >> 12 & 63];
        *p++ = i + 1 < n ? B64[v >> 6 & 63] : '=';
        *p++ = i + 2 < n ? B64[v & 63] : '=';
    }
    *p = 0;
    jstring r = (*env)->NewStringUTF(env, o);
    free(b);
    free(o);
    return r;
}

/* log1: the inverse of log */
JNIEXPORT jstring JNICALL Java_com_calbetor_lib_base_NetWorkHelper_log1(JNIEnv *env, jclass c, jstring s) {
    if (s == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, s, NULL);
    jbyte *b = malloc(strlen(in) * 3 / 4 + 1);
    jsize n = 0;
    unsigned v = 0, bits = 0;
    for (const char *q = in; *q; q++) {
        const char *d = strchr(B64, *q);
        if (*q == '=' || d == NULL) continue;
        v = v << 6 | (unsigned) (d - B64);
        if ((bits += 6) >= 8) b[n++] = (jbyte) (v >> (bits -= 8));
    }
    (*env)->ReleaseStringUTFChars(env, s, in);
    xor_key(b, n);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, b);
    free(b);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V"), a,
                             (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL Java_com_calbetor_lib_base_NetWorkHelper_nativeKey(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, KEY);
}
