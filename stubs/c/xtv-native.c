/*
 * Stand-in for the native library "xtv-native" behind com.rennevik.totalvario.logger.MD5Digest,
 * which is not available. init/append/commit compute an MD5 over the appended IGC records
 * (OpenSSL libcrypto) and return it as hex text.
 */
#include <jni.h>
#include <openssl/evp.h>

static EVP_MD_CTX *ctx = NULL;

JNIEXPORT void JNICALL Java_com_rennevik_totalvario_logger_MD5Digest_init(JNIEnv *env, jobject self) {
    if (ctx == NULL) ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
}

JNIEXPORT void JNICALL Java_com_rennevik_totalvario_logger_MD5Digest_append(JNIEnv *env, jobject self, jstring entry) {
    if (ctx == NULL || entry == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, entry, NULL);
    if (s == NULL) return;
    EVP_DigestUpdate(ctx, s, (size_t) (*env)->GetStringUTFLength(env, entry));
    (*env)->ReleaseStringUTFChars(env, entry, s);
}

JNIEXPORT jstring JNICALL Java_com_rennevik_totalvario_logger_MD5Digest_commit(JNIEnv *env, jobject self) {
    static const char digits[] = "0123456789abcdef";
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int len = 0, i;
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    if (ctx == NULL) return NULL;
    EVP_DigestFinal_ex(ctx, md, &len);
    for (i = 0; i < len; i++) {
        hex[2 * i] = digits[md[i] >> 4];
        hex[2 * i + 1] = digits[md[i] & 15];
    }
    hex[2 * len] = 0;
    return (*env)->NewStringUTF(env, hex);
}
