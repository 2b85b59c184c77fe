/* Natives of Resources: copies the game's files, then enters the game. */
#include "lorvolin.h"

#define VIEW GET(self, "view", T(PrepView))
#define ACT GET(self, "activity", ACTIVITY)
#define CALLBACKS(verb) CALL(CALL(ACT, "getApplication()Landroid/app/Application;").l, \
        verb "ActivityLifecycleCallbacks(Landroid/app/Application$ActivityLifecycleCallbacks;)V", self)
#define FILE(dir, name) NEW("java/io/File", "(Ljava/io/File;" STRING ")V", dir, name)
#define ASSET(name) OPEN(ACT, CALL(NEW("java/io/File", "(" STRING STRING ")V", entry, name), "getPath()" STRING).l)
#define PROGRESS(i, bytes) CALL(self, "progress(IIJJJ)V", i, count, bytes, total, now_ms() - begun)
#define ENTER N(Resources_enterGame)(e, self)
#define FAILURE(error) STATIC(C(PrepView), "failure(Ljava/lang/Throwable;)V", error)

J(void, Resources_launch)(CLS, jobject activity, jobject game) {
    jobject self = NEW(C(Resources), "(" ACTIVITY "Landroid/content/Intent;)V", activity, game);
    CALLBACKS("register"), CALL(self, "start()V");
}

J(void, Resources_start)(SELF) {
    SETL(self, "view", T(PrepView), NEW(C(PrepView), "(" ACTIVITY T(Resources) ")V", ACT, self));
    CALL(ACT, "addContentView(Landroid/view/View;Landroid/view/ViewGroup$LayoutParams;)V", VIEW,
            NEW("android/view/ViewGroup$LayoutParams", "(II)V", -1, -1));
    CALL(VIEW, "begin()V"), START(self);
}

J(jint, Resources_prepare)(JNIEnv *e, jclass k, jstring entry, jobject self) {
    jlong begun = now_ms(), total = 0, bytes = 0;
    jobject name, in, out;
    jobject dir = FILE(CALL(ACT, "getFilesDir()Ljava/io/File;").l, entry);
    jobjectArray names = CALL(ASSETS(ACT), "list(" STRING ")[" STRING, entry).l;
    jsize count = FAILED ? 0 : (*e)->GetArrayLength(e, names), cancelled = 0, n;
    jbyteArray chunk = (*e)->NewByteArray(e, 8192);
    CALL(dir, "mkdirs()Z");
    for (jsize i = 0; i < count && !FAILED; i++) {
        in = ASSET((*e)->GetObjectArrayElement(e, names, i));
        total += CALL(in, "available()I").i, CALL(in, "close()V");
    }
    for (jsize i = 0; i < count && !cancelled && !FAILED; i++) {
        (*e)->PushLocalFrame(e, 16);
        name = (*e)->GetObjectArrayElement(e, names, i), in = ASSET(name);
        out = NEW("java/io/FileOutputStream", "(Ljava/io/File;)V", FILE(dir, name));
        while (!cancelled && (n = CALL(in, "read([B)I", chunk).i) > 0) {
            CALL(out, "write([BII)V", chunk, 0, n), PROGRESS(i, bytes += n);
            cancelled = CALL(self, "cancelled()Z").z;
        }
        CALL(in, "close()V"), CALL(out, "close()V");
        if (!cancelled) PROGRESS(i + 1, bytes);
        (*e)->PopLocalFrame(e, NULL);
    }
    jthrowable error = (*e)->ExceptionOccurred(e);
    if (!error) return cancelled ? 2 : 0;
    (*e)->ExceptionClear(e);
    if (!(*e)->IsInstanceOf(e, error, (*e)->FindClass(e, "java/io/IOException"))) return (*e)->Throw(e, error);
    return FAILURE(error), 1;
}

J(void, Resources_run)(SELF) {
    jint result = N(Resources_prepare)(e, NULL, STR("resources"), self);
    if (!FAILED) SETI(self, "result", result);
    POST(GET(self, "main", "Landroid/os/Handler;"), NEW(C(ResourcesTask), "(" T(Resources) ")V", self));
}

static jlongArray longs(JNIEnv *e, jlong *v) {
    jlongArray a = (*e)->NewLongArray(e, 5);
    return (*e)->SetLongArrayRegion(e, a, 0, 5, v), a;
}

J(void, Resources_progress)(SELF, jint asset, jint count, jlong bytes, jlong total, jlong elapsed) {
    SETL(self, "snapshot", "[J", longs(e, (jlong[]) {asset, count, bytes, total, elapsed}));
}

J(jboolean, Resources_cancelled)(SELF) { return GETZ(self, "stopped"); }

J(jlongArray, Resources_displayProgress)(SELF, jboolean finishing) {
    jlong v[5];
    (*e)->GetLongArrayRegion(e, GET(self, "snapshot", "[J"), 0, 5, v);
    if (finishing) v[0] = v[1], v[2] = v[3];
    return longs(e, v);
}

static void show(SELF, const char *progress) {
    CALL(VIEW, "state([JIZ)V", GET(self, progress, "[J"), GETI(self, "result"), GETZ(self, "foreground"));
}

static void end(SELF) { SETZ(self, "stopped", 1), CALL(VIEW, "close()V"), CALLBACKS("unregister"); }

J(void, Resources_enterGame)(SELF) {
    if (GETZ(self, "finished")) return;
    SETZ(self, "finished", 1), end(e, self);
    CALL(ACT, "startActivity(Landroid/content/Intent;)V", GET(self, "game", "Landroid/content/Intent;"));
    CALL(ACT, "finish()V");
}

J(void, Resources_presentationReady)(SELF) {
    if (GETZ(self, "holding") && GETZ(self, "foreground")) ENTER;
}

J(void, Resources_presentationFailed)(SELF, jint outcome) {
    char text[32];
    snprintf(text, sizeof text, "Frame outcome %d", outcome);
    FAILURE(NEW("java/lang/IllegalStateException", "(" STRING ")V", STR(text)));
    if (GETZ(self, "holding")) ENTER;
}

J(void, Resources_retry)(SELF) {
    if (GETI(self, "result") <= 0 || GETZ(self, "stopped")) return;
    SETI(self, "result", -1), show(e, self, "snapshot"), START(self);
}

static void foreground(SELF, jobject activity, jboolean value) {
    jboolean holding = GETZ(self, "holding");
    if (!(*e)->IsSameObject(e, activity, ACT)) return;
    SETZ(self, "foreground", value);
    show(e, self, holding ? "pendingCompletion" : "snapshot");
    if (value && holding) ENTER;
}

J(void, Resources_onActivityResumed)(SELF, jobject activity) { foreground(e, self, activity, 1); }

J(void, Resources_onActivityPaused)(SELF, jobject activity) { foreground(e, self, activity, 0); }

J(void, Resources_onActivityDestroyed)(SELF, jobject activity) {
    if ((*e)->IsSameObject(e, activity, ACT)) end(e, self);
}

NO_CALLBACKS(Resources)
