/* Natives of PrepFrameTask: a PrepView's render thread. */
#include "lorvolin.h"

J(void, PrepFrameTask_run)(SELF) {
    jlong token = GETJ(self, "owned");
    jobject surface = GET(self, "surface", SURFACE), view = GET(self, "prepView", T(PrepView));
    jobject image = CALL(view, "atlas()" BITMAP).l, main = CALL(view, "getHandler()Landroid/os/Handler;").l;
    for (jint outcome = 0, wait = 0; !FAILED && !outcome && loop_wait(LOOP(token), wait); wait = 30) {
        char text[64];
        (*e)->PushLocalFrame(e, 8);
        prep_status(token, text, sizeof text);
        outcome = STATIC(C(PrepView), "render(J" SURFACE BITMAP STRING ")I", token, surface, image, STR(text)).i;
        POST(main, NEW(C(PrepFrameStep), "(" T(PrepFrameTask) "JI)V", self, token, outcome));
        (*e)->PopLocalFrame(e, NULL);
    }
    loop_count(LOOP(token), -1);
}
