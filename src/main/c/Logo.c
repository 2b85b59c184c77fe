/* Natives of Logo: the overlay that shows the logo for about two seconds. */
#include "lorvolin.h"

#define VIEW GET(self, "view", "Landroid/view/SurfaceView;")
#define FOCUS "Landroid/view/ViewTreeObserver$OnWindowFocusChangeListener;"
#define PRESENT N(Logo_present)(e, self)
#define STOP N(Logo_stop)(e, NULL, TOKEN)
#define DIALOG "Landroid/app/Dialog;"

typedef struct { Loop loop; jint rect[4]; jfloat scale; volatile jboolean presented; jlong shown; } Logo;

#define LOGO(token) ((Logo *) (intptr_t) (token))

HANDLE(Logo, Logo)

J(void, Logo_presentation)(CLS, jlong token, jboolean on, jfloat scale, jint l, jint t, jint r, jint b) {
    Logo *s = LOGO(token);
    if (s) s->rect[0] = l, s->rect[1] = t, s->rect[2] = r, s->rect[3] = b, s->scale = scale, s->presented = on;
}

J(jboolean, Logo_hit)(CLS, jlong token, jfloat x, jfloat y) {
    jint *r = token ? LOGO(token)->rect : NULL;
    return r && x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
}

J(jlongArray, Logo_render)(CLS, jlong token, jobject surface, jobject bitmap) {
    Logo *s = LOGO(token);
    jlong frames = 0;
    for (jlong last = now_ms(), now; !FAILED && s->shown < 2000 && loop_wait(&s->loop, 16); last = now) {
        if (now = now_ms(), !s->presented) continue;
        s->shown += now - last, frames++;
        (*e)->PushLocalFrame(e, 8);
        CALL(surface, "unlockCanvasAndPost(Landroid/graphics/Canvas;)V",
                lock(e, surface, bitmap, s->rect));
        (*e)->PopLocalFrame(e, NULL);
    }
    return longs(e, (jlong[]) {frames, s->shown}, 2);
}

J(void, Logo_present)(SELF) {
    jint w = CALL(VIEW, "getWidth()I").i, h = CALL(VIEW, "getHeight()I").i, d = (w < h ? w : h) / 2;
    N(Logo_presentation)(e, NULL, TOKEN, GETZ(self, "active") && !GETZ(self, "waitingStartup"),
            density(e, GET(self, "activity", ACTIVITY)), (w - d) / 2, (h - d) / 2, (w + d) / 2, (h + d) / 2);
}

J(void, Logo_surfaceCreated)(SELF, jobject h) {}

J(void, Logo_surfaceChanged)(SELF, jobject h, jint f, jint w, jint ht) {
    jobject job = TOKEN && !GETZ(self, "started") ? NEW(C(LogoRenderJob), "(" T(Logo) "J" SURFACE ")V", self, TOKEN,
            CALL(h, "getSurface()" SURFACE).l) : NULL;
    if (job) SETZ(self, "started", 1), loop_count(LOOP(TOKEN), 1), START(job);
    PRESENT;
}

J(void, Logo_surfaceDestroyed)(SELF, jobject h) { STOP; }

J(void, Logo_foreground)(SELF, jboolean on) { SETZ(self, "active", on), PRESENT; }

J(void, Logo_000241_onWindowFocusChanged)(SELF, jboolean on) {
    N(Logo_foreground)(e, GET(self, "this$0", T(Logo)), on);
}

J(jboolean, Logo_input)(SELF, jobject event) {
    if (tap(e, self, event, N(Logo_hit))) STOP;
    return 1;
}

J(jboolean, Logo_000242_onTouchEvent)(SELF, jobject event) {
    return N(Logo_input)(e, GET(self, "this$0", T(Logo)), event);
}

J(void, Logo_onDismiss)(SELF, jobject d) {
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
