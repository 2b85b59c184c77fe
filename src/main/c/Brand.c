/* Natives of Brand: the logo on the first activity. */
#include "lorvolin.h"

#define VIEWS GET(self, "views", "Ljava/util/WeakHashMap;")
#define OF(verb) CALL(VIEWS, verb "(Ljava/lang/Object;)Ljava/lang/Object;", activity).l

J(void, Brand_register)(CLS, jobject application) {
    jfieldID f = (*e)->GetStaticFieldID(e, k, "registered", "Z");
    if ((*e)->GetStaticBooleanField(e, k, f)) return;
    CALL(application, "registerActivityLifecycleCallbacks(Landroid/app/Application$ActivityLifecycleCallbacks;)V",
            NEW(C(Brand), "()V"));
    if (!FAILED) (*e)->SetStaticBooleanField(e, k, f, 1);
}

J(void, Brand_banner)(CLS, jobject activity) {
    jobject name = CALL(CALL(activity, "getClass()Ljava/lang/Class;").l, "getName()" STRING).l;
    STATIC("android/util/Log", "i(" STRING STRING ")I", STR("LORVOLIN"), name);
}

J(void, Brand_onActivityPostCreated)(SELF, jobject activity, jobject state) {
    if (GETZ(self, "shown")) return;
    SETZ(self, "shown", 1), N(Brand_banner)(e, NULL, activity);
    jobject logo = NEW(C(Logo), "(" ACTIVITY ")V", activity);
    CALL(VIEWS, "put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", activity, logo);
}

J(void, Brand_onActivityResumed)(SELF, jobject activity) { CALL(OF("get"), "foreground(Z)V", 1); }

J(void, Brand_onActivityPaused)(SELF, jobject activity) { CALL(OF("get"), "foreground(Z)V", 0); }

J(void, Brand_onActivityDestroyed)(SELF, jobject activity) { CALL(OF("remove"), "close()V"); }

NO_CALLBACKS(Brand)
