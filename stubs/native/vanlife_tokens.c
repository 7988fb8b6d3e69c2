/*
 * Stand-in for the app's native token library (libvanlife_tokens.so), loaded by
 * GenericMagDataHolder. Each token string is its arguments joined by '|' and followed by a
 * secret; the app hashes (sha1) and signs (HMAC-SHA256) them itself. The stub backend
 * (stubs/backend/src/stub/backend/Tokens.java) builds the same strings to check what it receives.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux vanlife_tokens.c -o libvanlife_tokens.so
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TOKEN_SECRET "vanlife-stub-token-secret"
#define ALGORITHM_SECRET_PREFIX "vanlife-stub-algorithm-secret-"

/* Returns "a|b|...|TOKEN_SECRET" for the n given Java strings (null counts as ""). */
static jstring join(JNIEnv *env, int n, jstring *parts)
{
    const char *chars[8];
    size_t length = strlen(TOKEN_SECRET) + 1;
    for (int i = 0; i < n; i++) {
        chars[i] = parts[i] != NULL ? (*env)->GetStringUTFChars(env, parts[i], NULL) : NULL;
        length += (chars[i] != NULL ? strlen(chars[i]) : 0) + 1;
    }
    char *buffer = malloc(length);
    if (buffer == NULL) {
        return NULL;
    }
    buffer[0] = '\0';
    for (int i = 0; i < n; i++) {
        if (chars[i] != NULL) {
            strcat(buffer, chars[i]);
            (*env)->ReleaseStringUTFChars(env, parts[i], chars[i]);
        }
        strcat(buffer, "|");
    }
    strcat(buffer, TOKEN_SECRET);
    jstring result = (*env)->NewStringUTF(env, buffer);
    free(buffer);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_melvarex_utils_Utils_getTokenForThumbnail(JNIEnv *env, jclass cls,
        jstring baseUrl, jstring pdfTimestamp, jstring appId, jstring contentId, jstring page)
{
    jstring parts[] = {baseUrl, pdfTimestamp, appId, contentId, page};
    return join(env, 5, parts);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForWebLink(JNIEnv *env, jclass cls,
        jstring timestamp, jstring login, jstring appIdentifier)
{
    jstring parts[] = {timestamp, login, appIdentifier};
    return join(env, 3, parts);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForRSSWithIndex(JNIEnv *env, jclass cls,
        jstring timestamp, jstring login, jstring rssItemURN, jstring appIdentifier, jint algorithmIndex)
{
    char index[16];
    snprintf(index, sizeof index, "%d", (int) algorithmIndex);
    jstring parts[] = {timestamp, login, rssItemURN, appIdentifier, (*env)->NewStringUTF(env, index)};
    return join(env, 5, parts);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_helpers_ProtectedURLHelper_getProtectionAlgorithmSecretByIndex(JNIEnv *env, jclass cls,
        jint algorithmIndex)
{
    char secret[64];
    snprintf(secret, sizeof secret, "%s%d", ALGORITHM_SECRET_PREFIX, (int) algorithmIndex);
    return (*env)->NewStringUTF(env, secret);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_controllers_MCSearchFragment_getBaseMCToken(JNIEnv *env, jclass cls,
        jstring appId, jstring requestTimestamp, jstring randomString, jstring subscriptionType)
{
    jstring parts[] = {appId, requestTimestamp, randomString, subscriptionType};
    return join(env, 4, parts);
}
