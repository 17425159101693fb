/*
 * Stand-in for the app's native library libepub-jni.so (not available): EpubJni.loadFile returns the
 * bytes of the file it is asked for (its first argument, the chapter file of an unzipped EPUB), as the
 * real library returned a chapter's decoded text. The key and hash arguments are accepted and not used.
 * An unreadable file gives an empty array.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL Java_com_belroto_meb_EpubJni_loadFile(JNIEnv *env, jobject self,
        jstring fileName, jstring productKey, jstring sourcePath, jstring bookKey, jstring hashSeedA,
        jstring hashSeedB, jstring hashSeedC, jstring checksumSeed, jstring userID, jstring id1,
        jstring id2, jstring idHash, jint yyyy, jint mm, jint dd, jint hr, jint cdt,
        jstring checksumDateHash, jstring checksum, jstring textFile) {
    const char *path = fileName == NULL ? NULL : (*env)->GetStringUTFChars(env, fileName, NULL);
    char *data = NULL;
    long size = 0;
    FILE *f = path == NULL ? NULL : fopen(path, "rb");
    if (f != NULL) {
        if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0) {
            data = (char *) malloc((size_t) size);
            if (data == NULL || fread(data, 1, (size_t) size, f) != (size_t) size) {
                size = 0;
            }
        } else {
            size = 0;
        }
        fclose(f);
    }
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, fileName, path);
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    if (result != NULL && size > 0) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) data);
    }
    free(data);
    return result;
}
