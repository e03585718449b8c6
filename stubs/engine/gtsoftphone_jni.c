/*
 * Stand-in for the native SIP engine gtsoftphone_jni (served nowhere): not the engine itself.
 * It answers SoftphoneNative's calls as an engine reports them, through the listener's onEvent
 * in the calling thread, with no network and no audio; its far end answers outgoing calls at
 * once. FarEnd.event (FarEnd.kt beside this file) plays the network's side: calls, hang-ups and
 * reports that a real engine would hear from it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    jobject listener;
    char domain[256];
    int started;
    int registers;   /* started with register and a domain */
    int registered;
    int push;        /* push parameters given */
} Engine;

static Engine *engine;   /* the instance that the far end reports to */
static jmethodID on_event;
static int next_id;
static FILE *log_file;
static FILE *wav;
static time_t wav_start;

#define RATE 8000

static void log_line(const char *fmt, ...) {
    if (!log_file) return;
    va_list ap;
    va_start(ap, fmt);
    fprintf(log_file, "%ld ", (long) time(NULL));
    vfprintf(log_file, fmt, ap);
    fputc('\n', log_file);
    fflush(log_file);
    va_end(ap);
}

/* A Java string as a malloc'd C string; null is "". */
static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void emit(JNIEnv *env, Engine *e, int type, int id, int state, int code, int flags,
                 jchar digit, const char *t1, const char *t2, const char *t3) {
    log_line("event %d call %d state %d code %d flags %d digit %c %s|%s|%s",
             type, id, state, code, flags, digit ? (char) digit : '-', t1, t2, t3);
    if (!e || !e->listener) return;
    jstring s1 = (*env)->NewStringUTF(env, t1);
    jstring s2 = (*env)->NewStringUTF(env, t2);
    jstring s3 = (*env)->NewStringUTF(env, t3);
    (*env)->CallVoidMethod(env, e->listener, on_event, type, id, state, code, flags, digit, s1, s2, s3);
    (*env)->DeleteLocalRef(env, s1);
    (*env)->DeleteLocalRef(env, s2);
    (*env)->DeleteLocalRef(env, s3);
}

static void call_state(JNIEnv *env, Engine *e, int id, int state, int code, const char *reason,
                       const char *uri) {
    emit(env, e, 3, id, state, code, 0, 0, reason, uri, "");
}

static void do_register(JNIEnv *env, Engine *e) {
    emit(env, e, 1, 0, 1, 0, 0, 0, "", "", "");
    e->registered = 1;
    emit(env, e, 1, 0, 2, 200, e->push ? 1 : 0, 0, "OK", "", "");
}

#define E ((Engine *) (intptr_t) handle)
#define FN(name) Java_com_elvitor_softphone_SoftphoneNative_##name

JNIEXPORT jint JNICALL FN(nativeSetLogFile)(JNIEnv *env, jobject thiz, jstring path) {
    char *p = cstr(env, path);
    if (log_file) fclose(log_file);
    log_file = *p ? fopen(p, "a") : NULL;
    int ok = !*p || log_file;
    log_line("log file %s", p);
    free(p);
    return ok;
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jobject thiz, jobject listener) {
    Engine *e = calloc(1, sizeof(Engine));
    e->listener = (*env)->NewGlobalRef(env, listener);
    on_event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onEvent",
        "(IIIIICLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    engine = e;
    log_line("create");
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL FN(nativeStart)(JNIEnv *env, jobject thiz, jlong handle, jstring user,
        jstring password, jstring authUser, jstring domain, jstring proxy, jstring transport,
        jstring stun, jstring userAgent, jboolean reg, jint srtp, jboolean speaker) {
    char *u = cstr(env, user), *d = cstr(env, domain), *t = cstr(env, transport);
    log_line("start %s@%s transport '%s' register %d srtp %d", u, d, t, reg, srtp);
    int ok = *u != 0;
    if (ok) {
        snprintf(E->domain, sizeof E->domain, "%s", d);
        E->started = 1;
        E->registers = reg && *d;
        if (E->registers) do_register(env, E);
    }
    free(u); free(d); free(t);
    return ok;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject thiz, jlong handle) {
    log_line("stop");
    if (E->registered) {
        emit(env, E, 1, 0, 3, 0, 0, 0, "", "", "");
        emit(env, E, 1, 0, 0, 0, 0, 0, "", "", "");
    }
    E->started = E->registers = E->registered = 0;
}

JNIEXPORT void JNICALL FN(nativeSuspend)(JNIEnv *env, jobject thiz, jlong handle) {
    log_line("suspend");
    E->started = E->registers = E->registered = 0;
}

JNIEXPORT jint JNICALL FN(nativeReregister)(JNIEnv *env, jobject thiz, jlong handle) {
    log_line("reregister");
    if (!E->registers) return 0;
    do_register(env, E);
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeSetPush)(JNIEnv *env, jobject thiz, jlong handle, jstring provider,
        jstring prid, jstring param, jboolean refresh) {
    char *p = cstr(env, provider);
    log_line("push '%s' refresh %d", p, refresh);
    E->push = *p != 0;
    free(p);
    if (refresh && E->registered) do_register(env, E);
    return 1;
}

JNIEXPORT void JNICALL FN(nativeSetInstanceId)(JNIEnv *env, jobject thiz, jlong handle, jstring urn) {
    char *u = cstr(env, urn);
    log_line("instance %s", u);
    free(u);
}

JNIEXPORT void JNICALL FN(nativeSetRegisterExpires)(JNIEnv *env, jobject thiz, jlong handle, jint s) {
    log_line("register expires %d", s);
}

JNIEXPORT void JNICALL FN(nativeSetDnsServers)(JNIEnv *env, jobject thiz, jobjectArray servers) {
    log_line("dns servers %d", servers ? (*env)->GetArrayLength(env, servers) : 0);
}

JNIEXPORT jint JNICALL FN(nativeCall)(JNIEnv *env, jobject thiz, jlong handle, jstring target) {
    char *t = cstr(env, target), uri[600];
    log_line("call %s", t);
    if (!E->started) { free(t); return 0; }
    if (!strncmp(t, "sip:", 4) || !strncmp(t, "sips:", 5)) snprintf(uri, sizeof uri, "%s", t);
    else if (strchr(t, '@') || !*E->domain) snprintf(uri, sizeof uri, "sip:%s", t);
    else snprintf(uri, sizeof uri, "sip:%s@%s", t, E->domain);
    free(t);
    int id = ++next_id;
    call_state(env, E, id, 0, 0, "", uri);
    call_state(env, E, id, 2, 180, "Ringing", uri);
    call_state(env, E, id, 4, 200, "OK", uri);
    return id;
}

JNIEXPORT jint JNICALL FN(nativeAnswer)(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    log_line("answer %d", id);
    call_state(env, E, id, 4, 200, "OK", "");
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeReject)(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    log_line("reject %d", id);
    call_state(env, E, id, 6, 603, "Decline", "");
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeHangup)(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    log_line("hangup %d", id);
    call_state(env, E, id, 5, 0, "", "");
    call_state(env, E, id, 6, 0, "", "");
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeHold)(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    log_line("hold %d", id);
    emit(env, E, 4, id, 4, 0, 1, 0, "", "", "");
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeResume)(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    log_line("resume %d", id);
    emit(env, E, 4, id, 4, 0, 0, 0, "", "", "");
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeDtmf)(JNIEnv *env, jobject thiz, jlong handle, jint id, jstring digits) {
    char *d = cstr(env, digits);
    log_line("dtmf %d %s", id, d);
    free(d);
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeTransfer)(JNIEnv *env, jobject thiz, jlong handle, jint id,
        jstring target) {
    char *t = cstr(env, target);
    log_line("transfer %d to %s", id, t);
    free(t);
    emit(env, E, 9, id, 0, 202, 0, 0, "Accepted", "", "");
    emit(env, E, 9, id, 0, 200, 0, 0, "OK", "", "");
    call_state(env, E, id, 6, 0, "", "");
    return 1;
}

JNIEXPORT void JNICALL FN(nativeSetMute)(JNIEnv *env, jobject thiz, jlong handle, jboolean on) {
    log_line("mute %d", on);
}

JNIEXPORT void JNICALL FN(nativeSetSpeakerMute)(JNIEnv *env, jobject thiz, jlong handle, jboolean on) {
    log_line("speaker mute %d", on);
}

JNIEXPORT void JNICALL FN(nativeSetSpeakerphone)(JNIEnv *env, jobject thiz, jlong handle, jboolean on) {
    log_line("speakerphone %d", on);
}

JNIEXPORT jint JNICALL FN(nativeAudioTest)(JNIEnv *env, jobject thiz, jlong handle, jboolean on,
        jint delay) {
    log_line("audio test %d delay %d", on, delay);
    return 1;
}

JNIEXPORT void JNICALL FN(nativeSetMicGain)(JNIEnv *env, jobject thiz, jlong handle, jfloat gain) {
    log_line("mic gain %.2f", gain);
}

/* A 16-bit mono PCM WAV header for the given number of data bytes. */
static void wav_header(FILE *f, uint32_t data) {
    uint8_t h[44];
    uint32_t v[] = { 36 + data, 16, 1 | (1u << 16), RATE, RATE * 2, 2 | (16u << 16), data };
    memcpy(h, "RIFF", 4); memcpy(h + 8, "WAVEfmt ", 8); memcpy(h + 36, "data", 4);
    int at[] = { 4, 16, 20, 24, 28, 32, 40 };
    for (int i = 0; i < 7; i++)
        for (int b = 0; b < 4; b++) h[at[i] + b] = (uint8_t) (v[i] >> (8 * b));
    fwrite(h, 1, sizeof h, f);
}

JNIEXPORT jint JNICALL FN(nativeStartRecording)(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    char *p = cstr(env, path);
    log_line("record to %s", p);
    if (wav) fclose(wav);
    wav = fopen(p, "wb");
    if (wav) {
        wav_header(wav, 0);
        wav_start = time(NULL);
        emit(env, E, 13, 0, 1, 0, 0, 0, p, "", "");
    }
    free(p);
    return wav != NULL;
}

/* Silence for the time recorded, at least a second, then the header's sizes. */
JNIEXPORT void JNICALL FN(nativeStopRecording)(JNIEnv *env, jobject thiz, jlong handle) {
    log_line("stop recording");
    if (!wav) return;
    long seconds = time(NULL) - wav_start;
    uint32_t bytes = (uint32_t) (seconds < 1 ? 1 : seconds) * RATE * 2;
    static const char zero[RATE * 2];
    for (uint32_t done = 0; done < bytes; done += sizeof zero) fwrite(zero, 1, sizeof zero, wav);
    rewind(wav);
    wav_header(wav, bytes);
    fclose(wav);
    wav = NULL;
    emit(env, E, 13, 0, 0, 0, 0, 0, "", "", "");
}

/* The far end: reports an event as if it came from the network; a new incoming call (type 2
 * with id 0) takes the next id. Returns the id used. */
JNIEXPORT jint JNICALL Java_gtsoftphone_FarEnd_event(JNIEnv *env, jobject thiz, jint type, jint id,
        jint state, jint code, jint flags, jchar digit, jstring text, jstring text2, jstring text3) {
    if (type == 2 && id == 0) id = ++next_id;
    char *t1 = cstr(env, text), *t2 = cstr(env, text2), *t3 = cstr(env, text3);
    emit(env, engine, type, id, state, code, flags, digit, t1, t2, t3);
    free(t1); free(t2); free(t3);
    return id;
}
