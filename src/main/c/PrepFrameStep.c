/* Natives of PrepFrameStep. */
#include "lorvolin.h"

J(void, PrepFrameStep_run)(SELF) {
    jobject view = GET(GET(self, "task", T(PrepFrameTask)), "prepView", T(PrepView));
    jobject owner = GET(view, "owner", T(Resources));
    jint outcome = GETI(self, "outcome");
    if (GETJ(self, "owned") != GETJ(view, "token")) return;
    if (!outcome) CALL(owner, "presentationReady()V");
    else SETZ(view, "running", 0), CALL(owner, "presentationFailed(I)V", outcome);
}
