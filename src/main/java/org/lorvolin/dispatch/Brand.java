/*
 * Registers as an activity lifecycle listener whose every callback is native, so the LORVOLIN
 * library, loaded by the static block before any method can run, decides what each lifecycle event
 * does. It keeps one Logo per activity in a WeakHashMap, so an entry never keeps an activity
 * reachable once nothing else refers to it.
 */
package org.lorvolin.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.WeakHashMap;

public final class Brand implements Application.ActivityLifecycleCallbacks {

    static {
        System.loadLibrary("LORVOLIN");
    }

    /**
     * Static and private, and no Java code here reads or writes it, so only the native methods can
     * change it.
     */
    private static boolean registered;

    private final WeakHashMap<Activity, Logo> views = new WeakHashMap<>();

    private boolean shown;

    public static native void register(Application application);

    private static native void banner(Activity activity);

    @Override
    public native void onActivityCreated(Activity activity, Bundle state);

    @Override
    public native void onActivityPostCreated(Activity activity, Bundle state);

    @Override
    public native void onActivityDestroyed(Activity activity);

    @Override
    public native void onActivityStarted(Activity activity);

    @Override
    public native void onActivityResumed(Activity activity);

    @Override
    public native void onActivityPaused(Activity activity);

    @Override
    public native void onActivityStopped(Activity activity);

    @Override
    public native void onActivitySaveInstanceState(Activity activity, Bundle state);
}
