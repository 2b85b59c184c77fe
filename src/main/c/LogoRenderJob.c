/* Natives of LogoRenderJob: the logo's render thread. */
#include "lorvolin.h"

J(void, LogoRenderJob_run)(SELF) {
    jobject logo = GET(self, "logo", T(Logo));
    jlong token = GETJ(self, "owner");
    jbyteArray png = STATIC(C(Guard), "openLogo(Landroid/content/Context;)[B", GET(logo, "activity", ACTIVITY)).l;
    jobject bitmap = STATIC("android/graphics/BitmapFactory", "decodeByteArray([BII)" BITMAP,
            png, 0, png ? (*e)->GetArrayLength(e, png) : 0).l;
    STATIC(C(Logo), "render(J" SURFACE BITMAP ")[J", token, GET(self, "surface", SURFACE), bitmap);
    loop_count(LOOP(token), -1);
    POST(GET(logo, "main", "Landroid/os/Handler;"), NEW(C(LogoRenderStep), "(" T(LogoRenderJob) ")V", self));
}
