/*
 * Stand-in for libntxsip, the pjsip-based SIP stack behind com.renlelia.qixin.pjsip.NativeSipPhone.
 *
 * It plays the SIP user agent: each account is one TCP connection to the PBX of the server
 * stand-in (127.0.0.1), carrying a line protocol instead of SIP messages. Call ids are given by
 * the PBX. A reader thread per account turns the PBX's lines into calls of the Java object
 * (onRegState, onIncomingCall, onCallState, onDtmf), attached to the VM as a daemon thread.
 *
 * Client -> PBX:  REGISTER <account> | INVITE <number> | RINGING <cid> | ANSWER <cid>
 *                 | HANGUP <cid> <code> | DTMF <cid> <digits>
 * PBX -> client:  REGISTERED <code> | CALL <cid> | FAIL <code> | RINGING <cid> | CONNECTED <cid>
 *                 | INCOMING <cid> <from> <memberId> <confSerial> | END <cid> <code> | DTMF <cid> <digits>
 * Call states given to Java follow pjsip_inv_state: 1 CALLING, 2 INCOMING, 3 EARLY, 5 CONFIRMED,
 * 6 DISCONNECTED; roles follow pjsip_role_e: 0 UAC, 1 UAS.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <errno.h>
#include <time.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>

#define MAX_ACC 8
#define MAX_CALLS 64
#define ST_CALLING 1
#define ST_INCOMING 2
#define ST_EARLY 3
#define ST_CONFIRMED 5
#define ST_DISCONNECTED 6

typedef struct {
    int used;
    int cid;
    int state;
    int role;
} call_t;

typedef struct {
    int used;
    int fd;
    jobject obj;
    jmethodID onRegState, onIncomingCall, onCallState, onDtmf;
    pthread_t reader;
    pthread_mutex_t lock;       /* guards writes, the call table and the pending reply */
    pthread_cond_t cond;
    int reg_code;               /* 0 = no answer yet */
    int pending;                /* 1 while an INVITE waits for CALL/FAIL */
    int reply_cid;              /* cid from CALL, or -code from FAIL */
    call_t calls[MAX_CALLS];
} acc_t;

static JavaVM *g_vm;
static acc_t g_acc[MAX_ACC];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static int send_line(acc_t *a, const char *line)
{
    size_t len = strlen(line), off = 0;
    while (off < len) {
        ssize_t n = send(a->fd, line + off, len - off, MSG_NOSIGNAL);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) continue;
            return -1;
        }
        off += (size_t) n;
    }
    return 0;
}

static int send_fmt(acc_t *a, const char *fmt, ...)
    __attribute__((format(printf, 2, 3)));

#include <stdarg.h>
static int send_fmt(acc_t *a, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf - 1, fmt, ap);
    va_end(ap);
    strcat(buf, "\n");
    pthread_mutex_lock(&a->lock);
    int r = a->fd >= 0 ? send_line(a, buf) : -1;
    pthread_mutex_unlock(&a->lock);
    return r;
}

/* call table, caller holds a->lock */
static call_t *find_call(acc_t *a, int cid)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (a->calls[i].used && a->calls[i].cid == cid) return &a->calls[i];
    return NULL;
}

static call_t *new_call(acc_t *a, int cid, int role, int state)
{
    call_t *c = find_call(a, cid);
    for (int i = 0; !c && i < MAX_CALLS; i++)
        if (!a->calls[i].used) c = &a->calls[i];
    if (!c) return NULL;
    c->used = 1;
    c->cid = cid;
    c->role = role;
    c->state = state;
    return c;
}

/* sets the state and returns the role, or -1 for an unknown call */
static int set_state(acc_t *a, int cid, int state)
{
    pthread_mutex_lock(&a->lock);
    call_t *c = find_call(a, cid);
    int role = -1;
    if (c) {
        role = c->role;
        c->state = state;
        if (state == ST_DISCONNECTED) c->used = 0;
    }
    pthread_mutex_unlock(&a->lock);
    return role;
}

static void check_exc(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call_state(JNIEnv *env, acc_t *a, int cid, int state, int code, int role)
{
    (*env)->CallVoidMethod(env, a->obj, a->onCallState, cid, state, code, role);
    check_exc(env);
}

static void handle_line(JNIEnv *env, acc_t *a, char *line)
{
    char cmd[32] = "", s1[128] = "", s2[128] = "";
    int cid = -1, code = 0, n;
    n = sscanf(line, "%31s %d", cmd, &cid);
    if (n < 1) return;

    if (strcmp(cmd, "REGISTERED") == 0) {
        pthread_mutex_lock(&a->lock);
        a->reg_code = cid;
        pthread_cond_broadcast(&a->cond);
        pthread_mutex_unlock(&a->lock);
        (*env)->CallVoidMethod(env, a->obj, a->onRegState, cid);
        check_exc(env);
    } else if (strcmp(cmd, "CALL") == 0 || strcmp(cmd, "FAIL") == 0) {
        int failed = cmd[0] == 'F';
        pthread_mutex_lock(&a->lock);
        if (!failed) new_call(a, cid, 0, ST_CALLING);
        a->reply_cid = failed ? -cid : cid;
        a->pending = 0;
        pthread_cond_broadcast(&a->cond);
        pthread_mutex_unlock(&a->lock);
        if (!failed) call_state(env, a, cid, ST_CALLING, 100, 0);
    } else if (strcmp(cmd, "RINGING") == 0) {
        int role = set_state(a, cid, ST_EARLY);
        if (role >= 0) call_state(env, a, cid, ST_EARLY, 180, role);
    } else if (strcmp(cmd, "CONNECTED") == 0) {
        int role = set_state(a, cid, ST_CONFIRMED);
        if (role >= 0) call_state(env, a, cid, ST_CONFIRMED, 200, role);
    } else if (strcmp(cmd, "END") == 0) {
        sscanf(line, "%*s %d %d", &cid, &code);
        int role = set_state(a, cid, ST_DISCONNECTED);
        if (role >= 0) call_state(env, a, cid, ST_DISCONNECTED, code, role);
    } else if (strcmp(cmd, "INCOMING") == 0) {
        int member = -1;
        n = sscanf(line, "%*s %d %127s %d %127s", &cid, s1, &member, s2);
        if (n < 2) return;
        if (n < 4 || strcmp(s2, "-") == 0) s2[0] = 0;
        pthread_mutex_lock(&a->lock);
        new_call(a, cid, 1, ST_INCOMING);
        pthread_mutex_unlock(&a->lock);
        /* like pjsua, answer the INVITE with 180 at once */
        send_fmt(a, "RINGING %d", cid);
        jstring from = (*env)->NewStringUTF(env, s1);
        jstring serial = (*env)->NewStringUTF(env, s2);
        (*env)->CallVoidMethod(env, a->obj, a->onIncomingCall, cid, from, member, serial);
        check_exc(env);
        (*env)->DeleteLocalRef(env, from);
        (*env)->DeleteLocalRef(env, serial);
    } else if (strcmp(cmd, "DTMF") == 0) {
        if (sscanf(line, "%*s %d %127s", &cid, s1) == 2) {
            jstring digits = (*env)->NewStringUTF(env, s1);
            (*env)->CallVoidMethod(env, a->obj, a->onDtmf, cid, digits);
            check_exc(env);
            (*env)->DeleteLocalRef(env, digits);
        }
    }
}

static void *reader_main(void *arg)
{
    acc_t *a = (acc_t *) arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "ntxsip-reader", NULL };
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &args) != JNI_OK) return NULL;

    char buf[4096];
    size_t len = 0;
    for (;;) {
        ssize_t n = recv(a->fd, buf + len, sizeof buf - 1 - len, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        len += (size_t) n;
        buf[len] = 0;
        char *start = buf, *nl;
        while ((nl = strchr(start, '\n')) != NULL) {
            *nl = 0;
            if (nl > start && nl[-1] == '\r') nl[-1] = 0;
            handle_line(env, a, start);
            start = nl + 1;
        }
        len = strlen(start);
        memmove(buf, start, len);
        if (len >= sizeof buf - 1) len = 0;
    }

    /* the PBX went away: every call still up is disconnected (503), the account unregistered */
    pthread_mutex_lock(&a->lock);
    int cids[MAX_CALLS], roles[MAX_CALLS], k = 0;
    for (int i = 0; i < MAX_CALLS; i++) {
        if (a->calls[i].used) {
            cids[k] = a->calls[i].cid;
            roles[k++] = a->calls[i].role;
            a->calls[i].used = 0;
        }
    }
    a->pending = 0;
    a->reply_cid = -503;
    pthread_cond_broadcast(&a->cond);
    pthread_mutex_unlock(&a->lock);
    for (int i = 0; i < k; i++) call_state(env, a, cids[i], ST_DISCONNECTED, 503, roles[i]);
    (*env)->CallVoidMethod(env, a->obj, a->onRegState, 503);
    check_exc(env);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static acc_t *get_acc(int acc)
{
    if (acc < 0 || acc >= MAX_ACC || !g_acc[acc].used) return NULL;
    return &g_acc[acc];
}

static void deadline(struct timespec *ts, int ms)
{
    clock_gettime(CLOCK_REALTIME, ts);
    ts->tv_sec += ms / 1000;
    ts->tv_nsec += (long) (ms % 1000) * 1000000L;
    if (ts->tv_nsec >= 1000000000L) {
        ts->tv_sec++;
        ts->tv_nsec -= 1000000000L;
    }
}

/* Opens the account at the PBX and waits for its answer; returns the account id or -1. */
JNIEXPORT jint JNICALL Java_com_renlelia_qixin_pjsip_NativeSipPhone_JNI_1Register(
        JNIEnv *env, jobject thiz, jstring jhost, jint port, jstring jaccount)
{
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *account = (*env)->GetStringUTFChars(env, jaccount, NULL);
    int id = -1, fd = -1;
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons((unsigned short) port);
    if (inet_pton(AF_INET, host, &sa.sin_addr) != 1) goto out;
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) goto out;
    if (connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) {
        close(fd);
        goto out;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);

    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_ACC; i++) {
        if (!g_acc[i].used) {
            id = i;
            break;
        }
    }
    if (id >= 0) {
        acc_t *a = &g_acc[id];
        memset(a, 0, sizeof *a);
        a->used = 1;
        a->fd = fd;
        pthread_mutex_init(&a->lock, NULL);
        pthread_cond_init(&a->cond, NULL);
        a->obj = (*env)->NewGlobalRef(env, thiz);
        jclass cls = (*env)->GetObjectClass(env, thiz);
        a->onRegState = (*env)->GetMethodID(env, cls, "onRegState", "(I)V");
        a->onIncomingCall = (*env)->GetMethodID(env, cls, "onIncomingCall", "(ILjava/lang/String;ILjava/lang/String;)V");
        a->onCallState = (*env)->GetMethodID(env, cls, "onCallState", "(IIII)V");
        a->onDtmf = (*env)->GetMethodID(env, cls, "onDtmf", "(ILjava/lang/String;)V");
        (*env)->DeleteLocalRef(env, cls);
    }
    pthread_mutex_unlock(&g_lock);
    if (id < 0) {
        close(fd);
        goto out;
    }

    acc_t *a = &g_acc[id];
    if (!a->onRegState || !a->onIncomingCall || !a->onCallState || !a->onDtmf
            || pthread_create(&a->reader, NULL, reader_main, a) != 0) {
        check_exc(env);
        close(fd);
        (*env)->DeleteGlobalRef(env, a->obj);
        a->used = 0;
        id = -1;
        goto out;
    }
    send_fmt(a, "REGISTER %s", account);
    struct timespec ts;
    deadline(&ts, 5000);
    pthread_mutex_lock(&a->lock);
    while (a->reg_code == 0) {
        if (pthread_cond_timedwait(&a->cond, &a->lock, &ts) == ETIMEDOUT) break;
    }
    int ok = a->reg_code == 200;
    pthread_mutex_unlock(&a->lock);
    if (!ok) {
        shutdown(fd, SHUT_RDWR);
        pthread_join(a->reader, NULL);
        close(fd);
        (*env)->DeleteGlobalRef(env, a->obj);
        pthread_mutex_lock(&g_lock);
        a->used = 0;
        pthread_mutex_unlock(&g_lock);
        id = -1;
    }
out:
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    (*env)->ReleaseStringUTFChars(env, jaccount, account);
    return id;
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_pjsip_NativeSipPhone_JNI_1Unregister(
        JNIEnv *env, jobject thiz, jint acc)
{
    (void) thiz;
    acc_t *a = get_acc(acc);
    if (!a) return;
    shutdown(a->fd, SHUT_RDWR);
    if (!pthread_equal(pthread_self(), a->reader)) pthread_join(a->reader, NULL);
    else pthread_detach(a->reader);
    pthread_mutex_lock(&a->lock);
    close(a->fd);
    a->fd = -1;
    pthread_mutex_unlock(&a->lock);
    (*env)->DeleteGlobalRef(env, a->obj);
    pthread_mutex_lock(&g_lock);
    a->used = 0;
    pthread_mutex_unlock(&g_lock);
}

/* Sends the INVITE and waits for the PBX's call id; returns it, or -1. */
JNIEXPORT jint JNICALL Java_com_renlelia_qixin_pjsip_NativeSipPhone_JNI_1MakeCall(
        JNIEnv *env, jobject thiz, jint acc, jstring jnumber)
{
    (void) thiz;
    acc_t *a = get_acc(acc);
    if (!a || jnumber == NULL) return -1;
    const char *number = (*env)->GetStringUTFChars(env, jnumber, NULL);
    char line[300];
    snprintf(line, sizeof line, "INVITE %s\n", number);
    (*env)->ReleaseStringUTFChars(env, jnumber, number);
    if (strchr(line, ' ') != strrchr(line, ' ')) return -1;   /* no spaces in a number */

    pthread_mutex_lock(&a->lock);
    if (a->pending || a->fd < 0) {
        pthread_mutex_unlock(&a->lock);
        return -1;
    }
    a->pending = 1;
    a->reply_cid = -1;
    if (send_line(a, line) != 0) {
        a->pending = 0;
        pthread_mutex_unlock(&a->lock);
        return -1;
    }
    struct timespec ts;
    deadline(&ts, 5000);
    while (a->pending) {
        if (pthread_cond_timedwait(&a->cond, &a->lock, &ts) == ETIMEDOUT) break;
    }
    a->pending = 0;
    int cid = a->reply_cid;
    pthread_mutex_unlock(&a->lock);
    return cid >= 0 ? cid : -1;
}

static jint send_for_call(jint acc, jint cid, const char *what, int code)
{
    acc_t *a = get_acc(acc);
    if (!a) return -1;
    pthread_mutex_lock(&a->lock);
    call_t *c = find_call(a, cid);
    int ok = c != NULL && a->fd >= 0;
    if (ok) {
        char line[128];
        if (code) snprintf(line, sizeof line, "%s %d %d\n", what, cid, code);
        else snprintf(line, sizeof line, "%s %d\n", what, cid);
        ok = send_line(a, line) == 0;
    }
    pthread_mutex_unlock(&a->lock);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_renlelia_qixin_pjsip_NativeSipPhone_JNI_1Answer(
        JNIEnv *env, jobject thiz, jint acc, jint cid)
{
    (void) env;
    (void) thiz;
    return send_for_call(acc, cid, "ANSWER", 0);
}

/* code: 0 = normal (BYE, CANCEL, or 603 Decline for an unanswered incoming call) */
JNIEXPORT jint JNICALL Java_com_renlelia_qixin_pjsip_NativeSipPhone_JNI_1Hangup(
        JNIEnv *env, jobject thiz, jint acc, jint cid, jint code)
{
    (void) env;
    (void) thiz;
    acc_t *a = get_acc(acc);
    if (!a) return -1;
    if (code == 0) {
        pthread_mutex_lock(&a->lock);
        call_t *c = find_call(a, cid);
        if (c) code = (c->role == 1 && c->state != ST_CONFIRMED) ? 603 : (c->state == ST_CONFIRMED ? 200 : 487);
        pthread_mutex_unlock(&a->lock);
    }
    return send_for_call(acc, cid, "HANGUP", code);
}

JNIEXPORT jint JNICALL Java_com_renlelia_qixin_pjsip_NativeSipPhone_JNI_1SendDtmf(
        JNIEnv *env, jobject thiz, jint acc, jint cid, jstring jdigits)
{
    (void) thiz;
    acc_t *a = get_acc(acc);
    if (!a || jdigits == NULL) return -1;
    const char *digits = (*env)->GetStringUTFChars(env, jdigits, NULL);
    int ok = digits[0] != 0 && strlen(digits) < 64 && strchr(digits, ' ') == NULL;
    char d[64] = "";
    if (ok) strcpy(d, digits);
    (*env)->ReleaseStringUTFChars(env, jdigits, digits);
    if (!ok) return -1;
    pthread_mutex_lock(&a->lock);
    call_t *c = find_call(a, cid);
    ok = c != NULL && c->state == ST_CONFIRMED && a->fd >= 0;
    if (ok) {
        char line[128];
        snprintf(line, sizeof line, "DTMF %d %s\n", cid, d);
        ok = send_line(a, line) == 0;
    }
    pthread_mutex_unlock(&a->lock);
    return ok ? 0 : -1;
}

/* 0 unknown, 1 good: a confirmed call on the loopback link is always good */
JNIEXPORT jint JNICALL Java_com_renlelia_qixin_pjsip_NativeSipPhone_JNI_1GetVoipNetQuality(
        JNIEnv *env, jclass cls, jint cid)
{
    (void) env;
    (void) cls;
    int q = 0;
    for (int i = 0; i < MAX_ACC && q == 0; i++) {
        acc_t *a = &g_acc[i];
        if (!a->used) continue;
        pthread_mutex_lock(&a->lock);
        call_t *c = find_call(a, cid);
        if (c && c->state == ST_CONFIRMED) q = 1;
        pthread_mutex_unlock(&a->lock);
    }
    return q;
}
