/* Natives of LogoRenderStep: the end of the logo's render thread. */
#include "lorvolin.h"

J(void, LogoRenderStep_run)(SELF) {
    CALL(GET(GET(self, "job", T(LogoRenderJob)), "logo", T(Logo)), "completed()V");
}
