/* Helpers of the LORVOLIN natives. Each does nothing while a Java exception is pending, or on null. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define N(name) Java_org_lorvolin_dispatch_##name
#define J(type, name) JNIEXPORT type JNICALL N(name)
#define SELF JNIEnv *e, jobject self
#define CLS JNIEnv *e, jclass k
#define T(name) "Lorg/lorvolin/dispatch/" #name ";"
#define C(name) "org/lorvolin/dispatch/" #name
#define ACTIVITY "Landroid/app/Activity;"
#define SURFACE "Landroid/view/Surface;"
#define BITMAP "Landroid/graphics/Bitmap;"
#define STRING "Ljava/lang/String;"
#define FAILED (*e)->ExceptionCheck(e)
#define STR(s) (*e)->NewStringUTF(e, s)
#define HELPER static inline

/* The method "name(signature)" of o; with o null, that static method of the class c, or its "<init>". */
HELPER jvalue invoke(JNIEnv *e, jobject o, const char *c, const char *method, ...) {
    jvalue r = {0};
    const char *s = strchr(method, '(');
    char n[64];
    if (FAILED || (!o && !c)) return r;
    snprintf(n, sizeof n, "%.*s", (int) (s - method), method);
    jclass k = o ? (*e)->GetObjectClass(e, o) : (*e)->FindClass(e, c);
    jmethodID m = !k ? NULL : o || *n == '<' ? (*e)->GetMethodID(e, k, n, s) : (*e)->GetStaticMethodID(e, k, n, s);
    va_list a;
    va_start(a, method);
#define INVOKE(T, f) r.f = o ? (*e)->Call##T##MethodV(e, o, m, a) : (*e)->CallStatic##T##MethodV(e, k, m, a); break
    if (m && *n == '<') r.l = (*e)->NewObjectV(e, k, m, a);
    else if (m) switch (strchr(s, ')')[1]) {
    case 'V': if (o) (*e)->CallVoidMethodV(e, o, m, a); else (*e)->CallStaticVoidMethodV(e, k, m, a); break;
    case 'Z': INVOKE(Boolean, z);
    case 'I': INVOKE(Int, i);
    case 'F': INVOKE(Float, f);
    default: INVOKE(Object, l);
    }
    va_end(a);
    (*e)->DeleteLocalRef(e, k);
    return r;
}

#define CALL(o, ...) invoke(e, o, NULL, __VA_ARGS__)
#define STATIC(c, ...) invoke(e, NULL, c, __VA_ARGS__)
#define NEW(c, ...) invoke(e, NULL, c, "<init>" __VA_ARGS__).l
#define START(r) CALL(NEW("java/lang/Thread", "(Ljava/lang/Runnable;)V", r), "start()V")
#define POST(handler, r) CALL(handler, "post(Ljava/lang/Runnable;)Z", r)

/* The field n of o, set to *v first when v is given. */
HELPER jvalue field(JNIEnv *e, jobject o, const char *n, const char *s, jvalue *v) {
    jvalue r = {0};
    jclass k = FAILED || !o ? NULL : (*e)->GetObjectClass(e, o);
    jfieldID id = k ? (*e)->GetFieldID(e, k, n, s) : NULL;
    (*e)->DeleteLocalRef(e, k);
#define FIELD(T, f) if (v) (*e)->Set##T##Field(e, o, id, v->f); r.f = (*e)->Get##T##Field(e, o, id); break
    if (id) switch (*s) {
    case 'Z': FIELD(Boolean, z);
    case 'I': FIELD(Int, i);
    case 'J': FIELD(Long, j);
    default: FIELD(Object, l);
    }
    return r;
}

#define GET(o, n, s) field(e, o, n, s, NULL).l
#define GETZ(o, n) field(e, o, n, "Z", NULL).z
#define GETI(o, n) field(e, o, n, "I", NULL).i
#define GETJ(o, n) field(e, o, n, "J", NULL).j
#define SETZ(o, n, x) field(e, o, n, "Z", &(jvalue){.z = (x)})
#define SETI(o, n, x) field(e, o, n, "I", &(jvalue){.i = (x)})
#define SETJ(o, n, x) field(e, o, n, "J", &(jvalue){.j = (x)})
#define SETL(o, n, s, x) field(e, o, n, s, &(jvalue){.l = (x)})
#define TOKEN GETJ(self, "token")

#define NO_CALLBACKS(cls) \
    J(void, cls##_onActivityCreated)(SELF, jobject activity, jobject state) {} \
    J(void, cls##_onActivityStarted)(SELF, jobject activity) {} \
    J(void, cls##_onActivityStopped)(SELF, jobject activity) {} \
    J(void, cls##_onActivitySaveInstanceState)(SELF, jobject activity, jobject state) {}

HELPER jlong now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

HELPER jfloat density(JNIEnv *e, jobject o) {
    o = CALL(o, "getResources()Landroid/content/res/Resources;").l;
    return GETI(CALL(o, "getDisplayMetrics()Landroid/util/DisplayMetrics;").l, "densityDpi") / 160.0f;
}

HELPER jobject lock(JNIEnv *e, jobject surface, jobject bitmap, jint *r) {
    jobject canvas = CALL(surface, "lockCanvas(Landroid/graphics/Rect;)Landroid/graphics/Canvas;", NULL).l;
    CALL(canvas, "drawColor(ILandroid/graphics/PorterDuff$Mode;)V", 0, STATIC("android/graphics/PorterDuff$Mode",
            "valueOf(" STRING ")Landroid/graphics/PorterDuff$Mode;", STR("CLEAR")).l);
    CALL(canvas, "drawBitmap(" BITMAP "Landroid/graphics/Rect;Landroid/graphics/Rect;Landroid/graphics/Paint;)V",
            bitmap, NULL, NEW("android/graphics/Rect", "(IIII)V", r[0], r[1], r[2], r[3]), NULL);
    return canvas;
}

#define ASSETS(context) CALL(context, "getAssets()Landroid/content/res/AssetManager;").l
#define OPEN(context, path) CALL(ASSETS(context), "open(" STRING ")Ljava/io/InputStream;", path).l

HELPER jobject decode(JNIEnv *e, jbyteArray png) {
    jsize n = png ? (*e)->GetArrayLength(e, png) : 0;
    return STATIC("android/graphics/BitmapFactory", "decodeByteArray([BII)" BITMAP, png, 0, n).l;
}

HELPER jboolean inside(const jint *r, jfloat x, jfloat y) { return x >= r[0] && x < r[2] && y >= r[1] && y < r[3]; }

/* True for a tap: DOWN, then UP of that pointer, both inside hit. */
HELPER jboolean tap(SELF, jobject event, jboolean (*hit)(CLS, jlong, jfloat, jfloat)) {
    jint action = CALL(event, "getActionMasked()I").i, id = CALL(event, "getPointerId(I)I", 0).i;
    jboolean in = !FAILED && hit(e, NULL, TOKEN, CALL(event, "getX()F").f, CALL(event, "getY()F").f);
    jboolean mine = GETZ(self, "tracking") && GETI(self, "pointer") == id;
    if (action <= 1 || action == 3)
        SETZ(self, "tracking", !action && in), SETI(self, "pointer", !action && in ? id : -1);
    return action == 1 && mine && in;
}

/* Heads a render thread's native object. loop_count: 1 counts one in, -1 out, 0 stops all. */
typedef struct { volatile int stop, loops; } Loop;

#define LOOP(token) ((Loop *) (intptr_t) (token))

#define HANDLE(cls, type) \
    J(jlong, cls##_create)(CLS) { return (intptr_t) calloc(1, sizeof(type)); } \
    J(void, cls##_stop)(CLS, jlong token) { loop_count(LOOP(token), 0); } \
    J(void, cls##_release)(CLS, jlong token) { free(LOOP(token)); }

HELPER void loop_count(Loop *l, int delta) {
    if (!l) return;
    if (delta >= 0) l->stop = !delta;
    __atomic_add_fetch(&l->loops, delta, __ATOMIC_SEQ_CST);
    while (!delta && __atomic_load_n(&l->loops, __ATOMIC_SEQ_CST)) usleep(1000);
}

HELPER int loop_wait(Loop *l, int ms) {
    return usleep(ms * 1000), !l->stop;
}

void prep_status(jlong token, char *text, int size);
