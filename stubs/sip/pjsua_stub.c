/*
 * Stand-in for the device's PJSIP stack (libpjsua-wrap.so): the JNI natives that
 * com.cysadex.pjsip.PJSUA, AudioDriver, VideoSurface, CameraPreview and NativePreviewCallback
 * declare, and the up-calls into PJSUA that the stack makes. No SIP goes on the wire: a register
 * succeeds, an outgoing call rings and is answered by the far end, hold/mute/DTMF/transfer/video change
 * the call as the stack would report them, and the media statistics rise while a call is up.
 * Up-calls run on the stack's own thread (attached to the JVM), as PJSIP's worker thread does.
 *
 * Asking for an incoming call (or a hang-up from the far end): give a control file path in the
 * Java system property "sip.stub.control" or the environment variable SIP_STUB_CONTROL, and
 * append lines to it (each ending in a newline). The stack reads each line once, every 100 ms while
 * the account is registered (a line written earlier waits for the registration):
 *   incoming <number> [display name]   an INVITE from <number> ("anonymous" withholds the caller)
 *   hangup [call id]                    the far end ends that call (default: the first live call)
 *   silence [call id]                   the far end's media stops reaching us (default: the first live call)
 *   alert-info <value>                  the next incoming INVITE carries this Alert-Info header
 *
 * The stack tells the network's other parts (the CommPortal stand-in) of its calls by appending a
 * line to the control file's name + ".calls" when a call is answered and when it ends:
 *   <account> <call id> <SIP Call-ID> in|out connected|ended <began> <answered> <ended> <last status> <remote URI>
 * (times in ms since the epoch, 0 when not yet or never).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_CALLS 2
#define PJ_ETOOMANY 70010
#define PJ_EINVALIDOP 70013
enum { S_NULL, S_CALLING, S_INCOMING, S_EARLY, S_CONNECTING, S_CONFIRMED, S_DISCONNECTED };
enum { EV_REG, EV_STATE, EV_MEDIA, EV_INCOMING, EV_IM };

typedef struct {
    int in_use, state, last_status, incoming, held, muted, merged_with, withheld, dtmf_pkts, silent, ended; /* ended: the network was told of its end at the hang-up */
    int video, video_tx, video_w, video_h; /* video negotiated (the far end sends it); ours sent, and its size */
    long long confirmed_at, accrued_at, rx_ms, tx_ms, ssrc;
    char uri[256], sip_id[64];
    long long began, answered; char alert[200]; /* wall-clock ms, for the call lists; the INVITE's Alert-Info */
} call_t;

typedef struct { long long due; int kind, call, a, b; char s[200]; } event_t;

static JavaVM *vm;
static jobject pjsua;
static jmethodID m_reg, m_incoming, m_state, m_media, m_im_status;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_t worker;
static volatile int running;
static call_t calls[MAX_CALLS];
static event_t evq[32];
static int nev, configured, registered, call_waiting = 1, reg_expires = 300, next_id;
static char domain[128] = "localhost", control_path[512], account[64], next_alert[200];
static long control_offset;
static ino_t control_ino;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Queue a report for the stack thread (mu held). */
static void queue(int delay, int kind, int call, int a, int b, const char *s) {
    if (nev == (int) (sizeof evq / sizeof evq[0])) return;
    event_t *e = &evq[nev++];
    e->due = now_ms() + delay; e->kind = kind; e->call = call; e->a = a; e->b = b;
    snprintf(e->s, sizeof e->s, "%s", s ? s : "");
}

/* Drop a call's pending progress, e.g. when it is hung up before it was answered (mu held). */
static void drop_events(int call) {
    int j = 0;
    for (int i = 0; i < nev; i++)
        if (evq[i].call != call || evq[i].kind == EV_REG || evq[i].kind == EV_IM) evq[j++] = evq[i];
    nev = j;
}

/* Media time: we send while the call is confirmed; the far end sends unless we hold it or its media is lost (mu held). */
static void accrue(call_t *c) {
    long long t = now_ms();
    if (c->state == S_CONFIRMED) {
        c->tx_ms += t - c->accrued_at;
        if (!c->held && !c->silent) c->rx_ms += t - c->accrued_at;
    }
    c->accrued_at = t;
}

static long long wall_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Tell the network of a call answered or ended: a line appended to the control file's name + ".calls" (mu held). */
static void report_call(int id, const char *what) {
    call_t *c = &calls[id];
    char path[520];
    if (!control_path[0]) return;
    snprintf(path, sizeof path, "%s.calls", control_path);
    FILE *f = fopen(path, "a");
    if (!f) return;
    fprintf(f, "%s %d %s %s %s %lld %lld %lld %d %s\n", account[0] ? account : "-", id, c->sip_id, c->incoming ? "in" : "out",
            what, c->began, c->answered, strcmp(what, "ended") ? 0 : wall_ms(), c->last_status, c->uri);
    fclose(f);
}

static call_t *live(int id) {
    return id >= 0 && id < MAX_CALLS && calls[id].in_use ? &calls[id] : NULL;
}

static int new_call(int incoming, const char *uri) {
    for (int i = 0; i < MAX_CALLS; i++) {
        if (calls[i].in_use) continue;
        call_t *c = &calls[i];
        memset(c, 0, sizeof *c);
        c->in_use = 1; c->incoming = incoming; c->merged_with = -1;
        c->state = incoming ? S_INCOMING : S_CALLING;
        c->ssrc = (long long) (rand() & 0x7fffffff);
        c->began = wall_ms();
        snprintf(c->uri, sizeof c->uri, "%s", uri);
        snprintf(c->sip_id, sizeof c->sip_id, "%08x%08x-%d@stub", (unsigned) rand(), (unsigned) time(NULL), ++next_id);
        return i;
    }
    return -1;
}

/* End a call: the far end or we send BYE/CANCEL/a final response, then DISCONNECTED (mu held). */
static void end_call(int id, int status, int delay) {
    drop_events(id);
    queue(delay, EV_STATE, id, S_DISCONNECTED, status, NULL);
}

static int active_count(void) {
    int n = 0;
    for (int i = 0; i < MAX_CALLS; i++) n += calls[i].in_use && calls[i].state != S_DISCONNECTED;
    return n;
}

/* One control line: "incoming <number> [name]", "hangup [id]" or "silence [id]" (mu held). */
static void control_line(char *line) {
    char cmd[16] = "", num[64] = "", name[128] = "";
    if (sscanf(line, "%15s %63s %127[^\n]", cmd, num, name) < 1) return;
    if (!strcmp(cmd, "incoming") && num[0]) {
        char uri[256];
        int withheld = !strcmp(num, "anonymous");
        if (withheld) snprintf(uri, sizeof uri, "\"Anonymous\" <sip:anonymous@anonymous.invalid>");
        else if (name[0]) snprintf(uri, sizeof uri, "\"%s\" <sip:%s@%s>", name, num, domain);
        else snprintf(uri, sizeof uri, "<sip:%s@%s>", num, domain);
        int id = (!call_waiting && active_count() > 0) ? -1 : new_call(1, uri);
        if (id < 0) { fprintf(stderr, "pjsua stub: INVITE from %s answered 486 Busy Here\n", num); return; }
        calls[id].withheld = withheld;
        snprintf(calls[id].alert, sizeof calls[id].alert, "%s", next_alert);
        next_alert[0] = 0;
        queue(0, EV_INCOMING, id, 0, 0, NULL);
    } else if (!strcmp(cmd, "hangup")) {
        for (int i = 0; i < MAX_CALLS; i++) {
            call_t *c = live(i);
            if (!c || c->state == S_DISCONNECTED || (num[0] && atoi(num) != i)) continue;
            /* BYE on an answered call; CANCEL (487) on a ringing incoming one; 603 on an outgoing one */
            end_call(i, c->state == S_CONFIRMED ? 200 : c->incoming ? 487 : 603, 0);
            break;
        }
    } else if (!strcmp(cmd, "alert-info")) {
        snprintf(next_alert, sizeof next_alert, "%s", line + strspn(line + 10, " ") + 10);
        next_alert[strcspn(next_alert, "\r\n")] = 0;
    } else if (!strcmp(cmd, "silence")) {
        for (int i = 0; i < MAX_CALLS; i++) {
            call_t *c = live(i);
            if (!c || c->state == S_DISCONNECTED || (num[0] && atoi(num) != i)) continue;
            accrue(c);
            c->silent = 1;
            break;
        }
    }
}

/* Read the complete lines appended to the control file since the last look (mu held). */
static void poll_control(void) {
    struct stat st;
    if (!control_path[0] || !registered || stat(control_path, &st) != 0) return;
    if (st.st_ino != control_ino || st.st_size < control_offset) { control_ino = st.st_ino; control_offset = 0; }
    if (st.st_size == control_offset) return;
    FILE *f = fopen(control_path, "r");
    if (!f) return;
    char line[512];
    fseek(f, control_offset, SEEK_SET);
    while (fgets(line, sizeof line, f) && strchr(line, '\n')) {
        control_offset += (long) strlen(line);
        control_line(line);
    }
    fclose(f);
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* Apply one due event to the stack's state, then report it to Java without holding mu. */
static void fire(JNIEnv *env, event_t e) {
    call_t *c = e.kind == EV_REG || e.kind == EV_IM ? NULL : live(e.call);
    int duration = 0, video = c ? c->video : 0;
    char sip_id[64] = "", alert_info[200] = "";
    if (e.kind != EV_REG && e.kind != EV_IM && (!c || c->state == S_DISCONNECTED)) return;
    if (e.kind == EV_REG) registered = e.b;
    if (c) {
        snprintf(sip_id, sizeof sip_id, "%s", c->sip_id);
        accrue(c);
        if (e.kind == EV_STATE) {
            if (e.a == S_CONFIRMED && c->state != S_CONFIRMED) c->confirmed_at = now_ms();
            if (e.a == S_DISCONNECTED && c->merged_with >= 0) calls[c->merged_with].merged_with = -1;
            int answered = e.a == S_CONFIRMED && !c->answered;
            if (answered) c->answered = wall_ms();
            c->state = e.a; c->last_status = e.b;
            if (answered || (e.a == S_DISCONNECTED && !c->ended)) report_call(e.call, answered ? "connected" : "ended");
        }
        if (c->confirmed_at) duration = (int) ((now_ms() - c->confirmed_at) / 1000);
        if (e.kind == EV_INCOMING) snprintf(alert_info, sizeof alert_info, "%s", c->alert);
    }
    pthread_mutex_unlock(&mu);
    (*env)->PushLocalFrame(env, 16);
    jstring id = (*env)->NewStringUTF(env, sip_id);
    jobjectArray alert = NULL;
    if (alert_info[0])
        alert = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), (*env)->NewStringUTF(env, alert_info));
    switch (e.kind) {
    case EV_REG: (*env)->CallVoidMethod(env, pjsua, m_reg, e.a, (jboolean) e.b, 0, e.b ? reg_expires : 0); break;
    case EV_INCOMING: (*env)->CallVoidMethod(env, pjsua, m_incoming, e.call, id, alert, NULL, NULL); break;
    case EV_STATE: (*env)->CallVoidMethod(env, pjsua, m_state, e.call, id, e.a, e.b, video, duration, JNI_FALSE); break;
    case EV_MEDIA: (*env)->CallVoidMethod(env, pjsua, m_media, e.call, e.a, e.b); break;
    case EV_IM: (*env)->CallVoidMethod(env, pjsua, m_im_status, (*env)->NewStringUTF(env, e.s), e.a, (*env)->NewStringUTF(env, "OK")); break;
    }
    check(env);
    (*env)->PopLocalFrame(env, NULL);
    pthread_mutex_lock(&mu);
    /* As in PJSUA, the call's slot is freed once DISCONNECTED has been reported. */
    if (c && e.kind == EV_STATE && e.a == S_DISCONNECTED) c->in_use = 0;
}

static void *stack_thread(void *arg) {
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "pjsip-stub", NULL };
    (void) arg;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &args);
    pthread_mutex_lock(&mu);
    for (int tick = 0; running; tick++) {
        if (tick % 5 == 0) poll_control();
        int next = -1;
        for (int i = 0; i < nev; i++)
            if (evq[i].due <= now_ms() && (next < 0 || evq[i].due < evq[next].due)) next = i;
        if (next >= 0) {
            event_t e = evq[next];
            memmove(&evq[next], &evq[next + 1], (size_t) (--nev - next) * sizeof evq[0]);
            fire(env, e);
            continue;
        }
        pthread_mutex_unlock(&mu);
        usleep(20000);
        pthread_mutex_lock(&mu);
    }
    pthread_mutex_unlock(&mu);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* ---- com.cysadex.pjsip.PJSUA ---- */
#define PJ(ret, name) JNIEXPORT ret JNICALL Java_com_cysadex_pjsip_PJSUA_##name

PJ(jint, nativeInit)(JNIEnv *env, jobject self, jstring ua, jstring dir, jboolean cw, jboolean sles,
                     jint frames, jint rate, jint reg_refresh, jint keep_alive, jint tcp_timeout,
                     jint max_retry, jboolean srtp) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->GetJavaVM(env, &vm);
    m_reg = (*env)->GetMethodID(env, cls, "on_registration_state", "(IZII)V");
    m_incoming = (*env)->GetMethodID(env, cls, "on_incoming_call",
            "(ILjava/lang/String;[Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    m_state = (*env)->GetMethodID(env, cls, "on_call_state", "(ILjava/lang/String;IIIIZ)V");
    m_media = (*env)->GetMethodID(env, cls, "on_media_state", "(III)V");
    m_im_status = (*env)->GetMethodID(env, cls, "on_im_status", "(Ljava/lang/String;ILjava/lang/String;)V");
    if (!m_reg || !m_incoming || !m_state || !m_media || !m_im_status) return -1;
    /* the control file: system property sip.stub.control, else $SIP_STUB_CONTROL */
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring prop = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "sip.stub.control"));
    check(env);
    const char *path = prop ? (*env)->GetStringUTFChars(env, prop, NULL) : getenv("SIP_STUB_CONTROL");
    pthread_mutex_lock(&mu);
    /* each line is read once per process: a stack made again after destroy goes on from there */
    if (strcmp(control_path, path ? path : "")) { control_offset = 0; control_ino = 0; }
    snprintf(control_path, sizeof control_path, "%s", path ? path : "");
    if (prop) (*env)->ReleaseStringUTFChars(env, prop, path);
    if (running) { pthread_mutex_unlock(&mu); return 0; }
    pjsua = (*env)->NewGlobalRef(env, self);
    call_waiting = cw;
    memset(calls, 0, sizeof calls);
    nev = configured = registered = 0;
    srand((unsigned) time(NULL));
    running = 1;
    pthread_mutex_unlock(&mu);
    pthread_create(&worker, NULL, stack_thread, NULL);
    return 0;
}

PJ(jint, nativeDestroy)(JNIEnv *env, jobject self) {
    if (!running) return 0;
    running = 0;
    pthread_join(worker, NULL);
    (*env)->DeleteGlobalRef(env, pjsua);
    pjsua = NULL;
    return 0;
}

/* Reads the account from PJSUA.ppsData, as the stack does. */
PJ(jint, nativeConfigure)(JNIEnv *env, jobject self, jstring ca, jstring transport, jstring client) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "ppsData", "Lcom/cysadex/pjsip/PPSData;");
    jobject pps = f ? (*env)->GetObjectField(env, self, f) : NULL;
    check(env);
    if (!pps) return PJ_EINVALIDOP;
    jclass pc = (*env)->GetObjectClass(env, pps);
    jstring dom = (*env)->GetObjectField(env, pps, (*env)->GetFieldID(env, pc, "domain", "Ljava/lang/String;"));
    int timeout = (*env)->GetIntField(env, pps, (*env)->GetFieldID(env, pc, "registerTimeout", "I"));
    jstring user = (*env)->GetObjectField(env, pps, (*env)->GetFieldID(env, pc, "userName", "Ljava/lang/String;"));
    pthread_mutex_lock(&mu);
    if (user) {
        const char *u = (*env)->GetStringUTFChars(env, user, NULL);
        snprintf(account, sizeof account, "%s", u);
        (*env)->ReleaseStringUTFChars(env, user, u);
    }
    if (dom) {
        const char *d = (*env)->GetStringUTFChars(env, dom, NULL);
        snprintf(domain, sizeof domain, "%s", d);
        (*env)->ReleaseStringUTFChars(env, dom, d);
    }
    if (timeout > 0) reg_expires = timeout;
    configured = 1;
    pthread_mutex_unlock(&mu);
    return 0;
}

PJ(jint, nativeRegister)(JNIEnv *env, jobject self, jboolean renew) {
    pthread_mutex_lock(&mu);
    int ok = configured;
    if (ok) queue(100, EV_REG, -1, 200, 1, NULL);
    pthread_mutex_unlock(&mu);
    return ok ? 0 : PJ_EINVALIDOP;
}

PJ(jint, nativeStopRegistering)(JNIEnv *env, jobject self) { return 0; }

PJ(jint, nativeUnregister)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    if (configured) { registered = 0; queue(100, EV_REG, -1, 200, 0, NULL); }
    pthread_mutex_unlock(&mu);
    return 0;
}

/* The far end rings at once and answers a second later. */
PJ(jint, nativeMakeCall)(JNIEnv *env, jobject self, jstring number, jobject data, jobjectArray sip_id,
                         jintArray out, jboolean srtp, jboolean oir, jstring geo, jstring geo_time) {
    const char *uri = (*env)->GetStringUTFChars(env, number, NULL);
    pthread_mutex_lock(&mu);
    int id = configured ? new_call(0, uri) : -2;
    (*env)->ReleaseStringUTFChars(env, number, uri);
    if (id >= 0) {
        queue(0, EV_STATE, id, S_CALLING, 0, NULL);
        queue(300, EV_STATE, id, S_EARLY, 180, NULL);
        queue(1300, EV_STATE, id, S_CONNECTING, 200, NULL);
        queue(1350, EV_STATE, id, S_CONFIRMED, 200, NULL);
        queue(1400, EV_MEDIA, id, 1, 3, NULL);
        jint jid = id;
        (*env)->SetIntArrayRegion(env, out, 0, 1, &jid);
        (*env)->SetObjectArrayElement(env, sip_id, 0, (*env)->NewStringUTF(env, calls[id].sip_id));
    }
    pthread_mutex_unlock(&mu);
    return id >= 0 ? 0 : id == -1 ? PJ_ETOOMANY : PJ_EINVALIDOP;
}

/* A SIP MESSAGE: the server accepts it with 200 OK. */
PJ(jint, nativeSendIm)(JNIEnv *env, jobject self, jbyteArray body, jstring to, jstring from, jstring meta) {
    const char *s = (*env)->GetStringUTFChars(env, to, NULL);
    pthread_mutex_lock(&mu);
    queue(100, EV_IM, -1, 200, 0, s);
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, to, s);
    return 0;
}

/* REFER accepted; the NOTIFY reports 200 and the transferred call ends. */
PJ(jint, nativeTransferCall)(JNIEnv *env, jobject self, jint id, jstring target, jobjectArray files) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    int ok = c && c->state == S_CONFIRMED;
    if (ok) end_call(id, 200, 800);
    pthread_mutex_unlock(&mu);
    return ok ? 0 : PJ_EINVALIDOP;
}

PJ(jint, nativeAttendedCallTransfer)(JNIEnv *env, jobject self, jint id, jint replace) {
    pthread_mutex_lock(&mu);
    call_t *a = live(id), *b = live(replace);
    int ok = a && b && id != replace && a->state == S_CONFIRMED && b->state == S_CONFIRMED;
    if (ok) { end_call(id, 200, 800); end_call(replace, 200, 900); }
    pthread_mutex_unlock(&mu);
    return ok ? 0 : PJ_EINVALIDOP;
}

PJ(jint, nativeMergeCalls)(JNIEnv *env, jobject self, jint id, jint dest) {
    pthread_mutex_lock(&mu);
    call_t *a = live(id), *b = live(dest);
    int ok = a && b && id != dest && a->state == S_CONFIRMED && b->state == S_CONFIRMED;
    if (ok) { a->merged_with = dest; b->merged_with = id; }
    pthread_mutex_unlock(&mu);
    return ok ? 0 : PJ_EINVALIDOP;
}

PJ(jint, nativeUnmergeCall)(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    if (c && c->merged_with >= 0) { calls[c->merged_with].merged_with = -1; c->merged_with = -1; }
    pthread_mutex_unlock(&mu);
    return c ? 0 : PJ_EINVALIDOP;
}

static int respond(int id, int code) {
    call_t *c = live(id);
    if (!c || !c->incoming || (c->state != S_INCOMING && c->state != S_EARLY)) return PJ_EINVALIDOP;
    if (code >= 300) end_call(id, code, 0);
    else if (code >= 200) {
        queue(50, EV_STATE, id, S_CONNECTING, code, NULL);
        queue(150, EV_STATE, id, S_CONFIRMED, code, NULL);
        queue(200, EV_MEDIA, id, 1, 3, NULL);
    } else if (c->state == S_INCOMING) queue(0, EV_STATE, id, S_EARLY, code, NULL);
    return 0;
}

PJ(jint, nativeAnswerCall)(JNIEnv *env, jobject self, jint id, jint code, jobject notify, jboolean srtp, jboolean tir) {
    pthread_mutex_lock(&mu);
    int r = respond(id, code);
    pthread_mutex_unlock(&mu);
    return r;
}

PJ(jint, nativeRejectCall)(JNIEnv *env, jobject self, jint id, jint code, jboolean srtp, jboolean tir) {
    pthread_mutex_lock(&mu);
    int r = respond(id, code < 300 ? 603 : code);
    pthread_mutex_unlock(&mu);
    return r;
}

PJ(jstring, nativeGetExtraIdInfo)(JNIEnv *env, jobject self, jint id) { return NULL; }

PJ(jboolean, nativeIsIdInfoWithheld)(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    int w = live(id) && calls[id].withheld;
    pthread_mutex_unlock(&mu);
    return (jboolean) w;
}

/* BYE when answered, CANCEL (487) while an outgoing call rings, 603 for an unanswered incoming one. */
PJ(jint, nativeHangupCall)(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    if (c && c->state != S_DISCONNECTED) {
        end_call(id, c->last_status = c->state == S_CONFIRMED || c->state == S_CONNECTING ? 200 : c->incoming ? 603 : 487, 0);
        report_call(id, "ended"); /* the BYE/CANCEL/603 goes out now, so the network has the call's end before we return */
        c->ended = 1;
    }
    pthread_mutex_unlock(&mu);
    return c ? 0 : PJ_EINVALIDOP;
}

/* Each digit goes out as RTP event packets (160 ms of 20 ms packets). */
PJ(jint, nativeSendDtmfRfc2833)(JNIEnv *env, jobject self, jint id, jstring digits) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    int ok = c && c->state == S_CONFIRMED;
    if (ok) c->dtmf_pkts += 8 * (*env)->GetStringLength(env, digits);
    pthread_mutex_unlock(&mu);
    return ok ? 0 : PJ_EINVALIDOP;
}

PJ(void, nativePatchCall)(JNIEnv *env, jobject self, jint id) {}

PJ(jint, nativeActiveCallCount)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    int n = active_count();
    pthread_mutex_unlock(&mu);
    return n;
}

PJ(jboolean, nativeIsMute)(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    int m = live(id) && calls[id].muted;
    pthread_mutex_unlock(&mu);
    return (jboolean) m;
}

PJ(jint, nativeSetMute)(JNIEnv *env, jobject self, jint id, jboolean mute) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    if (c) c->muted = mute;
    pthread_mutex_unlock(&mu);
    return c ? 0 : PJ_EINVALIDOP;
}

PJ(void, nativeSetVideoAllowed)(JNIEnv *env, jobject self, jint id, jboolean allowed) {}

PJ(jstring, nativeGetRemoteUri)(JNIEnv *env, jobject self, jint id) {
    char uri[256] = "";
    pthread_mutex_lock(&mu);
    if (live(id)) snprintf(uri, sizeof uri, "%s", calls[id].uri);
    pthread_mutex_unlock(&mu);
    return uri[0] ? (*env)->NewStringUTF(env, uri) : NULL;
}

static void put_rtcp(JNIEnv *env, jobject stats, jclass cls, const char *dir, long long ssrc, int pkt, int updates) {
    jobject r = (*env)->GetObjectField(env, stats, (*env)->GetFieldID(env, cls, dir, "Lcom/cysadex/pjsip/CallMediaStats$RTCP;"));
    if (!r) return;
    jclass rc = (*env)->GetObjectClass(env, r);
    (*env)->SetLongField(env, r, (*env)->GetFieldID(env, rc, "ssrc", "J"), ssrc);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "pkt", "I"), pkt);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "bytes", "I"), pkt * 160);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "update_cnt", "I"), updates);
}

/* PCMU at 20 ms a packet: the counters grow with the time the media has flowed. */
PJ(jint, nativeGetCallStats)(JNIEnv *env, jobject self, jint id, jobject stats) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id), copy;
    if (c) { accrue(c); copy = *c; }
    pthread_mutex_unlock(&mu);
    if (!c || !stats) return PJ_EINVALIDOP;
    jclass cls = (*env)->GetObjectClass(env, stats);
    (*env)->SetObjectField(env, stats, (*env)->GetFieldID(env, cls, "mCodecName", "Ljava/lang/String;"), (*env)->NewStringUTF(env, "PCMU"));
    (*env)->SetIntField(env, stats, (*env)->GetFieldID(env, cls, "mClockRate", "I"), 8000);
    (*env)->SetObjectField(env, stats, (*env)->GetFieldID(env, cls, "mCallId", "Ljava/lang/String;"), (*env)->NewStringUTF(env, copy.sip_id));
    put_rtcp(env, stats, cls, "rx", copy.ssrc + 1, (int) (copy.rx_ms / 20), (int) (copy.rx_ms / 5000));
    put_rtcp(env, stats, cls, "tx", copy.ssrc, (int) (copy.tx_ms / 20) + copy.dtmf_pkts, (int) (copy.tx_ms / 5000));
    check(env);
    return 0;
}

/* A slot never used reads NULL; an ended call reads DISCONNECTED until the slot is reused. */
PJ(jint, nativeGetCallState)(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    int s = id >= 0 && id < MAX_CALLS ? calls[id].state : S_NULL;
    if (id >= 0 && id < MAX_CALLS && !calls[id].in_use && s != S_NULL) s = S_DISCONNECTED;
    pthread_mutex_unlock(&mu);
    return s;
}

PJ(jint, nativeGetCallRemoteVideo)(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    int v = live(id) && calls[id].video;
    pthread_mutex_unlock(&mu);
    return v;
}

/* re-INVITE: sendonly on hold (media LOCAL_HOLD, encoding only), sendrecv on resume. */
PJ(void, nativeSetHold)(JNIEnv *env, jobject self, jint id, jboolean hold) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    if (c && c->state == S_CONFIRMED && c->held != hold) {
        accrue(c);
        c->held = hold;
        queue(100, EV_MEDIA, id, hold ? 2 : 1, hold ? 1 : 3, NULL);
    }
    pthread_mutex_unlock(&mu);
}

PJ(jboolean, nativeIsHeld)(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    int h = live(id) && calls[id].held;
    pthread_mutex_unlock(&mu);
    return (jboolean) h;
}

/* Only this side holds calls (no far-end hold), so every hold is the user's. */
PJ(jboolean, nativeIsUserHeld)(JNIEnv *env, jobject self, jint id) {
    return Java_com_cysadex_pjsip_PJSUA_nativeIsHeld(env, self, id);
}

/* re-INVITE adding or removing video: the far end answers a video offer with video of its own. */
PJ(void, nativeSetCallVideoEnabled)(JNIEnv *env, jobject self, jint id, jboolean enable) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    if (c && c->state == S_CONFIRMED && c->video != enable) {
        c->video = enable;
        queue(100, EV_STATE, id, S_CONFIRMED, 200, NULL);
    }
    pthread_mutex_unlock(&mu);
}
PJ(jint, nativeSetMetaQRSettings)(JNIEnv *env, jobject self, jboolean on, jint limit, jint index, jboolean internal) { return 0; }
PJ(jint, nativeSetNetworkInfo)(JNIEnv *env, jobject self, jstring type, jstring info) { return 0; }
PJ(jint, nativeEnableMidcallKeepAlive)(JNIEnv *env, jobject self, jboolean on) { return 0; }
PJ(void, nativeDoAudioProcessing)(JNIEnv *env, jobject self, jboolean ringing) {}

/* No conference bridge here, so no tone port: Java falls back to its ToneGenerator. */
PJ(jboolean, nativePjsTonegenCreate)(JNIEnv *env, jclass cls, jlongArray port, jlongArray slot) { return JNI_FALSE; }
PJ(void, nativePjsTonegenStartTone)(JNIEnv *env, jclass cls, jint country, jlong port, jlong slot, jint tone) {}
PJ(void, nativePjsTonegenStopTone)(JNIEnv *env, jclass cls, jlong port, jlong slot) {}
PJ(void, nativePjsTonegenDealloc)(JNIEnv *env, jclass cls, jlong slot) {}

/* ---- AudioDriver: recorded frames are taken, and the far end plays silence ---- */
JNIEXPORT jboolean JNICALL Java_com_cysadex_pjsip_AudioDriver_sendRecData(JNIEnv *env, jobject self, jlong ctx, jshortArray data) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cysadex_pjsip_AudioDriver_getPlayData(JNIEnv *env, jobject self, jlong ctx, jshortArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jshort *p = (*env)->GetShortArrayElements(env, data, NULL);
    memset(p, 0, (size_t) n * sizeof *p);
    (*env)->ReleaseShortArrayElements(env, data, p, 0);
    return JNI_TRUE;
}

/* ---- Video: the far end's video arrives while the call has video (and is neither held nor silent) ---- */
JNIEXPORT void JNICALL Java_com_cysadex_pjsip_VideoSurface_nativeReportConfiguration(JNIEnv *env, jclass cls, jobject view, jobject surface, jint w, jint h) {}
JNIEXPORT void JNICALL Java_com_cysadex_pjsip_VideoSurface_nativeSetRotation(JNIEnv *env, jobject self, jint degrees) {}
JNIEXPORT jint JNICALL Java_com_cysadex_pjsip_VideoSurface_timeSinceRX(JNIEnv *env, jclass cls, jint stream) {
    pthread_mutex_lock(&mu);
    call_t *c = live(stream);
    int rx = c && c->video && c->state == S_CONFIRMED && !c->held && !c->silent ? 0 : -1;
    pthread_mutex_unlock(&mu);
    return rx;
}
/* Our camera's frames go out on the call's video stream while sending is on. */
JNIEXPORT void JNICALL Java_com_cysadex_pjsip_CameraPreview_setVideoTXEnabled(JNIEnv *env, jobject self, jint id, jboolean on) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    if (c) c->video_tx = on;
    pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL Java_com_cysadex_pjsip_CameraPreview_setVideoTXEncodedSize(JNIEnv *env, jobject self, jint id, jint w, jint h) {
    pthread_mutex_lock(&mu);
    call_t *c = live(id);
    if (c) { c->video_w = w; c->video_h = h; }
    pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL Java_com_cysadex_pjsip_NativePreviewCallback_nativeSetFrameInfo(JNIEnv *env, jclass cls, jint format, jint w, jint h, jint rotation) {}
JNIEXPORT void JNICALL Java_com_cysadex_pjsip_NativePreviewCallback_nativePreviewFrame(JNIEnv *env, jclass cls, jbyteArray data) {}
