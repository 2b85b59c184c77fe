/* Natives of Logo: the logo overlay. */
#include "lorvolin.h"

#define VIEW GET(self, "view", "Landroid/view/SurfaceView;")
#define FOCUS "Landroid/view/ViewTreeObserver$OnWindowFocusChangeListener;"
#define PRESENT N(Logo_present)(e, self)
#define STOP N(Logo_stop)(e, NULL, TOKEN)
#define DIALOG "Landroid/app/Dialog;"

typedef struct { Loop loop; jint rect[4]; jfloat scale; volatile jboolean presented; jlong shown; } Logo;

#define LOGO(token) ((Logo *) (intptr_t) (token))

HANDLE(Logo, Logo)

J(void, Logo_presentation)(CLS, jlong token, jboolean foreground, jfloat scale, jint left, jint top, jint right,
        jint bottom) {
    Logo *s = LOGO(token);
    if (s) s->rect[0] = left, s->rect[1] = top, s->rect[2] = right, s->rect[3] = bottom, s->scale = scale,
            s->presented = foreground;
}

J(jboolean, Logo_hit)(CLS, jlong token, jfloat x, jfloat y) {
    return token && inside(LOGO(token)->rect, x, y);
}

J(jlongArray, Logo_render)(CLS, jlong token, jobject surface, jobject bitmap) {
    Logo *s = LOGO(token);
    for (jlong last = now_ms(), now; !FAILED && s->shown < 2000 && loop_wait(&s->loop, 16); last = now) {
        if (now = now_ms(), !s->presented) continue;
        s->shown += now - last;
        (*e)->PushLocalFrame(e, 8);
        CALL(surface, "unlockCanvasAndPost(Landroid/graphics/Canvas;)V",
                lock(e, surface, bitmap, s->rect));
        (*e)->PopLocalFrame(e, NULL);
    }
    return NULL;
}

J(void, Logo_present)(SELF) {
    jint w = CALL(VIEW, "getWidth()I").i, h = CALL(VIEW, "getHeight()I").i, d = (w < h ? w : h) / 2;
    N(Logo_presentation)(e, NULL, TOKEN, GETZ(self, "active") && !GETZ(self, "waitingStartup"),
            density(e, GET(self, "activity", ACTIVITY)), (w - d) / 2, (h - d) / 2, (w + d) / 2, (h + d) / 2);
}

J(void, Logo_surfaceCreated)(SELF, jobject holder) {}

J(void, Logo_surfaceChanged)(SELF, jobject holder, jint format, jint width, jint height) {
    jobject job = TOKEN && !GETZ(self, "started") ? NEW(C(LogoRenderJob), "(" T(Logo) "J" SURFACE ")V", self, TOKEN,
            CALL(holder, "getSurface()" SURFACE).l) : NULL;
    if (job) SETZ(self, "started", 1), loop_count(LOOP(TOKEN), 1), START(job);
    PRESENT;
}

J(void, Logo_surfaceDestroyed)(SELF, jobject holder) { STOP; }

J(void, Logo_foreground)(SELF, jboolean foreground) { SETZ(self, "active", foreground), PRESENT; }

J(void, Logo_000241_onWindowFocusChanged)(SELF, jboolean focused) {
    N(Logo_foreground)(e, GET(self, "this$0", T(Logo)), focused);
}

J(jboolean, Logo_input)(SELF, jobject event) {
    if (tap(e, self, event, N(Logo_hit))) STOP;
    return 1;
}

J(jboolean, Logo_000242_onTouchEvent)(SELF, jobject event) {
    return N(Logo_input)(e, GET(self, "this$0", T(Logo)), event);
}

J(void, Logo_onDismiss)(SELF, jobject dialog) {
    SETZ(self, "waitingStartup", 0), SETL(self, "startup", DIALOG, NULL), PRESENT;
}

static void release(SELF) { N(Logo_release)(e, NULL, TOKEN), SETJ(self, "token", 0); }

J(void, Logo_close)(SELF) {
    if (GETZ(self, "closed")) return;
    SETZ(self, "closed", 1), STOP;
    CALL(CALL(VIEW, "getViewTreeObserver()Landroid/view/ViewTreeObserver;").l,
            "removeOnWindowFocusChangeListener(" FOCUS ")V", GET(self, "focus", FOCUS));
    jobject window = CALL(GET(self, "activity", ACTIVITY), "getWindow()Landroid/view/Window;").l;
    CALL(CALL(window, "getDecorView()Landroid/view/View;").l, "removeView(Landroid/view/View;)V", VIEW);
    CALL(GET(self, "startup", DIALOG), "setOnDismissListener(Landroid/content/DialogInterface$OnDismissListener;)V",
            NULL);
    if (!GETZ(self, "started")) release(e, self);
}

J(void, Logo_completed)(SELF) {
    N(Logo_close)(e, self);
    if (!FAILED) release(e, self);
}
