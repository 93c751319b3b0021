/*
 * Stand-in for libjelog, the native log writer behind com.renlelia.qixin.service.JeLog.
 * JNI_SdcardPath(dir) names the storage root; every line JeLog hands over is appended, with a
 * time stamp, to <dir>/application_log/log.txt (the folder is made when missing).
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define LOG_SUBDIR "application_log"
#define LOG_NAME "log.txt"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_log_dir[4096];
static char g_log_file[4200];

static void make_dirs(const char *path)
{
    char buf[4096];
    size_t len = strlen(path);
    if (len == 0 || len >= sizeof(buf)) {
        return;
    }
    memcpy(buf, path, len + 1);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(buf, 0775);
            *p = '/';
        }
    }
    mkdir(buf, 0775);
}

JNIEXPORT void JNICALL
Java_com_renlelia_qixin_service_JeLog_JNI_1SdcardPath(JNIEnv *env, jclass clazz, jstring dir)
{
    (void) clazz;
    if (dir == NULL) {
        return;
    }
    const char *root = (*env)->GetStringUTFChars(env, dir, NULL);
    if (root == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    size_t len = strlen(root);
    const char *sep = (len > 0 && root[len - 1] == '/') ? "" : "/";
    snprintf(g_log_dir, sizeof(g_log_dir), "%s%s%s", root, sep, LOG_SUBDIR);
    snprintf(g_log_file, sizeof(g_log_file), "%s/%s", g_log_dir, LOG_NAME);
    make_dirs(g_log_dir);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, dir, root);
}

JNIEXPORT void JNICALL
Java_com_renlelia_qixin_service_JeLog_JNI_1WriteLog(JNIEnv *env, jclass clazz, jstring line)
{
    (void) clazz;
    if (line == NULL) {
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, line, NULL);
    if (text == NULL) {
        return;
    }
    struct timeval tv;
    struct tm tm;
    char stamp[32];
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);

    pthread_mutex_lock(&g_lock);
    if (g_log_file[0] != '\0') {
        FILE *f = fopen(g_log_file, "a");
        if (f == NULL && errno == ENOENT) {
            /* the folder was removed (e.g. "clean logs"): make it again */
            make_dirs(g_log_dir);
            f = fopen(g_log_file, "a");
        }
        if (f != NULL) {
            fprintf(f, "%s.%03ld %d %s\n", stamp, (long) (tv.tv_usec / 1000), (int) getpid(), text);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, line, text);
}
