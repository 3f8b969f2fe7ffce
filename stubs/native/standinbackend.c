/*
 * Stand-in for the native backend library that RustBackend loads (settings "library":
 * "standinbackend"): it queues each event the app sends and hands it back from event() as the
 * backend's answer, an "end" message whose payload is the event. event() waits up to a second and
 * returns null when nothing came.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CAPACITY 64

static char *events[CAPACITY];
static int first;
static int count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static char documents[4096];

JNIEXPORT void JNICALL Java_de_wellavel_wallaby_android_1lib_module_RustBackend_provideDocumentsDir(JNIEnv *env, jclass cls, jstring dir) {
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(documents, sizeof(documents), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
}

JNIEXPORT void JNICALL Java_de_wellavel_wallaby_android_1lib_module_RustBackend_start(JNIEnv *env, jclass cls) {
    /* Events are answered as they come; there is no loop of its own to run. */
}

JNIEXPORT void JNICALL Java_de_wellavel_wallaby_android_1lib_module_RustBackend_send_1event(JNIEnv *env, jclass cls, jstring event) {
    const char *chars = (*env)->GetStringUTFChars(env, event, NULL);
    size_t size = strlen(chars) + 40;
    char *answer = malloc(size);
    snprintf(answer, size, "{\"name\":\"end\",\"payload\":%s}", chars);
    (*env)->ReleaseStringUTFChars(env, event, chars);
    pthread_mutex_lock(&lock);
    if (count < CAPACITY) {
        events[(first + count) % CAPACITY] = answer;
        count++;
        pthread_cond_signal(&arrived);
    } else {
        free(answer);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_de_wellavel_wallaby_android_1lib_module_RustBackend_event(JNIEnv *env, jclass cls) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 1;
    pthread_mutex_lock(&lock);
    while (count == 0) {
        if (pthread_cond_timedwait(&arrived, &lock, &until) != 0) {
            pthread_mutex_unlock(&lock);
            return NULL;
        }
    }
    char *answer = events[first];
    first = (first + 1) % CAPACITY;
    count--;
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, answer);
    free(answer);
    return result;
}
