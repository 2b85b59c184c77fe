/* Natives of LogoRenderStep. */
#include "lorvolin.h"

J(void, LogoRenderStep_run)(SELF) {
    CALL(GET(GET(self, "job", T(LogoRenderJob)), "logo", T(Logo)), "completed()V");
}
