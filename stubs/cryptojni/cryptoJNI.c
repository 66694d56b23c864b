/*
 * Stand-in for the native cipher library libcryptoJNI, built for the host by the Maven build.
 * It is not the real cipher: encrypt/decrypt (and encryptcustom/decryptcustom, with another key)
 * turn each byte XOR a key into two hex digits and back, so that each pair is inverse of the other.
 * decryptfile writes the file XOR the file key. It serves both apps' CryptoJNI classes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEY 0x5a
#define CUSTOM_KEY 0x3c
#define FILE_KEY 0x2e

static jstring encode(JNIEnv *env, jstring in, unsigned char key) {
    const char *s = (*env)->GetStringUTFChars(env, in, NULL);
    size_t n = strlen(s);
    char *out = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) {
        sprintf(out + 2 * i, "%02x", (unsigned char) s[i] ^ key);
    }
    out[2 * n] = 0;
    (*env)->ReleaseStringUTFChars(env, in, s);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static jstring decode(JNIEnv *env, jstring in, unsigned char key) {
    const char *s = (*env)->GetStringUTFChars(env, in, NULL);
    size_t n = strlen(s) / 2;
    char *out = malloc(n + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned int b = 0;
        sscanf(s + 2 * i, "%2x", &b);
        out[i] = (char) (b ^ key);
    }
    out[n] = 0;
    (*env)->ReleaseStringUTFChars(env, in, s);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static void decryptfile(JNIEnv *env, jstring cryptfile, jstring klearfile) {
    const char *from = (*env)->GetStringUTFChars(env, cryptfile, NULL);
    const char *to = (*env)->GetStringUTFChars(env, klearfile, NULL);
    FILE *in = fopen(from, "rb");
    FILE *out = in ? fopen(to, "wb") : NULL;
    int c;
    while (out && (c = fgetc(in)) != EOF) {
        fputc(c ^ FILE_KEY, out);
    }
    if (out) fclose(out);
    if (in) fclose(in);
    (*env)->ReleaseStringUTFChars(env, cryptfile, from);
    (*env)->ReleaseStringUTFChars(env, klearfile, to);
}

#define CRYPTO_JNI(PREFIX) \
    JNIEXPORT jstring JNICALL PREFIX##_encrypt(JNIEnv *env, jobject self, jstring s) { return encode(env, s, KEY); } \
    JNIEXPORT jstring JNICALL PREFIX##_decrypt(JNIEnv *env, jobject self, jstring s) { return decode(env, s, KEY); } \
    JNIEXPORT jstring JNICALL PREFIX##_encryptcustom(JNIEnv *env, jobject self, jstring s) { return encode(env, s, CUSTOM_KEY); } \
    JNIEXPORT jstring JNICALL PREFIX##_decryptcustom(JNIEnv *env, jobject self, jstring s) { return decode(env, s, CUSTOM_KEY); } \
    JNIEXPORT void JNICALL PREFIX##_decryptfile(JNIEnv *env, jobject self, jstring a, jstring b) { decryptfile(env, a, b); }

CRYPTO_JNI(Java_com_priroto_player_configui_jni_CryptoJNI)
CRYPTO_JNI(Java_com_priroto_player_jni_CryptoJNI)
