/*
 * Holds an activity and a copy of a game Intent, and takes part in lifecycle callbacks, a Runnable
 * run, and public progress and presentation entry points, all of which are native. The constructor
 * is private, so instances come only from launch or from other native code. result, snapshot and
 * stopped are volatile, so writes on one thread are visible on others; the plain fields carry no
 * such guarantee and rely on staying on one thread.
 */
package org.lorvolin.dispatch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class Resources implements Application.ActivityLifecycleCallbacks, Runnable {

    static {
        System.loadLibrary("LORVOLIN");
    }

    private final Activity activity;
    private final Intent game;
    /**
     * Posts to the main looper, so any work queued from another thread runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile int result = -1;

    /**
     * Replaced as a whole array rather than edited in place if readers are to rely on volatile
     * visibility, since volatile covers only the reference, not the five elements.
     */
    private volatile long[] snapshot = {0, 0, 0, 0, 0};
    private PrepView view;
    private boolean finished;
    private boolean foreground = true;

    private boolean holding;
    private long[] shown;
    private long lastPresentation;

    private long[] pendingCompletion;
    private long[] heldCompletion;
    private long holdRemaining;

    private volatile boolean stopped;

    public static native void launch(Activity activity, Intent game);

    private static native int prepare(String entry, Resources owner);

    private native void start();

    private native long[] displayProgress(boolean finishing);

    private native void enterGame();

    public native boolean cancelled();

    public native void retry();

    private Resources(Activity activity, Intent game) {
        this.activity = activity;
        // Copied through Intent's copy constructor, so changes the caller makes to its own Intent
        // afterwards do not affect the stored one.
        this.game = new Intent(game);
    }

    public native void presentationReady();

    public native void presentationFailed(int outcome);

    public native void progress(int asset, int count, long bytes, long totalBytes, long elapsedMillis);

    @Override
    public native void run();

    @Override
    public native void onActivityCreated(Activity activity, Bundle state);

    @Override
    public native void onActivityStopped(Activity activity);

    @Override
    public native void onActivityDestroyed(Activity activity);

    @Override
    public native void onActivityPaused(Activity activity);

    @Override
    public native void onActivityResumed(Activity activity);

    @Override
    public native void onActivitySaveInstanceState(Activity activity, Bundle state);

    @Override
    public native void onActivityStarted(Activity activity);
}
