/* Natives of ResourcesTask. */
#include "lorvolin.h"

J(void, ResourcesTask_run)(SELF) {
    jobject r = GET(self, "resources", T(Resources)), view = GET(r, "view", T(PrepView));
    jint result = GETI(r, "result");
    if (GETZ(r, "stopped") || result < 0) return;
    jobject progress = result ? GET(r, "snapshot", "[J") : CALL(r, "displayProgress(Z)[J", 1).l;
    if (!result) SETZ(r, "holding", 1), SETL(r, "pendingCompletion", "[J", progress);
    CALL(view, "state([JIZ)V", progress, result, GETZ(r, "foreground"));
    if (!result && !GETZ(view, "running")) CALL(r, "enterGame()V");
}
