/* Natives of PrepView: the progress screen. */
#include "lorvolin.h"

#define PV(name, ...) N(PrepView_##name)(e, __VA_ARGS__)
#define PUSH N(PrepView_push)(e, self)

typedef struct { Loop loop; jlong progress[5]; jint result, insets[4], size[2], area[4]; jfloat scale; } Prep;

#define PREP(token) ((Prep *) (intptr_t) (token))

HANDLE(PrepView, Prep)

static float done(jlong *p) {
    return p[3] > 0 ? (float) p[2] / p[3] : p[1] > 0 ? (float) p[0] / p[1] : 0;
}

void prep_status(jlong token, char *text, int size) {
    Prep *s = PREP(token);
    if (s->result > 0) snprintf(text, size, "Failed (%d), tap to retry", s->result);
    else snprintf(text, size, "Preparing %d%%", (int) (done(s->progress) * 100));
}

J(jbyteArray, PrepView_read)(CLS, jobject stream, jint size) {
    jbyteArray bytes = (*e)->NewByteArray(e, size);
    if (CALL(stream, "readNBytes([BII)I", bytes, 0, size).i < size && !FAILED)
        (*e)->ThrowNew(e, (*e)->FindClass(e, "java/io/EOFException"), NULL);
    return bytes;
}

J(void, PrepView_failure)(CLS, jthrowable error) {
    STATIC("android/util/Log", "e(" STRING STRING "Ljava/lang/Throwable;)I", STR("LORVOLIN"), STR("Failed"), error);
}

J(void, PrepView_update)(CLS, jlong token, jlongArray progress, jint result, jboolean foreground, jfloat scale,
        jint left, jint top, jint right, jint bottom) {
    Prep *s = PREP(token);
    jint *in = s->insets;
    (*e)->GetLongArrayRegion(e, progress, 0, 5, s->progress);
    s->result = result, s->scale = scale, in[0] = left, in[1] = top, in[2] = right, in[3] = bottom;
}

J(jboolean, PrepView_hit)(CLS, jlong token, jfloat x, jfloat y) {
    Prep *s = PREP(token);
    return s && s->result > 0 && inside(s->area, x, y);
}

J(jint, PrepView_render)(CLS, jlong token, jobject surface, jobject image, jstring status) {
    Prep *s = PREP(token);
    jint w = s->size[0], h = s->size[1], d = (w < h ? w : h) / 3, *in = s->insets, *area = s->area;
    jobject canvas = lock(e, surface, image, (jint[]) {(w - d) / 2, (h - d) / 2, (w + d) / 2, (h + d) / 2});
    if (FAILED) return (*e)->ExceptionClear(e), 1;
    float u = s->scale, l = in[0] + 16 * u, r = w - in[2] - 16 * u, b = h - in[3] - 16 * u;
    jobject paint = NEW("android/graphics/Paint", "(I)V", 1);
    for (int i = 0; i < 2; i++) {
        CALL(paint, "setColor(I)V", i ? 0xFF43A047 : 0xFF606060);
        float right = i ? l + (r - l) * done(s->progress) : r;
        CALL(canvas, "drawRect(FFFFLandroid/graphics/Paint;)V", l, b - 8 * u, right, b, paint);
    }
    CALL(paint, "setTextSize(F)V", 16 * u);
    CALL(canvas, "drawText(" STRING "FFLandroid/graphics/Paint;)V", status, l, b - 20 * u, paint);
    CALL(surface, "unlockCanvasAndPost(Landroid/graphics/Canvas;)V", canvas);
    area[0] = l - 8 * u, area[1] = b - 48 * u, area[2] = r + 8 * u, area[3] = b + 8 * u;
    return 0;
}

J(void, PrepView_push)(SELF) {
    if (TOKEN) PV(update, NULL, TOKEN, GET(self, "snapshot", "[J"), GETI(self, "result"), GETZ(self, "foreground"),
            density(e, self), GETI(self, "l"), GETI(self, "t"), GETI(self, "r"), GETI(self, "b"));
}

J(void, PrepView_begin)(SELF) { SETJ(self, "token", PV(create, NULL)), PUSH; }

J(jobject, PrepView_onApplyWindowInsets)(SELF, jobject view, jobject insets) {
    jobject i = CALL(insets, "getSystemWindowInsets()Landroid/graphics/Insets;").l;
    SETI(self, "t", GETI(i, "top")), SETI(self, "l", GETI(i, "left"));
    SETI(self, "r", GETI(i, "right")), SETI(self, "b", GETI(i, "bottom"));
    return PUSH, insets;
}

J(jobject, PrepView_atlas)(SELF) {
    jobject in = OPEN(GET(self, "activity", ACTIVITY), STR("lorvolin/atlas.png"));
    jbyteArray png = PV(read, NULL, in, CALL(in, "available()I").i);
    return CALL(in, "close()V"), decode(e, png);
}

J(void, PrepView_surfaceCreated)(SELF, jobject holder) {
    jobject task = NEW(C(PrepFrameTask), "(" T(PrepView) "J" SURFACE ")V", self, TOKEN,
            CALL(holder, "getSurface()" SURFACE).l);
    SETZ(self, "running", 1);
    if (TOKEN && task) loop_count(LOOP(TOKEN), 1), START(task);
}

J(void, PrepView_surfaceChanged)(SELF, jobject holder, jint format, jint width, jint height) {
    if (TOKEN) PREP(TOKEN)->size[0] = width, PREP(TOKEN)->size[1] = height;
    PUSH;
}

J(void, PrepView_surfaceDestroyed)(SELF, jobject holder) { SETZ(self, "running", 0), PV(stop, NULL, TOKEN); }

J(void, PrepView_state)(SELF, jlongArray progress, jint result, jboolean foreground) {
    SETL(self, "snapshot", "[J", progress), SETI(self, "result", result), SETZ(self, "foreground", foreground), PUSH;
}

J(void, PrepView_onWindowFocusChanged)(SELF, jboolean value) { SETZ(self, "foreground", value), PUSH; }

J(void, PrepView_close)(SELF) {
    jlong token = TOKEN;
    if (GETZ(self, "closed")) return;
    SETZ(self, "closed", 1), PV(stop, NULL, token);
    CALL(CALL(self, "getParent()Landroid/view/ViewParent;").l, "removeView(Landroid/view/View;)V", self);
    SETJ(self, "token", 0), PV(release, NULL, token);
}

J(jboolean, PrepView_onTouchEvent)(SELF, jobject event) {
    if (tap(e, self, event, N(PrepView_hit))) CALL(GET(self, "owner", T(Resources)), "retry()V");
    return 1;
}
