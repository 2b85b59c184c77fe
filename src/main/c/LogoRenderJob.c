/* Natives of LogoRenderJob: the logo's render thread. */
#include "lorvolin.h"

J(void, LogoRenderJob_run)(SELF) {
    jobject logo = GET(self, "logo", T(Logo));
    jlong token = GETJ(self, "owned");
    jbyteArray png = STATIC(C(Guard), "openLogo(Landroid/content/Context;)[B", GET(logo, "activity", ACTIVITY)).l;
    STATIC(C(Logo), "render(J" SURFACE BITMAP ")[J", token, GET(self, "surface", SURFACE), decode(e, png));
    loop_count(LOOP(token), -1);
    POST(GET(logo, "main", "Landroid/os/Handler;"), NEW(C(LogoRenderStep), "(" T(LogoRenderJob) ")V", self));
}
